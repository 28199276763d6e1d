package com.cyvalio.abacusob.animations;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.cyvalio.abacusob.R;

/**
 * LinearLayout that can animate on and off and scale to a configured size and back. mScaled
 * records whether a persistent scale has been committed to the layout params.
 */
public class TransitionalLinearLayout extends LinearLayout implements
		TransitionalView {
	/** Constant value for specifying scaling which preserves the ratio of the view. */
	public final static int PRESERVE_RATIO = -99;
	/** Constant value for specifying the there should be no change in scaling. */
	public final static int NO_SCALE = -100;
	/** Constant value for specifying an unknown quantity. */
	public final static int UNKNOWN = -101;
	
	// Default values.
	/** Default state of the vanish after transition off flag. */
	public final static boolean DEFAULT_VANISH = true;
	/** Default vanish state for a transitional view. */
	public final static int DEFAULT_VANISH_STATE = View.GONE;
	/** Default state of the persistent scaling flag. */
	public final static boolean DEFAULT_PERSISTENT_SCALE = true;
	/** Default state of the translate on scaling flag. */
	public final static boolean DEFAULT_TRANSLATE_ON_SCALE = false;

	// Local types for convenience.
	/**Convenience substitute for View.INVISIBLE. */
	public static final int INVISIBLE = View.INVISIBLE;
	/**Convenience substitute for View.GONE. */
	public static final int GONE = View.GONE;
	/**Convenience substitute for View.VISIBLE. */
	public static final int VISIBLE = View.VISIBLE;
	
	/** Animation which is executed when the view is to be revealed. */
	private Animation mTransitionOnAnimation;
	/** Animation which is executed when the view is to be hidden. */
	private Animation mTransitionOffAnimation;
	/** Whether the view is hidden after its transition off animation ends. */
	private boolean mVanishAfterTransitionOff;
	/** Height to scale to, if any. */
	private int mScaleHeightType;
	/** Width to scale to, if any. */
	private int mScaleWidthType;
	/** Duration of scaling transition. */
	private int mScaleDuration;
	
	/** State of the persistent scaling flag. */
	private boolean mPersistentScale;
	/** The state the view should take when it is hidden. */
	private int mVanishState;
	
	/** Listener for the TransitionOnAnimation animation. */
	private AnimationListener mTransitionOnListener;
	/** Listener for the TransitionOffAnimation animation. */
	private AnimationListener mTransitionOffListener;
	/** Listener for the ScaleAnimation animation. */
	private AnimationListener mScaleListener;
	/** Listener for the UnscaleAnimation animation. */
	private AnimationListener mUnscaleListener;

	/** Derived listener for the TransitionOnAnimation animation. */
	private AnimationListener mSuperTransitionOnListener;
	/** Derived listener for the TransitionOffAnimation animation. */
	private AnimationListener mSuperTransitionOffListener;
	/** Derived listener for the ScaleAnimation animation. */
	private AnimationListener mSuperScaleListener;
	/** Derived listener for the UnscaleAnimation animation. */
	private AnimationListener mSuperUnscaleListener;
	
	/** Keeps track of whether the view is currently in its scaled state. */
	private boolean mScaled;
	/** Height to which the view is to scale. */
	private int mScaledHeight;
	/** Width to which the view is to scale. */
	private int mScaledWidth;
	/** Height to which the view is to unscale. */
	private int mUnscaledHeight;
	/** Width to which the view is to unscale. */
	private int mUnscaledWidth;
	
	public TransitionalLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributeArray = context.obtainStyledAttributes(attrs,
				R.styleable.TransitionalLinearLayout);
		
		// Load transition off animation, if any.
		int animId = attributeArray.getResourceId(R.styleable.TransitionalLinearLayout_transitionOffAnimation, UNKNOWN);
		// With no animation attribute, the animation stays null and the matching start method only
		// logs an error.
		if (animId == UNKNOWN) {
			mTransitionOffAnimation = null;
		} else {
			mTransitionOffAnimation = AnimationUtils.loadAnimation(context,
					animId);
		}

		// Load transition on animation, if any.
		animId = attributeArray.getResourceId(R.styleable.TransitionalLinearLayout_transitionOnAnimation, UNKNOWN);
		if (animId == UNKNOWN) {
			mTransitionOnAnimation = null;
		} else {
			mTransitionOnAnimation = AnimationUtils.loadAnimation(context,
					animId);
		}

		// Load attributes.
		mVanishAfterTransitionOff = attributeArray.getBoolean(R.styleable.TransitionalLinearLayout_vanishAfterTransitionOff, DEFAULT_VANISH);
		mPersistentScale = attributeArray.getBoolean(R.styleable.TransitionalLinearLayout_persistentScale, DEFAULT_PERSISTENT_SCALE);
		mScaleHeightType = attributeArray.getInteger(R.styleable.TransitionalLinearLayout_scaleHeightType, NO_SCALE);
		mScaleWidthType = attributeArray.getInteger(R.styleable.TransitionalLinearLayout_scaleWidthType, NO_SCALE);
		// With no scaleDuration attribute, scaling only logs an error until a duration is
		// supplied.
		mScaleDuration = attributeArray.getInteger(R.styleable.TransitionalLinearLayout_scaleDuration, UNKNOWN);
		mVanishState = attributeArray.getInteger(R.styleable.TransitionalLinearLayout_vanishState, DEFAULT_VANISH_STATE);
		// The TypedArray is returned to the shared pool here, so it must not be read afterwards.
		attributeArray.recycle();
		
		// Listeners
		mSuperTransitionOffListener = null;
		mSuperTransitionOnListener = null;
		mSuperScaleListener = null;
		mSuperUnscaleListener = null;
		// Set custom listeners for animation events.
		mTransitionOffListener = new TransitionOffListener();
		mTransitionOnListener = new TransitionOnListener();
		mScaleListener = new ScaleListener();
		mUnscaleListener = new UnscaleListener();

		// Set the listeners.
		if (mTransitionOffAnimation != null) {
			mTransitionOffAnimation.setAnimationListener(mTransitionOffListener);
		}

		if (mTransitionOnAnimation != null) {
			mTransitionOnAnimation.setAnimationListener(mTransitionOnListener);
		}
		
		mScaled = false;
		mScaledHeight = UNKNOWN;
		mScaledWidth = UNKNOWN;
		// The unscaled sizes stay at NO_SCALE until the first scale records the real size.
		mUnscaledHeight = NO_SCALE;
		mUnscaledWidth = NO_SCALE;
	}

	/**
	 * Code-only constructor. No animations are set and scaleDuration is UNKNOWN, so the setters
	 * must be called before any transition or scale.
	 */
	public TransitionalLinearLayout(Context context) {
		super(context);
		// Transition off animation.
		mVanishAfterTransitionOff = DEFAULT_VANISH;
		mPersistentScale = DEFAULT_PERSISTENT_SCALE;
		mVanishState = DEFAULT_VANISH_STATE;
		mScaleHeightType = NO_SCALE;
		mScaleWidthType = NO_SCALE;
		mScaleDuration = UNKNOWN;
		mTransitionOffAnimation = null;
		mTransitionOnAnimation = null;
		// Set listeners for animation events.
		mTransitionOffListener = new TransitionOffListener();
		mTransitionOnListener = new TransitionOnListener();
		mScaleListener = new ScaleListener();
		mUnscaleListener = new UnscaleListener();
		// Listeners
		mSuperTransitionOffListener = null;
		mSuperTransitionOnListener = null;
		mSuperScaleListener = null;
		mSuperUnscaleListener = null;
		
		mScaled = false;
		mScaledHeight = UNKNOWN;
		mScaledWidth = UNKNOWN;
		mUnscaledHeight = NO_SCALE;
		mUnscaledWidth = NO_SCALE;
	}

	@Override
	public final Animation transitionOnAnimation() {
		return mTransitionOnAnimation;
	}

	@Override
	public final Animation transitionOffAnimation() {
		return mTransitionOffAnimation;
	}

	@Override
	public final boolean vanishAfterTransitionOff() {
		return mVanishAfterTransitionOff;
	}
	
	@Override
	public final int scaledHeight() {
		// Before the first scale this returns UNKNOWN. While scaled it returns the live height,
		// which is the committed scaled size.
		return !mScaled ? mScaledHeight : getHeight();
	}
	
	@Override
	public final int scaleHeightType() {
		return mScaleHeightType;
	}
	
	@Override
	public final int scaledWidth() {
		return !mScaled ? mScaledWidth : getWidth();
	}
	
	@Override
	public final int scaleWidthType() {
		return mScaleWidthType;
	}
	
	@Override
	public final int scaleDuration() {
		return mScaleDuration;
	}
	
	@Override
	public final int unscaledHeight() {
		// While scaled this returns the size stored before scaling. Otherwise it returns the live
		// height, because the view is already at that size.
		return mScaled ? mUnscaledHeight : getHeight();
	}
	
	@Override
	public final int unscaledWidth() {
		return mScaled ? mUnscaledWidth : getWidth();
	}
	
	@Override
	public final boolean scaled() {
		return mScaled;
	}
	
	@Override
	public final boolean persistentScale() {
		return mPersistentScale;
	}
	
	@Override
	public final int vanishState() {
		return mVanishState;
	}
	
	@Override
	public void transitionOnAnimation(Animation pAnimation) {
		mTransitionOnAnimation = pAnimation;
		// pAnimation must not be null. This replaces any listener already on the animation with
		// the internal one, and the internal one forwards to the external listener.
		mTransitionOnAnimation.setAnimationListener(mTransitionOnListener);
	}

	@Override
	public void transitionOffAnimation(Animation pAnimation) {
		mTransitionOffAnimation = pAnimation;
		mTransitionOffAnimation.setAnimationListener(mTransitionOffListener);
	}

	@Override
	public void vanishAfterTransitionOff(boolean pVanish) {
		mVanishAfterTransitionOff = pVanish;
	}
	
	@Override
	public void scaleHeightType(int pHeight) {
		mScaleHeightType = pHeight;
	}
	
	@Override
	public void scaleWidthType(int pWidth) {
		mScaleWidthType = pWidth;
	}
	
	@Override
	public void scaleDuration(int pDuration) {
		mScaleDuration = pDuration;
	}
	
	@Override
	public void transitionOffListener(AnimationListener pListener) {
		mSuperTransitionOffListener = pListener;
	}
	
	@Override
	public void transitionOnListener(AnimationListener pListener) {
		mSuperTransitionOnListener = pListener;
	}
	
	@Override
	public void scaleListener(AnimationListener pListener) {
		mSuperScaleListener = pListener;
	}
	
	@Override
	public void unscaleListener(AnimationListener pListener) {
		mSuperUnscaleListener = pListener;
	}
	
	@Override
	public void persistentScale(boolean pPersistent) {
		// Check to see if we were already scaled and the scale is no longer to persist.
		if (mScaled && !pPersistent) {
			// Revert back to unscaled state.
			forceUnscale();
		}
		
		// Set persistency.
		mPersistentScale = pPersistent;
	}
	
	@Override
	public final void vanishState(int visibility) {
		// Check to see whether we are already in the state we want.
		if (visibility != vanishState()) {
			// If the view is currently hidden, then apply the new
			//  hidden state now.
			if (getVisibility() != VISIBLE) {
				setVisibility(visibility);
			}
			// Remember the new visibility for animation purposes.
			mVanishState = visibility;
		}
	}
	
	@Override
	public void startTransitionOff() {
		startTransitionOff(UNKNOWN);
	}
	
	@Override
	public void startTransitionOff(int duration) {
		// setDuration changes the shared animation itself, so the new duration also applies to
		// later calls that pass UNKNOWN.
		if (duration != UNKNOWN && mTransitionOffAnimation != null) {
			mTransitionOffAnimation.setDuration(duration);
		}
		
		// Check to see that the animation is valid.
		if (mTransitionOffAnimation == null) {
			Log.e(getContext().getPackageName(), "Error: Cannot transition off as animation is undefined.");
		}
		else {
			// Starts the animation. 
			startAnimation(mTransitionOffAnimation);
		}
	}

	@Override
	public void forceTransitionOff() {
		// Runs the start and end callbacks with no animation, so the view vanishes at once when
		// vanishAfterTransitionOff is set. External listeners receive a null animation.
		mTransitionOffListener.onAnimationStart(null);
		mTransitionOffListener.onAnimationEnd(null);
	}
	
	@Override
	public void startTransitionOn() {
		startTransitionOn(UNKNOWN);
	}

	@Override
	public void startTransitionOn(int duration) {
		if (duration != UNKNOWN && mTransitionOnAnimation != null) {
			mTransitionOnAnimation.setDuration(duration);
		}
		
		// Check to see that the animation is valid.
		if (mTransitionOnAnimation == null) {
			Log.e(getContext().getPackageName(), "Error: Cannot transition on as animation is undefined.");
		}
		else {
			// Ensure that the view visible before starting the transition if it
			//  has been gone since the last transition off.
			setVisibility(VISIBLE);

			// Starts the animation. 
			startAnimation(mTransitionOnAnimation);
		}
	}

	@Override
	public void forceTransitionOn() {
		// Visibility is set first, because a view left GONE or INVISIBLE by a transition off would
		// stay hidden otherwise.
		setVisibility(VISIBLE);
		mTransitionOnListener.onAnimationStart(null);
		mTransitionOnListener.onAnimationEnd(null);
	}
	
	@Override
	public void startScaleAnimation(boolean translate) {
		startScaleAnimation(translate, UNKNOWN);
	}
	
	@Override
	public void startScaleAnimation(boolean translate, int duration) {
		AnimationSet animations;
		
		// Set duration
		if (duration != UNKNOWN) {
			// Store duration for future use.
			mScaleDuration = duration;
		}
			
		
		if (mScaleDuration == UNKNOWN) {
			Log.e(getContext().getPackageName(), "Error: Cannot scale the view as the scale duration is undefined");
		}
		else {
			// Check to see if the view is already in its scaled state.
			if (!mScaled) {
				// The dimensions we will return to.
				mUnscaledHeight = getHeight();
				mUnscaledWidth = getWidth();
				
				// The dimensions we will scale to.
				mScaledWidth = (mScaleWidthType != NO_SCALE && mScaleWidthType != PRESERVE_RATIO)? mScaleWidthType : mUnscaledWidth;
				mScaledHeight = (mScaleHeightType != NO_SCALE && mScaleHeightType != PRESERVE_RATIO) ? mScaleHeightType : mUnscaledHeight;
				
				// Target scaling factors.
				float widthScaling = (float) mScaledWidth / (float) mUnscaledWidth;
				float heightScaling = (float) mScaledHeight / (float) mUnscaledHeight;
				
				// Adjust for ratio preservation.
				if (mScaleWidthType == PRESERVE_RATIO) {
					widthScaling = heightScaling;
					mScaledWidth = (int) (mUnscaledWidth * widthScaling);
				}
				if (mScaleHeightType == PRESERVE_RATIO) {
					heightScaling = widthScaling;
					mScaledHeight = (int) (mUnscaledHeight * heightScaling);
				}
	
				// Setup scaling animations.
				animations = new AnimationSet(true);
				// Scaling animation.
				animations.addAnimation(new ScaleAnimation(1.0f, widthScaling, 1.0f, heightScaling));
	
				if (translate) {
					// Translation animation offsetting the layout by the change in size.
					animations.addAnimation(new TranslateAnimation(0, mUnscaledWidth - mScaledWidth, 0, mUnscaledHeight - mScaledHeight));
				}
				
				// Set the duration of the animation.
				animations.setDuration(mScaleDuration);
								
				// The listener goes on the whole set, so it fires once when scaling and
				// translation both end.
				animations.setAnimationListener(mScaleListener);
				
				// Start the animation.
				startAnimation(animations);
			}
		}
	}
	
	@Override
	public void forceScale() {
		// Works out the same target sizes as startScaleAnimation, then runs the listener callbacks
		// with a null animation. The view jumps straight to the end state, and any external
		// listener receives null.
		if (!mScaled) {
			// The dimensions startScaleAnimation works out, as no scale animation may have run yet.
			mUnscaledHeight = getHeight();
			mUnscaledWidth = getWidth();
			mScaledWidth = (mScaleWidthType != NO_SCALE && mScaleWidthType != PRESERVE_RATIO)? mScaleWidthType : mUnscaledWidth;
			mScaledHeight = (mScaleHeightType != NO_SCALE && mScaleHeightType != PRESERVE_RATIO) ? mScaleHeightType : mUnscaledHeight;
			if (mScaleWidthType == PRESERVE_RATIO) {
				mScaledWidth = (int) (mUnscaledWidth * ((float) mScaledHeight / (float) mUnscaledHeight));
			}
			if (mScaleHeightType == PRESERVE_RATIO) {
				mScaledHeight = (int) (mUnscaledHeight * ((float) mScaledWidth / (float) mUnscaledWidth));
			}
			mScaleListener.onAnimationStart(null);
			mScaleListener.onAnimationEnd(null);
		}
	}
	
	@Override
	public void forceUnscale() {
		if (mScaled) {
			mUnscaleListener.onAnimationStart(null);
			mUnscaleListener.onAnimationEnd(null);
		}
	}
	
	@Override
	public void startUnscaleAnimation(boolean translate) {
		startUnscaleAnimation(translate, UNKNOWN);
	}
	
	@Override
	public void startUnscaleAnimation(boolean translate, int duration) {
		AnimationSet animations;
		
		// Set duration
		if (duration != UNKNOWN) {
			// Store duration for future use.
			mScaleDuration = duration;
		}
	
		if (mScaleDuration == UNKNOWN) {
			Log.e(getContext().getPackageName(), "Error: Cannot unscale the view as the scale duration is undefined.");
		}
		else {
			// Check to see if the view is already in its unscaled state.
			if (mScaled) {
				// Target scaling factors.
				float widthScaling = (float) mScaledWidth / (float) mUnscaledWidth;
				float heightScaling = (float) mScaledHeight / (float) mUnscaledHeight;	
	
				// Setup scaling animations.
				animations = new AnimationSet(true);
				// Scaling animation.
				animations.addAnimation(new ScaleAnimation(widthScaling, 1.0f, heightScaling, 1.0f));
	
				if (translate) {
					// Translation animation reverting the offset applied when scaling.
					animations.addAnimation(new TranslateAnimation(mUnscaledWidth - mScaledWidth, 0, mUnscaledHeight - mScaledHeight, 0));
				}
				
				// Set the duration of the animation.
				animations.setDuration(mScaleDuration);
				
				animations.setAnimationListener(mUnscaleListener);
				
				// Start the animation.
				startAnimation(animations);
			}
		}
	}
	
	/** 
	 * Makes the layout paramaters of the layout the same as the current view dimensions.
	 * @param linearParent Whether the parent of the linear layout is another linear layout; if so, then the weight of the linear layout will be reset to 0.
	 */
	@Override
	public void makeLayoutStatic(boolean linearParent) {
		// Update the layout settings with the current view dimensions.
		getLayoutParams().height = getHeight();
		getLayoutParams().width = getWidth();
		// If the parent is a linear layout, then set the weight of this layout to 0.
		if (linearParent) {
			((LinearLayout.LayoutParams)getLayoutParams()).weight = 0;
		}
	}
	

	/**
	 * Forwards events to the external listener after the subclass hook, so hooks always run first.
	 */
	private class TransitionOnListener implements AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			// Call the onTransitionOnEnd method.
			onTransitionOnEnd();
			// Call any remaining end listeners.
			if (mSuperTransitionOnListener != null) {
				mSuperTransitionOnListener.onAnimationEnd(animation);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Other objects want to know
			if (mSuperTransitionOnListener != null) {
				mSuperTransitionOnListener.onAnimationRepeat(animation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Self-sufficient subclasses need to know.
			onTransitionOnStart();
			
			// Other objects want to know
			if (mSuperTransitionOnListener != null) {
				mSuperTransitionOnListener.onAnimationStart(animation);
			}
		}
	}
	
	private class TransitionOffListener implements AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {			
			// Self-sufficient subclasses needs to know.
			onTransitionOffEnd();
			
			// Hide the view if vanishAfterTransitionOff is set
			if (mVanishAfterTransitionOff) {
				// Put the view into its vanish state.
				TransitionalLinearLayout.this
						.setVisibility(vanishState());
			}
			
			if (mSuperTransitionOffListener != null) {
				mSuperTransitionOffListener.onAnimationEnd(animation);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Other objects want to know
			if (mSuperTransitionOffListener != null) {
				mSuperTransitionOffListener.onAnimationRepeat(animation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Self-sufficient subclasses needs to know.
			onTransitionOffStart();
			
			if (mSuperTransitionOffListener != null) {
				mSuperTransitionOffListener.onAnimationStart(animation);
			}
		}
	}
	
	private class ScaleListener implements AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			// Save new scaling settings.
			if (mPersistentScale) {
				// An axis left at NO_SCALE keeps its existing layout param, such as a match or
				// wrap setting, rather than being fixed to a pixel size.
				if (mScaleHeightType != NO_SCALE) {
					getLayoutParams().height = mScaledHeight;
				}
	
				if (mScaleWidthType != NO_SCALE) {
					getLayoutParams().width = mScaledWidth;
				}
				mScaled = true;
				requestLayout();
			}

			// Self-sufficient subclasses need to know.
			onScaleEnd();
			
			if (mSuperScaleListener != null) {
				mSuperScaleListener.onAnimationEnd(animation);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Other objects want to know
			if (mSuperScaleListener != null) {
				mSuperScaleListener.onAnimationRepeat(animation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Self-sufficient subclasses need to know.
			onScaleStart();
			
			// Other objects want to know
			if (mSuperScaleListener != null) {
				mSuperScaleListener.onAnimationStart(animation);
			}
		}
	}

	private class UnscaleListener implements AnimationListener {
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// Self-sufficient subclasses need to know.
			onUnscaleEnd();
			
			if (mSuperUnscaleListener != null) {
				mSuperUnscaleListener.onAnimationEnd(animation);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Other objects want to know
			if (mSuperUnscaleListener != null) {
				mSuperUnscaleListener.onAnimationRepeat(animation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Self-sufficient subclasses need to know.
			onUnscaleStart();
			
			if (mSuperUnscaleListener != null) {
				mSuperUnscaleListener.onAnimationStart(animation);
			}
				
			// Return to the old parameters.
			// Revert the unscaled settings.
			if (mScaleHeightType != NO_SCALE) {
				getLayoutParams().height = mUnscaledHeight;
			}

			if (mScaleWidthType != NO_SCALE) {
				getLayoutParams().width = mUnscaledWidth;
			}
			// mScaled is cleared at the start, so during the unscale scaled() already reports
			// false.
			mScaled = false;
			requestLayout();
		}

	}
	
	// Empty methods as some things are easier with self-sufficient subclasses; 
	//  also makes details of animation easier to ignore.
	protected void onTransitionOnStart() {		
	}
	
	protected void onTransitionOnEnd() {
	}
	
	protected void onTransitionOffStart() {
	}
	
	protected void onTransitionOffEnd() {
	}
	
	protected void onScaleStart() {
	}
	
	protected void onScaleEnd() {
	}
	
	protected void onUnscaleStart() {	
	}
	
	protected void onUnscaleEnd() {
	}
}
