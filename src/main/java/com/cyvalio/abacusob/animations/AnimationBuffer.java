package com.cyvalio.abacusob.animations;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * A circular array of Drawables that serves as a frame buffer for an animation.
 * Frames can be loaded either on the calling thread or on a background thread,
 * and each frame is taken out of the buffer when it is read.
 * 
 * Once the buffer has been cleared, background loads no longer change its
 * contents until it is renewed.
 */
public class AnimationBuffer
{
    /** In-mem buffer */
    private final Drawable []mBuffer;
    
    /** Where we currently are in the buffer */
    int mCurrentIndex;
    
    /** Current context */
    private final Context mContext;
    
    /** Whether the buffer is in the cleared state */
    private boolean mCleared;
    
    /** The default rate at which animations should call the garbage collector */
    public static final int GC_INTERVAL = 5;
    
    public AnimationBuffer(Context context, int[] initialContents)
    {
        mContext = context;
        
        /** A new buffer for the drawables */
        mBuffer = new Drawable[initialContents.length];
        
        // Frame i goes into slot i+1 because getNextFrame advances before it reads. With three IDs
        // the frames land in slots 1, 2 and 0, and the first three reads return them in the given
        // order.
        mCurrentIndex = 0;
        // Starts live, so background loads go into the buffer.
        mCleared = false;
        for(int i = 0 ; i < initialContents.length; i++) {
            bufferFrame((i+1) % initialContents.length, initialContents[i], true);
        }
    }
    

    public AnimationBuffer(Context context, int bufferSize)
    {
        mContext = context;
        
        /** A new buffer for the drawables */
        mBuffer = new Drawable[bufferSize];
        
        mCurrentIndex = 0;
        // An empty buffer starts cleared, so background loads are dropped until renew() is called.
        mCleared = true;
        for(int i = 0 ; i < bufferSize; i++) mBuffer[i]=null;
    }
    
    /**
     * Return the number of frames we expect to animate
     * 
     * @return Return the number of frames we expect to animate
     */
    public int size()
    {
        return mBuffer.length;
    }
    
    /**
     * Get the current context
     * 
     * @return The current Context
     */
    public Context getContext()
    {
        return mContext;
    }
    
    /**
     * Lets the calling thread poll and see if it should bother talking to the
     * buffer, or whether it should stop now
     * 
     * @return true if the buffer is in the cleared state, false otherwise
     */
    public boolean cleared()
    {
        return mCleared;
    }
    
    /**
     * Advance the buffer a spot and take the frame stored there out of the buffer
     * 
     * @return The frame at the new position, or null if none was buffered
     */
    public synchronized Drawable getNextFrame()
    {
        Drawable current;
        
        // Advances before reading and wraps at the end: with length 4, index 3 becomes 0. With a
        // zero-length buffer the modulo throws ArithmeticException.
        mCurrentIndex = ++mCurrentIndex % mBuffer.length;

        current = mBuffer[mCurrentIndex];
        // Taking the frame out means each load is returned once. A slot read again before it is
        // refilled gives null.
        mBuffer[mCurrentIndex]=null;
        
        return current;        
    }
    
    /**
     * Buffer a frame at the current index.
     * 
     * @param drawableID ID of the drawable to buffer
     * @param wait If the buffering operation should returned finished, or scheduled
     */
    public void bufferFrame(int drawableID, boolean wait)
    {
        bufferFrame(mCurrentIndex, drawableID, wait);
    }
    
    /**
     * Load a frame at at an offset, treating the current frame as the zero index
     * 
     * @param offset The frame offset from current frame we're going to buffer.
     * @param drawableID ID of the drawable to buffer
     * @param wait If the buffering operation should returned finished, or scheduled
     */
    public void bufferOffsetFrame(int offset, int drawableID, boolean wait)
    {
        // Java's % keeps the sign, so offset must be non-negative for the index to stay in range.
        // With index 3, offset 2 and length 4, the slot is 1.
        bufferFrame((mCurrentIndex + offset) % mBuffer.length, drawableID, wait);
    }
    
    /**
     * Load a Drawable 
     * 
     * @param index Where in the buffer the drawable should be placed
     * @param drawableID ID of the drawable to buffer
     * @param wait if the stream operation should return as queued or finished
     */
    public void bufferFrame(int index, int drawableID, boolean wait) 
    {
        if(wait) {
            mBuffer[index] = getContext().getResources().getDrawable(drawableID);
        } else {
            // Returns at once and starts one new thread per call. The frame appears later, or
            // never if the buffer is cleared first.
            Thread newThread = new Thread(new AddToBuffer(index, drawableID));
            newThread.start();
        }
    }
    
    /**
     * Clear the buffer
     */
    public synchronized void clear()
    {
        // The flag is set under the same lock as the loader's second check. A pending load
        // therefore either lands before the slots are emptied or is dropped.
        mCleared = true;        
        for(int i=0 ; i<mBuffer.length ; i++) {
            mBuffer[i] = null;
        }
        
        // Hints to the collector that it can reclaim the drawables just released.
        System.gc();
    }
    
    /**
     * Allow the buffer to begin functioning again after a previous clearing
     */
    public void renew()
    {
        // Only lifts the flag. The slots stay empty until frames are buffered again.
        mCleared = false;
    }
    
    /**
     * Loads a drawable into a slot of the buffer on a background thread,
     * unless the buffer has been cleared
     */
    private class AddToBuffer implements Runnable
    {
        private final int mIndex;
        private final int mDrawableID;
        
        public AddToBuffer(int index, int drawableID)
        {
            mDrawableID = drawableID;
            mIndex = index;
        }
        
        @Override
        public void run() 
        {
            // Skips the costly load when the buffer is already cleared.
            if(!mCleared)
            {
                Drawable frame = AnimationBuffer.this.getContext().getResources().getDrawable(mDrawableID);
                // Checked again once the frame is loaded, with clear() and the reads kept out meanwhile
                synchronized(AnimationBuffer.this)
                {
                    if(!mCleared)
                    {
                        AnimationBuffer.this.mBuffer[mIndex] = frame;
                    }
                }
            }
        }
    }
}
