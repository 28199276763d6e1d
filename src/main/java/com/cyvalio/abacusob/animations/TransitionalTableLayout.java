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
import android.widget.TableLayout;

import com.cyvalio.abacusob.R;

/**
 * Animates the appearance and disappearance of a TableLayout
 * (an example is a popup window).
 *
 */
public class TransitionalTableLayout extends TableLayout implements TransitionalView{
	
	/* Public constants */
	
	public static final int PRESERVE_RATIO = -99;
	
	/**
	 * The sentinels are negative so they cannot clash with pixel sizes or durations.
	 */
	public static final int NO_SCALE = -100;
	
	public static final int UNKNOWN = -101;
	
	public static final int GONE = View.GONE,
							 VISIBLE = View.VISIBLE,
							 INVISIBLE = View.INVISIBLE;
	
	public static final int DEFAULT_VANISH_STATE = View.GONE;
	
	public static final boolean DEFAULT_VANISH = true;
	
	public static final boolean DEFAULT_PERSISTENT_SCALE = true;
	
	public static final boolean DEFAULT_TRANSLATE_ON_SCALE = false;
	
	/* Private variables */

	// Transition animations
	private Animation mTransitionOnAnimation,
					  mTransitionOffAnimation;

	// Disappear after transition off?
	private boolean mVanishAfterTransitionOff;
	
	/**
	 * Each holds a target size in pixels, NO_SCALE or PRESERVE_RATIO.
	 */
	private int mScaleWidthType, mScaleHeightType;
	
	private int mScaleDuration;
	
	// Internal listeners
	private AnimationListener mTransitionOnListener,
							  mTransitionOffListener,
							  mScaleListener,
							  mUnscaleListener;
	// External listeners
	private AnimationListener mSuperTransitionOnListener,
							  mSuperTransitionOffListener,
							  mSuperScaleListener,
							  mSuperUnscaleListener;
	
	// Scaled or not?
	private boolean mScaled;
	/**
	 * When false, a finished scale is not kept.
	 */
	private boolean mPersistentScale;
	
	// Scaled and unscaled layout
	private int mScaledHeight,
				mScaledWidth,
				mUnscaledHeight,
				mUnscaledWidth;
	
	/**
	 * Visibility set when transition off ends, if vanishing is on.
	 */
	private int mVanishState;
	
	public TransitionalTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
								R.styleable.TransitionalTableLayout);
		
		int transitionOffAnimationId = typedArray.getResourceId(
				R.styleable.TransitionalTableLayout_transitionOffAnimation,
				UNKNOWN);
		
		// An absent attribute yields UNKNOWN, and starting that transition then only logs an
		// error.
		if (transitionOffAnimationId == UNKNOWN) {
			mTransitionOffAnimation = null;
		}
		else {
			mTransitionOffAnimation = AnimationUtils.loadAnimation(context,
					transitionOffAnimationId);
		}
		
		int transitionOnAnimationId = typedArray.getResourceId(
				R.styleable.TransitionalTableLayout_transitionOnAnimation,
				UNKNOWN);
		
		if (transitionOnAnimationId == UNKNOWN) {
			mTransitionOnAnimation = null;
		}
		else {
			mTransitionOnAnimation = AnimationUtils.loadAnimation(context,
					transitionOnAnimationId);
		}
		
		mVanishAfterTransitionOff = typedArray.getBoolean(
				R.styleable.TransitionalTableLayout_vanishAfterTransitionOff,
				DEFAULT_VANISH);
		
		mPersistentScale = typedArray.getBoolean(
				R.styleable.TransitionalTableLayout_persistentScale,
				DEFAULT_PERSISTENT_SCALE);
		
		mScaleHeightType = typedArray.getInteger(
				R.styleable.TransitionalTableLayout_scaleHeightType,
				NO_SCALE);
		
		mScaleWidthType = typedArray.getInteger(
				R.styleable.TransitionalTableLayout_scaleWidthType,
				NO_SCALE);
		
		// Until a duration is set, scale and unscale only log an error.
		mScaleDuration = typedArray.getInteger(
				R.styleable.TransitionalTableLayout_scaleDuration,
				UNKNOWN);
		
		mVanishState = typedArray.getInteger(
				R.styleable.TransitionalTableLayout_vanishState,
				DEFAULT_VANISH_STATE);
		typedArray.recycle();
		
		mSuperTransitionOffListener = null;
		mSuperTransitionOnListener = null;
		mSuperScaleListener = null;
		mSuperUnscaleListener = null;
		
		mTransitionOffListener = new TransitionOffListener();
		mTransitionOnListener = new TransitionOnListener();
		mScaleListener = new ScaleListener();
		mUnscaleListener = new UnscaleListener();
		
		if (mTransitionOffAnimation != null) {
			mTransitionOffAnimation.setAnimationListener(mTransitionOffListener);
		}
		if (mTransitionOnAnimation != null) {
			mTransitionOnAnimation.setAnimationListener(mTransitionOnListener);
		}
		
		mScaled = false;
		// Before any scale, scaledHeight() and scaledWidth() return UNKNOWN.
		mScaledHeight = UNKNOWN;
		mScaledWidth = UNKNOWN;
		mUnscaledHeight = NO_SCALE;
		mUnscaledWidth = NO_SCALE;
	}
	
	public TransitionalTableLayout(Context context) {
		super(context);
		
		mVanishAfterTransitionOff = DEFAULT_VANISH;
		mPersistentScale = DEFAULT_PERSISTENT_SCALE;
		mVanishState = DEFAULT_VANISH_STATE;
		
		mScaleHeightType = NO_SCALE;
		mScaleWidthType = NO_SCALE;
		mScaleDuration = UNKNOWN;
		
		mTransitionOffAnimation = null;
		mTransitionOnAnimation = null;
		
		mTransitionOffListener = new TransitionOffListener();
		mTransitionOnListener = new TransitionOnListener();
		mScaleListener = new ScaleListener();
		mUnscaleListener = new UnscaleListener();
		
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
	
	public final Animation transitionOnAnimation() {
		return mTransitionOnAnimation;
	}

	public final Animation transitionOffAnimation() {
		return mTransitionOffAnimation;
	}

	public final boolean vanishAfterTransitionOff() {
		return mVanishAfterTransitionOff;
	}
	
	public final int scaledHeight() {
		// While scaled this is the current size. Otherwise it is the last computed target, or
		// UNKNOWN before any scale.
		return (mScaled ? getHeight() : mScaledHeight);
	}
	
	public final int scaleHeightType() {
		return mScaleHeightType;
	}
	
	public final int scaledWidth() {
		return (mScaled ? getWidth() : mScaledWidth);
	}
	
	public final int scaleWidthType() {
		return mScaleWidthType;
	}
	
	public final int scaleDuration() {
		return mScaleDuration;
	}
	
	public final int unscaledHeight() {
		// While scaled this is the size recorded before scaling. Otherwise it is the current size.
		return (mScaled ? mUnscaledHeight : getHeight());
	}
	
	public final int unscaledWidth() {
		return (mScaled ? mUnscaledWidth : getWidth());
	}
	
	public final boolean scaled() {
		return mScaled;
	}
	
	public final boolean persistentScale() {
		return mPersistentScale;
	}
	
	public final int vanishState() {
		return mVanishState;
	}

	/**
	 * Sets the animation used for transition on.
	 */
	public void transitionOnAnimation(Animation pAnimation) {
		mTransitionOnAnimation = pAnimation;
		// pAnimation must not be null. This replaces any listener already on it, and the external
		// listener is reached through transitionOffListener and the other setters.
		pAnimation.setAnimationListener(mTransitionOnListener);
	}

	/**
	 * Sets the animation used for transition off.
	 */
	public void transitionOffAnimation(Animation pAnimation) {
		mTransitionOffAnimation = pAnimation;
		pAnimation.setAnimationListener(mTransitionOffListener);
	}

	/**
	 * Sets whether the view takes on its vanish state when transition off is over.
	 */
	public void vanishAfterTransitionOff(boolean pVanish) {
		mVanishAfterTransitionOff = pVanish;
	}
	
	public void scaleHeightType(int pHeight) {
		mScaleHeightType = pHeight;
	}

	public void scaleWidthType(int pWidth) {
		mScaleWidthType = pWidth;
	}
	
	public void scaleDuration(int pDuration) {
		mScaleDuration = pDuration;
	}
	
	public void transitionOffListener(AnimationListener pListener) {
		mSuperTransitionOffListener = pListener;
	}
	
	public void transitionOnListener(AnimationListener pListener) {
		mSuperTransitionOnListener = pListener;
	}
	
	public void scaleListener(AnimationListener pListener) {
		mSuperScaleListener = pListener;
	}
	
	public void unscaleListener(AnimationListener pListener) {
		mSuperUnscaleListener = pListener;
	}

	public void persistentScale(boolean pPersistent) {
		// With persistence off a scale never leaves mScaled set. Unscaling first means the view is
		// not left stuck at its scaled size.
		if (mScaled && !pPersistent) {
			forceUnscale();
		}
		mPersistentScale = pPersistent;
	}
	
	public final void vanishState(int visibility) {
		if (visibility != vanishState()) {
			// A hidden view switches to the new state right away. A visible view only takes it at
			// the end of the next transition off.
			if (getVisibility() != View.VISIBLE) {
				setVisibility(visibility);
			}
			mVanishState = visibility;
		}
	}

	/**
	 * Starts the alpha transition off.
	 */
	public void startTransitionOff() {
		startTransitionOff(UNKNOWN);
	} /* End startTransitionOff. */

	/**
	 * Starts the alpha transition off.
	 */
	public void startTransitionOff(int duration) {
		// A given duration stays set on the animation object for later calls too.
		if (duration != UNKNOWN && mTransitionOffAnimation != null) {
			mTransitionOffAnimation.setDuration(duration);
		}
		if (mTransitionOffAnimation == null) {
			Log.e(getContext().getPackageName(), "Error: Cannot transition off as animation is undefined.");
		}
		else {
			startAnimation(mTransitionOffAnimation);
		}
	}
		
	/**
	 * Performs the transition off immediately,
	 * also calling animation listeners.
	 */
	public void forceTransitionOff() {
		// Call animation start and end methods manually
		mTransitionOffListener.onAnimationStart(null);
		mTransitionOffListener.onAnimationEnd(null);
	} /* End forceTransitionOff. */

	/**
	 * Starts the alpha transition on (fade in).
	 * The visibility property is changed in
	 * this method also.
	 */
	public void startTransitionOn() {
		startTransitionOn(UNKNOWN);
	} /* End startTransitionOn. */
	
	/**
	 * Starts the alpha transition on (fade in).
	 * The visibility property is changed in
	 * this method also.
	 */
	public void startTransitionOn(int duration) {
		if (duration != UNKNOWN && mTransitionOnAnimation != null) {
			mTransitionOnAnimation.setDuration(duration);
		}
		if (mTransitionOnAnimation == null) {
			Log.e(getContext().getPackageName(), "Error: Cannot transition on as animation is undefined.");
		}
		else {
			// Made visible first so the animation is drawn when it starts.
			setVisibility(VISIBLE);
			startAnimation(mTransitionOnAnimation);
		}
	}
	
	/**
	 * Performs the transition on immediately,
	 * also calling animation listeners.
	 */
	public void forceTransitionOn() {
		setVisibility(View.VISIBLE);
		// Call animation start and end methods manually
		mTransitionOnListener.onAnimationStart(null);
		mTransitionOnListener.onAnimationEnd(null);
	} /* End forceTransitionOn. */
	
	/**
	 * Resizes the table layout using an animation.
	 */
	public void startScaleAnimation(boolean translate) {
		startScaleAnimation(translate, UNKNOWN);
	}
	
	/**
	 * Resizes the table layout using an animation.
	 */
	public void startScaleAnimation(boolean translate, int duration) {
		
		// Set duration
		if (duration != UNKNOWN) {
			// A given duration is stored and becomes the default for later scale and unscale
			// calls.
			mScaleDuration = duration;
		}
		
		// Cannot animate scale if scale duration is unknown
		if (mScaleDuration == UNKNOWN) {
			Log.e(getContext().getPackageName(), "Error: Cannot scale the view as the scale duration is undefined");
		}
		// If already scaled, then don't resize again
		else if (!mScaled) {
			
			// Record current unscaled values
			mUnscaledHeight = getHeight();
			mUnscaledWidth = getWidth();
			
			// Calculate scaled values from animation properties
			mScaledWidth = (mScaleWidthType == NO_SCALE || mScaleWidthType == PRESERVE_RATIO ? mUnscaledWidth : mScaleWidthType);
			mScaledHeight = (mScaleHeightType == NO_SCALE || mScaleHeightType == PRESERVE_RATIO ? mUnscaledHeight : mScaleHeightType);
			
			float scaleWidth = (float) mScaledWidth / mUnscaledWidth;
			float scaleHeight = (float) mScaledHeight / mUnscaledHeight;
			
			// Width follows the height factor. For example, a height type of 100 on a 200 high
			// view gives 0.5, so a 200 wide view becomes 100 wide. If both axes are
			// PRESERVE_RATIO, both factors are 1.
			if (mScaleWidthType == PRESERVE_RATIO) {
				scaleWidth = scaleHeight;
				mScaledWidth = (int) (mUnscaledWidth * scaleWidth);
			}
			if (mScaleHeightType == PRESERVE_RATIO) {
				scaleHeight = scaleWidth;
				mScaledHeight = (int) (mUnscaledHeight * scaleHeight);
			}
						
			// Create scaling animation
			AnimationSet scaleAnimation = new AnimationSet(true);
			scaleAnimation.addAnimation(new ScaleAnimation(1.0f, scaleWidth, 1.0f, scaleHeight));
			if (translate) {
				// Scaling pivots on the top-left corner. Shifting by the size difference keeps the
				// bottom-right corner in place: a width of 200 scaled to 100 moves right by 100.
				scaleAnimation.addAnimation(
						new TranslateAnimation(0.0f, mUnscaledWidth - mScaledWidth, 0.0f, mUnscaledHeight - mScaledHeight));
			}
			scaleAnimation.setDuration(mScaleDuration);
			
			// Set listener (calls internal and external listener onAnimation* methods)
			scaleAnimation.setAnimationListener(mScaleListener);
			
			// Start animation
			startAnimation(scaleAnimation);
		}
	}
	
	/**
	 * Resizes the table layout immediately,
	 * also calling animation listeners.
	 */
	public void forceScale() {
		if (!mScaled) {
			// Record current unscaled values and calculate scaled values, as no scale animation may have run yet
			mUnscaledHeight = getHeight();
			mUnscaledWidth = getWidth();
			mScaledWidth = (mScaleWidthType == NO_SCALE || mScaleWidthType == PRESERVE_RATIO ? mUnscaledWidth : mScaleWidthType);
			mScaledHeight = (mScaleHeightType == NO_SCALE || mScaleHeightType == PRESERVE_RATIO ? mUnscaledHeight : mScaleHeightType);
			if (mScaleWidthType == PRESERVE_RATIO) {
				// Same size rules as startScaleAnimation, with no animation run.
				mScaledWidth = (int) (mUnscaledWidth * ((float) mScaledHeight / mUnscaledHeight));
			}
			if (mScaleHeightType == PRESERVE_RATIO) {
				mScaledHeight = (int) (mUnscaledHeight * ((float) mScaledWidth / mUnscaledWidth));
			}
			
			mScaleListener.onAnimationStart(null);
			// The end handler marks the view scaled only when persistence is on. Otherwise this
			// call only runs the hooks.
			mScaleListener.onAnimationEnd(null);
		}
	}
	
	/**
	 * Returns the table layout to its previous size immediately,
	 * also calling animation listeners.
	 */
	public void forceUnscale() {
		// Runs only when scaled, so repeated calls do nothing.
		if (mScaled) {
			mUnscaleListener.onAnimationStart(null);
			mUnscaleListener.onAnimationEnd(null);
		}
	}
	
	/**
	 * Starts the animation to return the table layout back to its previous size.
	 */
	public void startUnscaleAnimation(boolean translate) {
		startUnscaleAnimation(translate, UNKNOWN);
	}
	
	/**
	 * Starts the animation to return the table layout back to its previous size.
	 */
	public void startUnscaleAnimation(boolean translate, int duration) {
		
		// Set duration
		if (duration != UNKNOWN) {
			mScaleDuration = duration;
		}
		
		// Cannot animate scale if scale duration is unknown
		if (mScaleDuration == UNKNOWN) {
			Log.e(getContext().getPackageName(), "Error: Cannot unscale the view as the scale duration is undefined.");
		}
		// Only shrink back if view is scaled
		else if (mScaled) {
			
			// Calculate reverse scaling factors
			float scaleWidth = (float) mScaledWidth / mUnscaledWidth;
			float scaleHeight = (float) mScaledHeight / mUnscaledHeight;
			
			// Create scaling animation
			AnimationSet scaleAnimation = new AnimationSet(true);
			scaleAnimation.addAnimation(new ScaleAnimation(scaleWidth, 1.0f, scaleHeight, 1.0f));
			if (translate) {
				scaleAnimation.addAnimation(
						new TranslateAnimation(mUnscaledWidth - mScaledWidth, 0.0f, mUnscaledHeight - mScaledHeight, 0.0f));
			}
			scaleAnimation.setDuration(mScaleDuration);
			
			// Set listener (calls internal and external listener onAnimation* methods)
			scaleAnimation.setAnimationListener(mUnscaleListener);
			
			// Start animation
			startAnimation(scaleAnimation);
		}
	}
	
	/**
	 * Sets the height and width of the view to a constant
	 * value.
	 */
	public void makeLayoutStatic(boolean linearParent) {
		// Freezes the current pixel size into the layout params. With linearParent true the params
		// must be LinearLayout.LayoutParams, and the weight is cleared so it cannot stretch the
		// fixed size.
		getLayoutParams().height = getHeight();
		getLayoutParams().width = getWidth();
		if (linearParent) {
			((LinearLayout.LayoutParams) getLayoutParams()).weight = 0.0f;
		}
	}
	
	/**
	 * Override this method to perform an action at the start
	 * of the transition on animation.
	 */
	protected void onTransitionOnStart() {
		// Empty so override
	} /* End onTransitionOnStart. */
	
	/**
	 * Override this method to perform an action when the transition
	 * on animation is complete.
	 */
	protected void onTransitionOnEnd() {
		// Empty to override
	} /* End onTransitionOnEnd. */
	
	/**
	 * Override this method to perform an action at the start
	 * of the transition off animation.
	 */
	protected void onTransitionOffStart() {
		// Empty to override
	} /* End onTransitionOffStart. */
	
	/**
	 * Override this method to perform an action when the transition
	 * off animation is complete.
	 */
	protected void onTransitionOffEnd() {
		// Empty to override
	} /* End onTransitionOffEnd. */
	
	/**
	 * Override this method to perform an action at the start
	 * of the scale animation.
	 */
	protected void onScaleStart() {
		// Empty to override
	}
	
	/**
	 * Override this method to perform an action when the
	 * scale animation is complete.
	 */
	protected void onScaleEnd() {
		// Empty to override
	}
	
	/**
	 * Override this method to perform an action at the start
	 * of the unscale animation.
	 */
	protected void onUnscaleStart() {
		// Empty to override
	}
	
	/**
	 * Override this method to perform an action when the
	 * unscale animation is complete.
	 */
	protected void onUnscaleEnd() {
		// Empty to override
	}
	
	private class TransitionOnListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			
			// Call external method
			onTransitionOnEnd();
			
			// Call super listener's method
			if (mSuperTransitionOnListener != null) {
				mSuperTransitionOnListener.onAnimationEnd(animation);
			}
		} /* End onAnimationEnd. */

		@Override
		public void onAnimationRepeat(Animation animation) {
			
			// Call super listener's method
			if (mSuperTransitionOnListener != null) {
				mSuperTransitionOnListener.onAnimationRepeat(animation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
			// Call external method
			onTransitionOnStart();
			
			// Call super listener's method
			if (mSuperTransitionOnListener != null) {
				mSuperTransitionOnListener.onAnimationStart(animation);
			}
		} /* End onAnimationStart. */
	}

	private class TransitionOffListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {

			// Call external method
			onTransitionOffEnd();
			// The vanish state is applied after the subclass hook and before the external
			// listener.
			if (mVanishAfterTransitionOff) {
				setVisibility(mVanishState);
			}

			// Call super listener's method
			if (mSuperTransitionOffListener != null) {
				mSuperTransitionOffListener.onAnimationEnd(animation);
			}

		} /* End onAnimationEnd. */

		@Override
		public void onAnimationRepeat(Animation animation) {
			
			// Call super listener's method
			if (mSuperTransitionOffListener != null) {
				mSuperTransitionOffListener.onAnimationRepeat(animation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {

			// Call external method
			onTransitionOffStart();
			
			// Call super listener's method
			if (mSuperTransitionOffListener != null) {
				mSuperTransitionOffListener.onAnimationStart(animation);
			}
		} /* End onAnimationStart. */
	}
	
	private class ScaleListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			
			// If scale is persistent
			if (mPersistentScale) {
				
				// Set the new dimensions
				if (mScaleHeightType != NO_SCALE) {
					// Only axes with a scale type other than NO_SCALE are fixed to a size. The
					// other axis keeps its layout params.
					getLayoutParams().height = mScaledHeight;
				}
				if (mScaleWidthType != NO_SCALE) {
					getLayoutParams().width = mScaledWidth;
				}
				
				mScaled = true;
				// New layout params only take effect after a layout pass.
				requestLayout();
			}
			
			// Call external method
			onScaleEnd();
			
			// Call super listener's method
			if (mSuperScaleListener != null) {
				mSuperScaleListener.onAnimationEnd(animation);
			}
		} /* End onAnimationEnd. */

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Call super method
			if (mSuperScaleListener != null) {
				mSuperScaleListener.onAnimationRepeat(animation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
			// Call external method
			onScaleStart();
			
			// Call super listener's method
			if (mSuperScaleListener != null) {
				mSuperScaleListener.onAnimationStart(animation);
			}
		} /* End onAnimationStart. */
	}
	
	private class UnscaleListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			
			// Call external method
			onUnscaleEnd();
			
			// Call super listener's method
			if (mSuperUnscaleListener != null) {
				mSuperUnscaleListener.onAnimationEnd(animation);
			}
		} /* End onAnimationEnd. */

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Call super method
			if (mSuperUnscaleListener != null) {
				mSuperUnscaleListener.onAnimationRepeat(animation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
			// Call external method
			onUnscaleStart();
			
			// Call super listener's method
			if (mSuperUnscaleListener != null) {
				mSuperUnscaleListener.onAnimationStart(animation);
			}
			
			// Sizes go back to full at the start rather than at the end. The unscale animation
			// begins at the scaled factor applied to the full size, so from the first frame it
			// looks like the scaled view. scaled() is already false while it runs.
			if (mScaleHeightType != NO_SCALE) {
				getLayoutParams().height = mUnscaledHeight;
			}
			if (mScaleWidthType != NO_SCALE) {
				getLayoutParams().width = mUnscaledWidth;
			}
			
			mScaled = false;
			requestLayout();
		} /* End onAnimationStart. */
	}
}
