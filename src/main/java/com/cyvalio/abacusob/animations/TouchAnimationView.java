package com.cyvalio.abacusob.animations;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;

import com.cyvalio.abacusob.R;

/**
 *
 * A TransitionalImageView that provides animation-sequence playback and gesture handling.
 *
 */

public class TouchAnimationView extends TransitionalImageView {

    //If not set, pass the below to constructor to specify:
    public static final int DEFAULT_DELAY = 33; //ms (30fps)
    public static final String DEFAULT_FILE_TYPE = "png";
    public static final String DEFAULT_RESOURCE_TYPE = "drawable";
    public static final int DEFAULT_BUFFER_SIZE = 5;
    public static final boolean DEFAULT_BUFFERED = true;
    public static final String DEFAULT_FRAME_FORMAT = "%03d";
    public static final boolean DEFAULT_REPEAT = false;
    //animation states
    public static final int UNBUFFERED = -50;
    public static final int BUFFERED = -51;
    public static final int PLAYING = -52;

    private final int mAnimationFrameCount;
    private final String mAnimationPrefix;
    private final String mAnimationNumFormat;
    private final String mAnimationResourceType;
    private GestureDetector.SimpleOnGestureListener mSuperGestureListener;
    private final GestureScanner mEventScanner;
    private final GestureDetector mEventHandler;
    private int mAnimationDelay;
    private AnimationListener mSuperAnimationListener;
    private final Animator mAnimator;
    private final AnimationBuffer mBuffer;
    private boolean mIsPlaying;
    private boolean mIsFinished;
    private boolean mAnimationRepeat;
    private int mCurrentFrame;
    /**
     * Holds 0 until a state is set, which matches none of the states. A transition-on then fills
     * the buffer but does not play. A transition-off stops playback but keeps the buffer.
     */
    private int mStateAfterTransition;
    
    /** Stand-alone constructor. The transition animations are not used.
    * NOTE: Frame IDs should be contiguous from 1 to number of frames
    * @param prefix The naming prefix shared by all frames {prefix}{frame_index}
    */
    public TouchAnimationView(Context context, Animation transitionOffAnimation, Animation transitionOnAnimation, boolean buffered, boolean repeat, int frameCount, int delay, String prefix, String resourceType, String numFormat) {
        super(context);
        mEventScanner = new GestureScanner();
        mEventHandler = new GestureDetector(context, mEventScanner);
        mAnimationRepeat = repeat;
        mAnimationFrameCount = frameCount;
        mAnimationDelay = delay;
        mAnimationPrefix = prefix;
        mAnimationResourceType = (resourceType==null)? DEFAULT_RESOURCE_TYPE : resourceType;
        mAnimationNumFormat = (numFormat==null)? DEFAULT_FRAME_FORMAT : numFormat;
        mSuperGestureListener = null;
        mSuperAnimationListener = null;
        mIsPlaying = false;
        mIsFinished = false;
        mCurrentFrame = 1;
        // Frame 1 is shown immediately and is not part of the buffer.
        setImageResource(getID(1));
        
        //initialize buffer
        int bufferSize = (mAnimationFrameCount < DEFAULT_BUFFER_SIZE) ? mAnimationFrameCount : DEFAULT_BUFFER_SIZE;
        // Frame 1 is already shown, so the buffer starts at frame 2 and wraps. With 3 frames the
        // buffer holds 2, 3, 1.
        if(buffered){
	        int bufferIDs[] = new int[bufferSize];
	        //initialize buffer contents
	        for(int i=0; i<bufferSize; i++)
	            bufferIDs[i] = getID(((i+1)%mAnimationFrameCount)+1);
	        mBuffer = new AnimationBuffer(context, bufferIDs);
        } else {
			mBuffer = new AnimationBuffer(context, bufferSize);
        }
        mAnimator = new Animator();
    }
    
    /** Constructor using attribute set (ex. in XML file). 
     */
    public TouchAnimationView(Context context, AttributeSet set) { 
        super(context, set);
        mEventScanner = new GestureScanner();
        mEventHandler = new GestureDetector(context, mEventScanner);
        TypedArray array = context.obtainStyledAttributes(set, R.styleable.TouchAnimationView);
        // animationFrameCount must be given and positive. The -1 default makes bufferSize
        // negative, and a count of 0 makes the frame modulo divide by zero.
        int bufferSize = DEFAULT_BUFFER_SIZE;
        // get attribute values
        mAnimationFrameCount = array.getInteger(R.styleable.TouchAnimationView_animationFrameCount, -1); 
        mAnimationDelay = array.getInteger(R.styleable.TouchAnimationView_animationDelay, DEFAULT_DELAY); 
        mAnimationRepeat = array.getBoolean(R.styleable.TouchAnimationView_animationRepeat, DEFAULT_REPEAT);
        mAnimationPrefix = array.getString(R.styleable.TouchAnimationView_animationPrefix);
        String type = array.getString(R.styleable.TouchAnimationView_animationResource);
        String format = array.getString(R.styleable.TouchAnimationView_animationNumFormat);
        boolean buffered = array.getBoolean(R.styleable.TouchAnimationView_animationBuffered, DEFAULT_BUFFERED);
        array.recycle();
        mAnimationResourceType = (type==null)? DEFAULT_RESOURCE_TYPE : type;
        mAnimationNumFormat = (format==null)? DEFAULT_FRAME_FORMAT : format;
        mSuperGestureListener = null;
        mSuperAnimationListener = null;
        mIsPlaying = false;
        mIsFinished = false;
        mCurrentFrame = 1;
        setImageResource(getID(1));
        
        //initialize buffer
        bufferSize = (mAnimationFrameCount < bufferSize) ? mAnimationFrameCount : bufferSize;
        if(buffered){
	        int bufferIDs[] = new int[bufferSize];
	        //initialize buffer contents
	        for(int i=0; i<bufferSize; i++)
	            bufferIDs[i] = getID(((i+1)%mAnimationFrameCount)+1);
	        mBuffer = new AnimationBuffer(context, bufferIDs);
        } else {
			mBuffer = new AnimationBuffer(context, bufferSize);
        }
        mAnimator = new Animator();
    }
    
    //getters
    public boolean animationRepeat(){ return mAnimationRepeat; }
    public int animationFrameCount(){ return mAnimationFrameCount; }
    public int animationDelay(){ return mAnimationDelay; }
    public final String animationPrefix(){ return mAnimationPrefix; }
    public final String animationResourceType(){ return mAnimationResourceType; }
    public final String animationNumFormat(){ return mAnimationNumFormat; }    
    public boolean isPlaying(){ return mIsPlaying; }
    public boolean isFinished(){ return mIsFinished; }
    public int currentFrame(){ return mCurrentFrame; }
    public boolean isBuffered(){ return !mBuffer.cleared(); }
    
    //setters
    public void animationRepeat(boolean pRepeat){ mAnimationRepeat = pRepeat; }
    /**
     * Takes effect from the next posted frame.
     */
    public void animationDelay(int pDelay){ mAnimationDelay = pDelay; }
    public void setGestureListener(GestureDetector.SimpleOnGestureListener pListener){ mSuperGestureListener = pListener; }
    public void setAnimationListener(AnimationListener pListener){ mSuperAnimationListener = pListener; }
    
    /**
     * Sets state of the animation after the next transition-on.
     */
    public void setBufferAnimationOnVisible(boolean buffered){
		// Every transition method in this class overwrites this value, so it holds only until the
		// next one is called.
		mStateAfterTransition = buffered ? BUFFERED : UNBUFFERED;
    }
    
    /**
     * AnimationView event handler.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){ return mEventHandler.onTouchEvent(event); }
    
    /**
     * Starts playback of the animation from the current frame, advancing
     * onward until <repeat> is false. 
     */
    public void startAnimation(){
        // Does nothing unless the buffer is filled. Call refreshBuffer() first, or use
        // setState(PLAYING). The first frame is advanced synchronously here, before onStart()
        // fires. If that frame ends a non-repeating sequence, onFinish() comes before onStart().
        if(!isPlaying() && isBuffered()){
            mIsPlaying = true;
            mIsFinished = false;
            //start animation 
            mAnimator.run();
            //call user's listener
            if(mSuperAnimationListener != null)
                mSuperAnimationListener.onStart();
        }
    }
    
    /**
     * Pauses playback of the animation, leaving the current frame
     * as the one from which to start the next animation (if
     * startAnimation() called again).
     */
    public void stopAnimation(){
        // Has no effect once a non-repeating animation has finished, because mIsPlaying is already
        // false. mIsFinished is left unchanged.
        if(isPlaying()){
            mAnimator.stop();
            //call user's listener
            if(mSuperAnimationListener != null)
                mSuperAnimationListener.onStop();
        }
    }
    
    //---transition methods --------------------------------------------

    /**
     * Start the transition process with animation playing in-sync.
     */

    @Override
    public void startTransitionOn() {
		startTransitionOn(UNKNOWN, PLAYING);
	}

    /**
     * Start the transition process with animation playing in-sync delayed by
     * duration milliseconds.
     */
    
	@Override
    public void startTransitionOn(int duration) {
		startTransitionOn(duration, PLAYING);
	}

    /**
     * Start the transition process with animation playing in-sync delayed by
     * duration milliseconds and with given buffered state.
     */
    
    public void startTransitionOn(int duration, int bufferedState) {
    	mStateAfterTransition = bufferedState;
    	super.startTransitionOn(duration);
	}


    /**
     * Instantly set the animation state to VISIBLE and animate playing in-sync.
     */
    @Override
    public void forceTransitionOn() {
    	forceTransitionOn(PLAYING);
    }

    /**
     * Instantly set the animation state to VISIBLE and with given buffered state.
     */
    public void forceTransitionOn(int bufferedState) {
    	mStateAfterTransition = bufferedState;
    	super.forceTransitionOn();
    }

	@Override
    public void startTransitionOff() {
		// By default a transition-off leaves the view unbuffered. The transition-on defaults leave
		// it playing.
		startTransitionOff(UNKNOWN, UNBUFFERED);
	}

	@Override
    public void startTransitionOff(int duration) {
		startTransitionOff(duration, UNBUFFERED);
	}
    
	public void startTransitionOff(int duration, int bufferedState) {
    	mStateAfterTransition = bufferedState;
    	super.startTransitionOff(duration);
	}

    @Override
    public void forceTransitionOff() {
    	forceTransitionOff(UNBUFFERED);
    }
    
    public void forceTransitionOff(int bufferedState) {
    	mStateAfterTransition = bufferedState;
    	super.forceTransitionOff();
    }
    
    /**
     * Sets the animation state immediately to given state. 
     */
    public void setState(int bufferedState) {
    	switch(bufferedState) {
    	case PLAYING:
        	// Waits for the buffer so that startAnimation() finds it filled. Without that it would
        	// return without playing.
        	if(!isBuffered())
    			refreshBuffer(true);
        	if(!isPlaying())
        		startAnimation();
    		break;
    	case BUFFERED:
        	if(!isBuffered())
        		refreshBuffer(false);
    		if(isPlaying())
    			stopAnimation();
    		break;
    	case UNBUFFERED:
    		// Stops through stopAnimation() first so that onStop() fires. clearBuffer() alone
    		// stops the animator without notifying the listener.
    		if(isPlaying())
    			stopAnimation();
        	if(isBuffered())
        		clearBuffer();
    		break;
    	default:
    		break;
    	}
	}

    
    //buffer methods----------------------------------------------------

    /**
     * Remove all frames stored in the buffer.
     */
    public void clearBuffer(){
        //stop animator (in case state is playing)
        if(isPlaying())
            mAnimator.stop();
        //clear images
		mBuffer.clear();
    }
    
    /**
     * Refill the buffer with images starting from the current frame of animation.
     * If the buffer is not cleared, nothing is done. Call clearBuffer() first to
     * forcefully refresh the buffer.
     */
    public void refreshBuffer(boolean wait){
        // Only refills a cleared buffer, so a filled one is never overwritten here. Frames are
        // taken relative to mCurrentFrame, so playback resumes where it paused.
        if(!isBuffered()){
            //buffer new ones
			mBuffer.renew();
            for(int i=1; i<=mBuffer.size(); i++)
                mBuffer.bufferOffsetFrame(i, getID(((mCurrentFrame+i)%mAnimationFrameCount)+1), wait);
        }
    }
    
    //---callback methods-----------------------------

    @Override
    protected void onTransitionOnStart(){
    	super.onTransitionOnStart();
    	// Fills the buffer for both BUFFERED and PLAYING, but not for UNBUFFERED.
    	if(mStateAfterTransition != UNBUFFERED){
    		//must set image before transition starts
	    	if(!isBuffered()){
				refreshBuffer(false);
	    	}
    	}
    }
    
    @Override
    protected void onTransitionOnEnd(){
    	super.onTransitionOnEnd();
    	if(mStateAfterTransition == PLAYING){
	    	startAnimation();
    	}
    }
    
    @Override
    protected void onTransitionOffStart(){
    	super.onTransitionOffStart();
    	// In the PLAYING state the animation keeps running while the view transitions off.
    	if(mStateAfterTransition != PLAYING){
    		stopAnimation();
    	}
    	// Frees the buffered frames. A later transition-on or setState() has to refill them before
    	// playback.
    	if(mStateAfterTransition == UNBUFFERED){
    		clearBuffer();
    	}
    }
    
    //---Helper methods-----------------------------
    
    /**
     * Get id of specified frame.
     */
    private int getID(int frame){
        // Looks the frame up by name: prefix, then the frame number formatted with
        // mAnimationNumFormat. With prefix "anim_" and "%03d", frame 7 is "anim_007". An unknown
        // name yields the id 0.
        return (getContext().getResources().getIdentifier(mAnimationPrefix+String.format(mAnimationNumFormat, frame), mAnimationResourceType, getContext().getPackageName()));
    }
    
    /**
     * Get id of the next frame to buffer w.r.t. current playback progress. Also
     * notifies the listener (onFinish() or onRepeat()) when the animation
     * sequence is complete.
     */
    private int getNextID(){
        //if we have hit end of the sequence
        if(mCurrentFrame == mAnimationFrameCount){
            if(mAnimationRepeat){
                if(mSuperAnimationListener != null)
                    mSuperAnimationListener.onRepeat();
                mCurrentFrame = 0;
				
            }else{
                if(mSuperAnimationListener != null)
                    mSuperAnimationListener.onFinish();
                mIsFinished = true;
                mIsPlaying = false;
                // The tick that detects the end still displays the next buffered frame (frame 1
                // when the sequence wraps). So a non-repeating animation comes to rest on that
                // frame, with mCurrentFrame 1. onStop() is not called here.
                mCurrentFrame = 0;
            }
        }
        //advance to the next frame
        int frameIndex = (mCurrentFrame++ + mBuffer.size()) % mAnimationFrameCount + 1;
        // The buffered frame runs buffer-size frames ahead of the one shown. With 10 frames and a
        // buffer of 5, the tick that displays frame 2 has mCurrentFrame 1 before the increment, so
        // it buffers (1+5)%10+1 = frame 7.
        return ( getContext().getResources().getIdentifier(mAnimationPrefix+String.format(mAnimationNumFormat, frameIndex), mAnimationResourceType, getContext().getPackageName()) );
    }
    
    /**
     * Delay-wait for next frame and tell buffer to overwrite
     * the oldest (just displayed) frame.
     */
    private Drawable advanceBuffer(){
        Drawable current;
        boolean requestDelay = true;
        // Busy-waits on the calling thread until the buffer hands back a frame. onDelay() is asked
        // again only while it keeps returning true. Once it returns false, or when no listener is
        // set, the loop just spins.
        while((current = mBuffer.getNextFrame()) == null){
            //frame not ready yet, wait
            if(requestDelay && mSuperAnimationListener != null)
                requestDelay = mSuperAnimationListener.onDelay();
        }
        //buffer the frame that follows the buffered ones
        mBuffer.bufferFrame(getNextID(), false);
        return (current);
    }
    
    //---------animation runnable-------------------------
    
    private class Animator implements Runnable{
        @Override
        public void run() {
            if(isPlaying()){
                //load next image in animation
                Drawable next = advanceBuffer();
                // The frame is displayed even on the tick that just finished the sequence. Only
                // the reposting is skipped.
                setImageDrawable(next);
                //use handler to make speed adjustable, unless the animation has just finished
                if(isPlaying())
                    postDelayed(this, mAnimationDelay);
            }
        }
        public void stop(){
            // Also cancels any frame already posted, so no tick runs after a stop.
            mIsPlaying = false; 
            removeCallbacks(this);
        }
    }
    
    //---event input classes (objects stored in this) -----------
    
    private class GestureScanner extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if(mSuperGestureListener != null)
                return (mSuperGestureListener.onDoubleTap(e));
            else
                return (false);
        }
        @Override
        public boolean onDown(MotionEvent e) {
            if(mSuperGestureListener != null)
                return (mSuperGestureListener.onDown(e));
            else
                return (true); // keep the stream, so that a release cancels the long-press
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(mSuperGestureListener != null)
                return (mSuperGestureListener.onFling(e1, e2, velocityX, velocityY));
            else
                return (false);
        }
        @Override
        public void onLongPress(MotionEvent e) {
            // A long press toggles playback before the user's listener sees it.
            if(isPlaying())
                stopAnimation();
            else
                startAnimation();
            if(mSuperGestureListener != null)
                mSuperGestureListener.onLongPress(e);
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(mSuperGestureListener != null)
                return (mSuperGestureListener.onScroll(e1, e2, distanceX, distanceY));
            else
                return (false);
        }
        @Override
        public void onShowPress(MotionEvent e) {
            if(mSuperGestureListener != null)
                mSuperGestureListener.onShowPress(e);
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if(mSuperGestureListener != null)
                return (mSuperGestureListener.onSingleTapUp(e));
            else
                return (false);
        }
    }
    
    public interface AnimationListener{
        void onFinish();
        void onStop();
        void onStart();
        void onRepeat();
        boolean onDelay();
    }
    
    /**
     * This is an inner class, so an instance needs an enclosing view, created as view.new
     * AnimationListenerAdapter().
     */
    public class AnimationListenerAdapter implements AnimationListener{
        public void onFinish(){}
        public void onStop(){}
        public void onStart(){}
        public void onRepeat(){}
        /**
         * Returning false means onDelay() is called at most once per wait.
         */
        public boolean onDelay(){ return false; }
    }
    
    
}
