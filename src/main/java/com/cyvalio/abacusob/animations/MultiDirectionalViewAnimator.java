package com.cyvalio.abacusob.animations;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import com.cyvalio.abacusob.R;

/**
 * A ViewAnimator that can transition between its children in four different
 * directions (up, down, left, right)
 */
public class MultiDirectionalViewAnimator extends ViewAnimator
{
    /** The incoming transition used when scrolling up */
    private Animation mTransitionOnUp;
    /** The outgoing transition used when scrolling up */
    private Animation mTransitionOffUp;
    /** The incoming transition used when scrolling down */
    private Animation mTransitionOnDown;
    /** The outgoing transition used when scrolling down */
    private Animation mTransitionOffDown;
    /** The incoming transition used when scrolling left */
    private Animation mTransitionOnLeft;
    /** The outgoing transition used when scrolling left */
    private Animation mTransitionOffLeft;
    /** The incoming transition used when scrolling right */
    private Animation mTransitionOnRight;
    /** The outgoing transition used when scrolling right */
    private Animation mTransitionOffRight;
    
    // Marks a transition that wasn't given; a default animation is used instead
    public static int UNKNOWN = -155;
    
    public MultiDirectionalViewAnimator(Context context)
    {
        super(context);
        
        // No attributes exist in this form, so every transition falls back to its default
        // translation.
        initializeAnimations(UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, 
                             UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN);
    }

    public MultiDirectionalViewAnimator(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionalViewAnimator);
        
        // getResourceId returns UNKNOWN when the attribute is absent, and initializeAnimations
        // takes that as the cue to use a default.
        int onUpID = attributeArray.getResourceId(R.styleable.MultiDirectionalViewAnimator_transitionOnUp, UNKNOWN);
        int onDownID = attributeArray.getResourceId(R.styleable.MultiDirectionalViewAnimator_transitionOnDown, UNKNOWN);
        int onLeftID = attributeArray.getResourceId(R.styleable.MultiDirectionalViewAnimator_transitionOnLeft, UNKNOWN);
        int onRightID = attributeArray.getResourceId(R.styleable.MultiDirectionalViewAnimator_transitionOnRight, UNKNOWN);
        
        int offUpID = attributeArray.getResourceId(R.styleable.MultiDirectionalViewAnimator_transitionOffUp, UNKNOWN);
        int offDownID = attributeArray.getResourceId(R.styleable.MultiDirectionalViewAnimator_transitionOffDown, UNKNOWN);
        int offLeftID = attributeArray.getResourceId(R.styleable.MultiDirectionalViewAnimator_transitionOffLeft, UNKNOWN);
        int offRightID = attributeArray.getResourceId(R.styleable.MultiDirectionalViewAnimator_transitionOffRight, UNKNOWN);
        
        // Recycled once all eight IDs are read; the TypedArray must not be used after this.
        attributeArray.recycle();
        
        initializeAnimations(onUpID, onDownID, onLeftID, onRightID,
                offUpID, offDownID, offLeftID, offRightID);
    }

    /**
     * Move to another screen using the up transitions.
     * 
     * @param nextScreen Which screen to end up on
     * @param duration The duration of the transition in ms
     */
    public void scrollUp(int nextScreen, int duration)
    {
        this.scrollUp(nextScreen, duration, null);
    }
    
    /**
     * Move to another screen using the up transitions.  
     * Let a listener handle the animation nuances
     * 
     * @param nextScreen Which screen to end up on
     * @param duration The duration of the transition in ms
     * @param listener The recipient for life-cycle events of the animations.
     */
    public void scrollUp(int nextScreen, int duration, Animation.AnimationListener listener)
    {
        // Only the incoming animation gets the listener. The animations are reused across calls,
        // so the null passed by the short overload also removes a listener left from an earlier
        // call.
        mTransitionOnUp.setAnimationListener(listener);
        
        // Both halves get the same duration so they finish together. This replaces any duration
        // given in a loaded animation resource.
        mTransitionOnUp.setDuration(duration);
        mTransitionOffUp.setDuration(duration);
        
        setInAnimation(mTransitionOnUp);
        setOutAnimation(mTransitionOffUp);
        
        // The in and out animations must be set before switching, because the switch runs whatever
        // animations are set at that moment.
        setDisplayedChild(nextScreen);
    }
    
    /**
     * Move to another screen using the down transitions.
     * 
     * @param nextScreen Which screen to end up on
     * @param duration The duration of the transition in ms
     */
    public void scrollDown(int nextScreen, int duration)
    {
        this.scrollDown(nextScreen, duration, null);
    }
    
    
    /**
     * Move to another screen using the down transitions.  
     * Let a listener handle the animation nuances
     * 
     * @param nextScreen Which screen to end up on
     * @param duration The duration of the transition in ms
     * @param listener The recipient for life-cycle events of the animations.
     */
    public void scrollDown(int nextScreen, int duration, Animation.AnimationListener listener)
    {
        // Same order as scrollUp: the listener goes on the incoming half only, and the shared
        // animations keep this listener and duration until the next call.
        mTransitionOnDown.setAnimationListener(listener);
        
        mTransitionOnDown.setDuration(duration);
        mTransitionOffDown.setDuration(duration);
        
        setInAnimation(mTransitionOnDown);
        setOutAnimation(mTransitionOffDown);
        setDisplayedChild(nextScreen);
    }
    

    /**
     * Scroll the content on screen to the left
     * 
     * @param nextScreen Which screen to end up on
     * @param duration The duration of the transition in ms
     */
    public void scrollLeft(int nextScreen, int duration)
    {
        this.scrollLeft(nextScreen, duration, null);
    }
    
    /**
     * Scroll the content on screen to the left, but also let a listener 
     * handle some of the animation nuances
     * 
     * @param nextScreen Which screen to end up on
     * @param duration The duration of the transition in ms
     * @param listener The recipient for life-cycle events of the animations.
     */
    public void scrollLeft(int nextScreen, int duration, Animation.AnimationListener listener)
    {
        // Same order as scrollUp, using the left pair.
        mTransitionOnLeft.setAnimationListener(listener);
        
        mTransitionOnLeft.setDuration(duration);
        mTransitionOffLeft.setDuration(duration);
        
        setInAnimation(mTransitionOnLeft);
        setOutAnimation(mTransitionOffLeft);
        setDisplayedChild(nextScreen);
    }
    
    /**
     * Scroll the content on screen to the right
     * 
     * @param nextScreen Which screen to end up on
     * @param duration The duration of the transition in ms
     */
    public void scrollRight(int nextScreen, int duration)
    {
        this.scrollRight(nextScreen, duration, null);
    }
    
    
    /**
     * Scroll the content on screen to the right, but also let a listener 
     * handle some of the animation nuances
     * 
     * @param nextScreen Which screen to end up on
     * @param duration The duration of the transition in ms
     * @param listener The recipient for life-cycle events of the animations.
     */
    public void scrollRight(int nextScreen, int duration, Animation.AnimationListener listener)
    {
        // Same order as scrollUp, using the right pair.
        mTransitionOnRight.setAnimationListener(listener);
        
        mTransitionOnRight.setDuration(duration);
        mTransitionOffRight.setDuration(duration);
       
        setInAnimation(mTransitionOnRight);
        setOutAnimation(mTransitionOffRight);
        setDisplayedChild(nextScreen);
    }
    
    public Animation getTransitionOnUp()
    {
        return mTransitionOnUp;
    }

    /**
     * Takes effect on the next scrollUp. A null animation makes that call fail with
     * NullPointerException, and the same holds for the other setters.
     */
    public void setTransitionOnUp(Animation newAnimation)
    {
        mTransitionOnUp = newAnimation;
    }

    public Animation getTransitionOffUp()
    {
        return mTransitionOffUp;
    }

    public void setTransitionOffUp(Animation newAnimation)
    {
        mTransitionOffUp = newAnimation;
    }

    public Animation getTransitionOnDown()
    {
        return mTransitionOnDown;
    }

    public void setTransitionOnDown(Animation newAnimation)
    {
        mTransitionOnDown = newAnimation;
    }

    public Animation getTransitionOffDown()
    {
        return mTransitionOffDown;
    }

    public void setTransitionOffDown(Animation newAnimation)
    {
        mTransitionOffDown = newAnimation;
    }

    public Animation getTransitionOnRight()
    {
        return mTransitionOnRight;
    }

    public void setTransitionOnRight(Animation newAnimation)
    {
        mTransitionOnRight = newAnimation;
    }

    public Animation getTransitionOffRight()
    {
        return mTransitionOffRight;
    }

    public void setTransitionOffRight(Animation newAnimation)
    {
        mTransitionOffRight = newAnimation;
    }

    public Animation getTransitionOnLeft()
    {
        return mTransitionOnLeft;
    }

    public void setTransitionOnLeft(Animation newAnimation)
    {
        mTransitionOnLeft = newAnimation;
    }

    public Animation getTransitionOffLeft()
    {
        return mTransitionOffLeft;
    }

    public void setTransitionOffLeft(Animation newAnimation)
    {
        mTransitionOffLeft = newAnimation;
    }

    /**
     * If the given resource id differs from our designated UNKNOWN, we will
     * try and load that ID.  If the ID is unknown, we will use a default
     * translate animation.
     * 
     * @param onUpID Id of the resource for animation for translating in from top
     * @param onDownID Id of the resource for animation for translating in from bottom
     * @param onLeftID Id of the resource for animation for translating in from right
     * @param onRightID Id of the resource for animation for translating in from left
     * 
     * @param offUpID Id of the resource for animation for translating out of the bottom
     * @param offDownID Id of the resource for animation for translating out of the top
     * @param offLeftID Id of the resource for animation for translating out to the left
     * @param offRightID Id of the resource for animation for translating out to the right
     */
    private void initializeAnimations(int onUpID, int onDownID, int onLeftID, int onRightID,
                                        int offUpID, int offDownID, int offLeftID, int offRightID)
    {
        // Each direction is chosen on its own, so an attribute can replace one half of a pair and
        // leave its partner at the default.
        if (onUpID != UNKNOWN) {
        mTransitionOnUp = AnimationUtils.loadAnimation(getContext(), onUpID);
        } else {
            // Enters from above, starting one parent height up and ending at its own position. In
            // a 480 px tall parent it moves from y = -480 to 0.
            mTransitionOnUp = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  
                0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF,  0.0f
            );
        }

        if (onDownID != UNKNOWN) {
            mTransitionOnDown = AnimationUtils.loadAnimation(getContext(), onDownID);
        } else {
            // Enters from below, starting one parent height down.
            mTransitionOnDown = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  
                0.0f, Animation.RELATIVE_TO_PARENT,  1.0f, Animation.RELATIVE_TO_SELF,  0.0f
            );
        }
        
        if (onLeftID != UNKNOWN) {
            mTransitionOnLeft = AnimationUtils.loadAnimation(getContext(), onLeftID);
        } else {
            // Enters from the right, starting one parent width over. Paired with the outgoing left
            // default, both views move leftward.
            mTransitionOnLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 
                0.0f, Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  0.0f
            );
        }
        
        if (onRightID != UNKNOWN) {
        mTransitionOnRight = AnimationUtils.loadAnimation(getContext(), onRightID);
        } else {
            // Enters from the left, starting one parent width back.
            mTransitionOnRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 
                0.0f, Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  0.0f
            );
        }
        
        if (offUpID != UNKNOWN) {
        mTransitionOffUp = AnimationUtils.loadAnimation(getContext(), offUpID);
        } else {
            // Leaves downward by one parent height, matching the incoming up default so both views
            // move the same way.
            mTransitionOffUp = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF, 
                0.0f, Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f
            );
        }
        
        if (offDownID != UNKNOWN) 
        {
            mTransitionOffDown = AnimationUtils.loadAnimation(getContext(), offDownID);
        } else {
            // Leaves upward by one parent height, in step with the incoming down default.
            mTransitionOffDown = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF, 
                0.0f, Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f
            );
        }
        
        if (offLeftID != UNKNOWN) 
        {
            mTransitionOffLeft = AnimationUtils.loadAnimation(getContext(), offLeftID);
        } else {
            // Leaves to the left by one parent width. In a 720 px wide parent it ends at x = -720.
            mTransitionOffLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_PARENT, 
                -1.0f, Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  0.0f
            );
        }
        
        if (offRightID != UNKNOWN) {
            mTransitionOffRight = AnimationUtils.loadAnimation(getContext(), offRightID);
        } else {
            // Leaves to the right by one parent width, in step with the incoming right default.
            mTransitionOffRight = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_PARENT, 
                1.0f, Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  0.0f
            );
        }
    }
}
