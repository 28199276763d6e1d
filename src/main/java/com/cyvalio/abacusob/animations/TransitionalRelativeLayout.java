package com.cyvalio.abacusob.animations;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvalio.abacusob.R;

/**
 * An implementation of {@link RelativeLayout} that has built-in and customisable transition animations.<br/>
 * <br/>
 * The transition animations, vanish behaviour, scale targets, scale duration and vanish state
 * can be set through the <code>TransitionalRelativeLayout</code> styleable attributes.
 */
public class TransitionalRelativeLayout
		extends RelativeLayout
		implements TransitionalView
{
	
	/**
	 * Value representing that an value is still being determined.
	 */
	public static final int UNKNOWN = -101;
	
	/**
	 * Dimension value status for scaleHeight/Width to represent not scaling; cautioned use.
	 */
	public static final int NO_SCALE = -100;
	
	/**
	 * Dimension value status for scaleHeight/Width to preserve ratio (must be used for one only).
	 */
	public static final int PRESERVE_RATIO = -99;
	
	/**
	 * Make the view visible.
	 */
	public static final int VISIBLE = RelativeLayout.VISIBLE;
	
	/**
	 * Make the view invisible.
	 */
	public static final int INVISIBLE = RelativeLayout.INVISIBLE;
	
	/**
	 * Make the view gone.
	 */
	public static final int GONE = RelativeLayout.GONE;
	
	/**
	 * Default vanish state after transition off.
	 */
	public static final int DEFAULT_VANISH_STATE = GONE;
	
	/**
	 * Default for whether to vanish the view after transition off.
	 */
	public static final boolean DEFAULT_VANISH = true;
	
	/**
	 * Default for whether the scale persists.
	 */
	public static final boolean DEFAULT_PERSISTENT_SCALE = true;
	
	/**
	 * Default for whether to translate while scaling.
	 */
	public static final boolean DEFAULT_TRANSLATE_ON_SCALE = false;
	
	/**
	 * Animation on transition on.
	 */
	private Animation mTransitionOnAnimation;
	
	/**
	 * Animation on transition off.
	 */
	private Animation mTransitionOffAnimation;
	
	/**
	 * Whether to vanish the view after transition off.
	 */
	private boolean mVanishAfterTransitionOff;
	
	/**
	 * The desired height after the scaling transition animation.
	 */
	private int mScaleHeightType;
	
	/**
	 * The desired width after the scaling transition animation.
	 */
	private int mScaleWidthType;
	
	/**
	 * Duration of scaling animation.
	 */
	private int mScaleDuration;
	
	/**
	 * Listener for when the transition off animation starts.
	 */
	private AnimationListener mTransitionOffListener;
	
	/**
	 * Listener for when the transition on animation starts.
	 */
	private AnimationListener mTransitionOnListener;
	
	/**
	 * The initial scaling animation listener.
	 */
	private AnimationListener mScaleListener;
	
	/**
	 * The un-scaling animation listener.
	 */
	private AnimationListener mUnscaleListener;
	
	/**
	 * A super animation listener to call when the transition animation finishes
	 */
	private AnimationListener mSuperTransitionOffListener;
	
	/**
	 * A super animation listener to call when the transition animation finishes
	 */
	private AnimationListener mSuperTransitionOnListener;
	
	/**
	 * The super scale animation listener.
	 */
	private AnimationListener mSuperScaleListener;
	
	/**
	 * The super un-scaling animation listener.
	 */
	private AnimationListener mSuperUnscaleListener;
	
	/**
	 * Local flag if the view has been scaled after a transition.
	 */
	private boolean mScaled;
	
	/**
	 * The desired height after the scaling transition animation.
	 */
	private int mScaledHeight;
	
	/**
	 * The desired width after the scaling transition animation.
	 */
	private int mScaledWidth;
	
	/**
	 * The height before the scaling transition animation.
	 */
	private int mUnscaledHeight;
	
	/**
	 * The width before the scaling transition animation.
	 */
	private int mUnscaledWidth;
	
	/**
	 * Flag on whether to have the scale persist or not.
	 */
	private boolean mPersistentScale;
	
	/**
	 * The visibility applied when the view vanishes after transition off.
	 */
	private int mVanishState;
	
	/**
	 * Constructor.
	 * 
	 * @param pContext the context
	 * @param pAtts the attributes set, including custom set
	 */
	public TransitionalRelativeLayout(Context pContext, AttributeSet pAtts)
	{
		super(pContext, pAtts);
		
		int lResourceTemp;
		TypedArray lAtts;
		
		lAtts = pContext.obtainStyledAttributes(pAtts, R.styleable.TransitionalRelativeLayout);
		// A missing attribute leaves the animation null. The transition methods then log an error,
		// and the force methods still run the listener.
		lResourceTemp = lAtts.getResourceId(R.styleable.TransitionalRelativeLayout_transitionOffAnimation, UNKNOWN);
		
		if (lResourceTemp == UNKNOWN)
		{
			mTransitionOffAnimation = null;
		}
		else
		{
			mTransitionOffAnimation = AnimationUtils.loadAnimation(pContext, lResourceTemp);
		}
		
		lResourceTemp = lAtts.getResourceId(R.styleable.TransitionalRelativeLayout_transitionOnAnimation, UNKNOWN);
		
		if (lResourceTemp == UNKNOWN)
		{
			mTransitionOnAnimation = null;
		}
		else
		{
			mTransitionOnAnimation = AnimationUtils.loadAnimation(pContext, lResourceTemp);
		}
		
		mVanishAfterTransitionOff = lAtts.getBoolean(R.styleable.TransitionalRelativeLayout_vanishAfterTransitionOff, DEFAULT_VANISH);
		
		mPersistentScale = lAtts.getBoolean(R.styleable.TransitionalRelativeLayout_persistentScale, DEFAULT_PERSISTENT_SCALE);
		
		mScaleHeightType = lAtts.getInteger(R.styleable.TransitionalRelativeLayout_scaleHeightType, NO_SCALE);
		mScaleWidthType = lAtts.getInteger(R.styleable.TransitionalRelativeLayout_scaleWidthType, NO_SCALE);
		// UNKNOWN marks the duration as unset; startScaleAnimation and startUnscaleAnimation
		// refuse to run until it is set.
		mScaleDuration = lAtts.getInteger(R.styleable.TransitionalRelativeLayout_scaleDuration, UNKNOWN);
		mVanishState = lAtts.getInteger(R.styleable.TransitionalRelativeLayout_vanishState, DEFAULT_VANISH_STATE);
		lAtts.recycle();
		
		mSuperTransitionOffListener = null;
		mSuperTransitionOnListener = null;
		mSuperScaleListener = null;
		mSuperUnscaleListener = null;
		mTransitionOffListener = new TransitionOffListener();
		mTransitionOnListener = new TransitionOnListener();
		mScaleListener = new ScaleListener();
		mUnscaleListener = new UnscaleListener();
		
		if (mTransitionOffAnimation != null)
		{
			// The animation must carry this listener, or the hooks, vanish step and outer
			// listeners would not run when it plays.
			mTransitionOffAnimation.setAnimationListener(mTransitionOffListener);
		}
		
		if (mTransitionOnAnimation != null)
		{
			mTransitionOnAnimation.setAnimationListener(mTransitionOnListener);
		}
		
		mScaled = false;
		mScaledHeight = UNKNOWN;
		mScaledWidth = UNKNOWN;
		// The unscaled size is read from the live view until a scale is recorded.
		mUnscaledHeight = NO_SCALE;
		mUnscaledWidth = NO_SCALE;
		
	}
	
	/**
	 * Constructor.
	 * 
	 * @param pContext the context
	 */
	public TransitionalRelativeLayout(Context pContext)
	{
		super(pContext);
		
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
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#transitionOnAnimation()
	 */
	@Override
	public final Animation transitionOnAnimation()
	{
		return mTransitionOnAnimation;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#transitionOffAnimation()
	 */
	@Override
	public final Animation transitionOffAnimation()
	{
		return mTransitionOffAnimation;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#vanishAfterTransitionOff()
	 */
	@Override
	public final boolean vanishAfterTransitionOff()
	{
		
		return mVanishAfterTransitionOff;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#scaledHeight()
	 */
	@Override
	public final int scaledHeight()
	{
		// Once scaled this is the live height. Before that it is the target computed at the last
		// scale start, or UNKNOWN if no scale has started.
		return mScaled ? getHeight() : mScaledHeight;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#scaleHeightType()
	 */
	@Override
	public final int scaleHeightType()
	{
		return mScaleHeightType;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#scaledWidth()
	 */
	@Override
	public final int scaledWidth()
	{
		return mScaled ? getWidth() : mScaledWidth;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#scaleWidthType()
	 */
	@Override
	public final int scaleWidthType()
	{
		return mScaleWidthType;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#scaleDuration()
	 */
	@Override
	public final int scaleDuration()
	{
		return mScaleDuration;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#unscaledHeight()
	 */
	@Override
	public final int unscaledHeight()
	{
		// While scaled, this is the height recorded before scaling; otherwise it is the live
		// height.
		return mScaled ? mUnscaledHeight : getHeight();
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#unscaledWidth()
	 */
	@Override
	public final int unscaledWidth()
	{
		return mScaled ? mUnscaledWidth : getWidth();
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#scaled()
	 */
	@Override
	public final boolean scaled()
	{
		return mScaled;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#persistentScale()
	 */
	@Override
	public final boolean persistentScale()
	{
		return mPersistentScale;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#vanishState()
	 */
	@Override
	public final int vanishState()
	{
		return mVanishState;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#transitionOnAnimation(android.view.animation.Animation)
	 */
	@Override
	public void transitionOnAnimation(Animation pAnimation)

	{
		mTransitionOnAnimation = pAnimation;
		// The outer listener is attached to the new animation. A null argument throws
		// NullPointerException here.
		mTransitionOnAnimation.setAnimationListener(mTransitionOnListener);
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#transitionOffAnimation(android.view.animation.Animation)
	 */
	@Override
	public void transitionOffAnimation(Animation pAnimation)
	{
		mTransitionOffAnimation = pAnimation;
		// The outer listener is attached to the new animation. A null argument throws
		// NullPointerException here.
		mTransitionOffAnimation.setAnimationListener(mTransitionOffListener);
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#vanishAfterTransitionOff(boolean)
	 */
	@Override
	public void vanishAfterTransitionOff(boolean pVanish)
	{
		mVanishAfterTransitionOff = pVanish;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#scaleHeightType(int)
	 */
	@Override
	public void scaleHeightType(int pHeight)
	{
		mScaleHeightType = pHeight;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#scaleWidthType(int)
	 */
	@Override
	public void scaleWidthType(int pWidth)
	{
		mScaleWidthType = pWidth;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#scaleDuration(int)
	 */
	@Override
	public void scaleDuration(int pDuration)
	{
		mScaleDuration = pDuration;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#transitionOffListener(android.view.animation.Animation.AnimationListener)
	 */
	@Override
	public void transitionOffListener(AnimationListener pListener)
	{
		mSuperTransitionOffListener = pListener;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#transitionOnListener(android.view.animation.Animation.AnimationListener)
	 */
	@Override
	public void transitionOnListener(AnimationListener pListener)
	{
		mSuperTransitionOnListener = pListener;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#scaleListener(android.view.animation.Animation.AnimationListener)
	 */
	@Override
	public void scaleListener(AnimationListener pListener)
	{
		mSuperScaleListener = pListener;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#unscaleListener(android.view.animation.Animation.AnimationListener)
	 */
	@Override
	public void unscaleListener(AnimationListener pListener)
	{
		mSuperUnscaleListener = pListener;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#persistentScale(boolean)
	 */
	@Override
	public void persistentScale(boolean pPersistent)
	{
		// A scale that is no longer to persist is undone,
		// restoring the unscaled values prior to the change.
		if (mScaled && !pPersistent)
		{
			forceUnscale();
		}
		
		mPersistentScale = pPersistent;
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#vanishState(int)
	 */
	@Override
	public final void vanishState(int pVisibility)
	{
		if (pVisibility != vanishState())
		{
			// Ensure visibility is updated immediately
			// as long as it is currently not 'visible'.
			if (getVisibility() != VISIBLE)
			{
				// Only a hidden view switches at once, for example from INVISIBLE to GONE. A
				// visible view stays visible and takes the new state at the end of the next
				// transition off.
				setVisibility(pVisibility);
			}
			
			mVanishState = pVisibility;
		}
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#startTransitionOff()
	 */
	@Override
	public void startTransitionOff()
	{
		// UNKNOWN keeps the animation's current duration.
		this.startTransitionOff(UNKNOWN);
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#startTransitionOff(int)
	 */
	@Override
	public void startTransitionOff(int pDuration)
	{
		// setDuration changes the stored animation itself, so the new duration also applies to
		// later calls without a duration.
		if (pDuration != UNKNOWN && mTransitionOffAnimation != null)
		{
			mTransitionOffAnimation.setDuration(pDuration);
		}

		if (mTransitionOffAnimation == null)
		{
			Log.e(getContext().getPackageName(),
					"Error: Cannot transition off as animation " + "is undefined.");
		}
		else
		{
			startAnimation(mTransitionOffAnimation);
		}
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#forceTransitionOff()
	 */
	@Override
	public void forceTransitionOff()
	{
		// Runs the same hooks, vanish step and outer listener as a finished animation, but passes
		// null as the animation. It works even when no transition-off animation is set.
		mTransitionOffListener.onAnimationStart(null);
		mTransitionOffListener.onAnimationEnd(null);
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#startTransitionOn()
	 */
	@Override
	public void startTransitionOn()
	{
		this.startTransitionOn(UNKNOWN);
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#startTransitionOn(int)
	 */
	@Override
	public void startTransitionOn(int pDuration)
	{
		if (pDuration != UNKNOWN && mTransitionOnAnimation != null)
		{
			mTransitionOnAnimation.setDuration(pDuration);
		}
		
		if (mTransitionOnAnimation == null)
		{
			Log.e(getContext().getPackageName(),
					"Error: Cannot transition on as animation " + "is undefined.");
		}
		else
		{
			// The view is made visible before starting, because an animation on a hidden view
			// would not be seen.
			setVisibility(VISIBLE);
			startAnimation(mTransitionOnAnimation);
		}
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#forceTransitionOn()
	 */
	@Override
	public void forceTransitionOn()
	{
		// Unlike startTransitionOn, this makes the view visible even when no transition-on
		// animation is set.
		setVisibility(VISIBLE);
		mTransitionOnListener.onAnimationStart(null);
		mTransitionOnListener.onAnimationEnd(null);
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#startScaleAnimation(boolean)
	 */
	@Override
	public void startScaleAnimation(boolean pTranslate)
	{
		this.startScaleAnimation(pTranslate, UNKNOWN);
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#startScaleAnimation(boolean, int)
	 */
	@Override
	public void startScaleAnimation(boolean pTranslate, int pDuration)
	{
		if (pDuration != UNKNOWN)
		{
			// The duration argument is stored and becomes the default for later scale and unscale
			// calls.
			mScaleDuration = pDuration;
		}

		// The duration comes from the attribute, scaleDuration(int) or an argument. Until one of
		// these gives it, scaling only logs an error.
		if (mScaleDuration == UNKNOWN)
		{
			Log.e(getContext().getPackageName(),
					"Error: Cannot scale the view as the " + "scale duration is undefined");
		}
		else if (!mScaled)
		{
			// Record the current dimensions before scaling.
			mUnscaledHeight = getHeight();
			mUnscaledWidth = getWidth();
			// NO_SCALE and PRESERVE_RATIO both start at the unscaled size; PRESERVE_RATIO is
			// resolved below from the other axis. For example, 200x100 with width type 300 and
			// height PRESERVE_RATIO gives lXScale 1.5, then lYScale 1.5 and a scaled height of
			// 150.
			mScaledWidth =
					(mScaleWidthType == NO_SCALE || mScaleWidthType == PRESERVE_RATIO ? mUnscaledWidth : mScaleWidthType);
			mScaledHeight =
					(mScaleHeightType == NO_SCALE || mScaleHeightType == PRESERVE_RATIO ? mUnscaledHeight : mScaleHeightType);
			
			// Before layout, getWidth() and getHeight() are 0. Float division then gives Infinity
			// or NaN instead of throwing.
			float lXScale = (float) mScaledWidth / mUnscaledWidth;
			float lYScale = (float) mScaledHeight / mUnscaledHeight;
			
			// An axis set to PRESERVE_RATIO takes the scale factor
			// of the other axis.
			if (mScaleWidthType == PRESERVE_RATIO)
			{
				// Width is resolved before height. If both axes are PRESERVE_RATIO, each factor is
				// still 1.0 from its own unscaled size, and the result is no scaling.
				lXScale = lYScale;
				mScaledWidth = (int) (mUnscaledWidth * lXScale);
			}
			
			if (mScaleHeightType == PRESERVE_RATIO)
			{
				lYScale = lXScale;
				mScaledHeight = (int) (mUnscaledHeight * lYScale);
			}
			
			AnimationSet lScaleAnims = new AnimationSet(true);
			// With this four-argument form the pivot is the top-left corner, so a shrink pulls the
			// view towards its top-left.
			lScaleAnims.addAnimation(new ScaleAnimation(1.0f, lXScale, 1.0f, lYScale));
			
			if (pTranslate)
			{
				// Shifting by the size difference keeps the right and bottom edges in place. For
				// example, width 200 scaled to 150 moves 50 to the right, so the right edge ends
				// at 50 + 150 = 200.
				lScaleAnims.addAnimation(new TranslateAnimation(0.0f, mUnscaledWidth - mScaledWidth, 0.0f,
						mUnscaledHeight - mScaledHeight));
			}
			
			lScaleAnims.setDuration(mScaleDuration);
			// The set has no fill-after, so when it ends the drawing returns to the layout size.
			// ScaleListener makes the size stick only when mPersistentScale is set; otherwise
			// mScaled stays false and the view keeps its original size.
			lScaleAnims.setAnimationListener(mScaleListener);
			startAnimation(lScaleAnims);
		}
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#forceScale()
	 */
	@Override
	public void forceScale()
	{
		if (!mScaled)
		{
			// The dimensions startScaleAnimation records, as no scale animation may have run yet.
			mUnscaledHeight = getHeight();
			mUnscaledWidth = getWidth();
			mScaledWidth =
					(mScaleWidthType == NO_SCALE || mScaleWidthType == PRESERVE_RATIO ? mUnscaledWidth : mScaleWidthType);
			mScaledHeight =
					(mScaleHeightType == NO_SCALE || mScaleHeightType == PRESERVE_RATIO ? mUnscaledHeight : mScaleHeightType);
			
			if (mScaleWidthType == PRESERVE_RATIO)
			{
				// Same arithmetic as startScaleAnimation, without an animation. It needs no scale
				// duration.
				mScaledWidth = (int) (mUnscaledWidth * ((float) mScaledHeight / mUnscaledHeight));
			}
			
			if (mScaleHeightType == PRESERVE_RATIO)
			{
				mScaledHeight = (int) (mUnscaledHeight * ((float) mScaledWidth / mUnscaledWidth));
			}
			
			// The listener receives a null animation, so listeners set through scaleListener must
			// accept null. If the scale is not persistent, only the hooks run.
			mScaleListener.onAnimationStart(null);
			mScaleListener.onAnimationEnd(null);
		}
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#forceUnscale()
	 */
	@Override
	public void forceUnscale()
	{
		// Does nothing when the view is not scaled, so repeated calls are harmless.
		if (mScaled)
		{
			mUnscaleListener.onAnimationStart(null);
			mUnscaleListener.onAnimationEnd(null);
		}
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#startUnscaleAnimation(boolean)
	 */
	@Override
	public void startUnscaleAnimation(boolean pTranslate)
	{
		this.startUnscaleAnimation(pTranslate, UNKNOWN);
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#startUnscaleAnimation(boolean, int)
	 */
	@Override
	public void startUnscaleAnimation(boolean pTranslate, int pDuration)
	{
		if (pDuration != UNKNOWN)
		{
			mScaleDuration = pDuration;
		}
		
		if (mScaleDuration == UNKNOWN)
		{
			Log.e(getContext().getPackageName(),
					"Error: Cannot unscale the view as " + "the scale duration is undefined.");
		}
		else if (mScaled)
		{
			// The factors are rebuilt from the sizes stored when the scale began, so they are the
			// reverse of the scale that was applied.
			float lXScale = (float) mScaledWidth / mUnscaledWidth;
			float lYScale = (float) mScaledHeight / mUnscaledHeight;
			
			AnimationSet lScaleAnims = new AnimationSet(true);
			lScaleAnims.addAnimation(new ScaleAnimation(lXScale, 1.0f, lYScale, 1.0f));
			
			if (pTranslate)
			{
				lScaleAnims.addAnimation(new TranslateAnimation(mUnscaledWidth - mScaledWidth, 0.0f,
						mUnscaledHeight - mScaledHeight, 0.0f));
			}
			
			lScaleAnims.setDuration(mScaleDuration);
			lScaleAnims.setAnimationListener(mUnscaleListener);
			startAnimation(lScaleAnims);
		}
	}
	
	/*
	 * @see com.cyvalio.abacusob.animations.TransitionalView#makeLayoutStatic(boolean)
	 */
	@Override
	public void makeLayoutStatic(boolean pAlsoFromLinearLayout)
	
	{
		// Pins the current size so later layout passes keep it.
		getLayoutParams().height = getHeight();
		getLayoutParams().width = getWidth();
		
		if (pAlsoFromLinearLayout)
		{
			((LinearLayout.LayoutParams) getLayoutParams()).weight = 0;
		}
	}
	
	/**
	 * Executed when the transition on animation starts.<br/>
	 * <br/>
	 * Default action is to do nothing.
	 */
	protected void onTransitionOnStart()
	{
		
	}
	
	/**
	 * Executed when the transition on animation ends.<br/>
	 * <br/>
	 * Default action is to do nothing.
	 */
	protected void onTransitionOnEnd()
	{
		
	}
	
	/**
	 * Executed when the transition off animation starts.<br/>
	 * <br/>
	 * Default action is to do nothing.
	 */
	protected void onTransitionOffStart()
	{
		
	}
	
	/**
	 * Executed when the transition off animation ends.<br/>
	 * <br/>
	 * Default action is to do nothing.
	 */
	protected void onTransitionOffEnd()
	{
		
	}
	
	/**
	 * Executed when the scale animation starts.<br/>
	 * <br/>
	 * Default action is to do nothing.
	 */
	protected void onScaleStart()
	{
		
	}
	
	/**
	 * Executed when the scale animation ends.<br/>
	 * <br/>
	 * Default action is to do nothing.
	 */
	protected void onScaleEnd()
	{
		
	}
	
	/**
	 * Executed when the unscale animation starts.<br/>
	 * <br/>
	 * Default action is to do nothing.
	 */
	protected void onUnscaleStart()
	{
		
	}
	
	/**
	 * Executed when the unscale animation ends.<br/>
	 * <br/>
	 * Default action is to do nothing.
	 */
	protected void onUnscaleEnd()
	{
		
	}
	
	/**
	 * Listener for when the transition off animation starts and ends.
	 */
	private class TransitionOffListener
			implements
				AnimationListener
	{
		/*
		 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
		 */
		@Override
		public void onAnimationEnd(Animation pAnimation)
		{
			// Order: subclass hook, then the vanish visibility, then the outer listener, so the
			// outer listener sees the view already vanished.
			onTransitionOffEnd();
			
			if (mVanishAfterTransitionOff)
			{
				setVisibility(mVanishState);
			}
			
			if (mSuperTransitionOffListener != null)
			{
				mSuperTransitionOffListener.onAnimationEnd(pAnimation);
			}
		}
		
		/*
		 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
		 */
		@Override
		public void onAnimationRepeat(Animation pAnimation)
		{
			if (mSuperTransitionOffListener != null)
			{
				mSuperTransitionOffListener.onAnimationRepeat(pAnimation);
			}
		}
		
		/*
		 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
		 */
		@Override
		public void onAnimationStart(Animation pAnimation)
		{
			onTransitionOffStart();
			
			if (mSuperTransitionOffListener != null)
			{
				mSuperTransitionOffListener.onAnimationStart(pAnimation);
			}
		}
	}
	
	/**
	 * Listener for when the transition on animation starts and ends.
	 */
	private class TransitionOnListener
			implements
				AnimationListener
	{
		/*
		 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
		 */
		@Override
		public void onAnimationEnd(Animation pAnimation)
		{
			onTransitionOnEnd();
			
			if (mSuperTransitionOnListener != null)
			{
				mSuperTransitionOnListener.onAnimationEnd(pAnimation);
			}
		}
		
		/*
		 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
		 */
		@Override
		public void onAnimationRepeat(Animation pAnimation)
		{
			if (mSuperTransitionOnListener != null)
			{
				mSuperTransitionOnListener.onAnimationRepeat(pAnimation);
			}
		}
		
		/*
		 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
		 */
		@Override
		public void onAnimationStart(Animation pAnimation)
		{
			onTransitionOnStart();
			
			if (mSuperTransitionOnListener != null)
			{
				mSuperTransitionOnListener.onAnimationStart(pAnimation);
			}
		}
	}
	
	/**
	 * Listener for when the scaling animation starts and ends.
	 */
	private class ScaleListener
			implements
				AnimationListener
	{
		/*
		 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
		 */
		@Override
		public void onAnimationEnd(Animation pAnimation)
		{
			if (mPersistentScale)
			{
				// A NO_SCALE axis keeps its existing layout parameter, for example match_parent. A
				// PRESERVE_RATIO axis is written as a fixed pixel size.
				if (mScaleHeightType != NO_SCALE)
				{
					getLayoutParams().height = mScaledHeight;
				}

				if (mScaleWidthType != NO_SCALE)
				{
					getLayoutParams().width = mScaledWidth;
				}
				
				// mScaled is set only here. A non-persistent scale never marks the view scaled, so
				// a later unscale or forceUnscale does nothing.
				mScaled = true;
				requestLayout();
			}
			
			onScaleEnd();
			
			if (mSuperScaleListener != null)
			{
				mSuperScaleListener.onAnimationEnd(pAnimation);
			}
		}
		
		/*
		 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
		 */
		@Override
		public void onAnimationRepeat(Animation pAnimation)
		{
			if (mSuperScaleListener != null)
			{
				mSuperScaleListener.onAnimationRepeat(pAnimation);
			}
		}
		
		/*
		 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
		 */
		@Override
		public void onAnimationStart(Animation pAnimation)
		{
			onScaleStart();
			
			if (mSuperScaleListener != null)
			{
				mSuperScaleListener.onAnimationStart(pAnimation);
			}
		}
	}
	
	/**
	 * Listener for when the unscaling animation starts and ends.
	 */
	private class UnscaleListener
			implements
				AnimationListener
	{
		/*
		 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
		 */
		@Override
		public void onAnimationEnd(Animation pAnimation)
		{
			// Layout was already restored at the start, so the end only runs the hooks.
			onUnscaleEnd();
			
			if (mSuperUnscaleListener != null)
			{
				mSuperUnscaleListener.onAnimationEnd(pAnimation);
			}
		}
		
		/*
		 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
		 */
		@Override
		public void onAnimationRepeat(Animation pAnimation)
		{
			if (mSuperUnscaleListener != null)
			{
				mSuperUnscaleListener.onAnimationRepeat(pAnimation);
			}
		}
		
		/*
		 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
		 */
		@Override
		public void onAnimationStart(Animation pAnimation)
		{
			onUnscaleStart();
			
			if (mSuperUnscaleListener != null)
			{
				mSuperUnscaleListener.onAnimationStart(pAnimation);
			}
			
			// Layout is restored to the unscaled size when the unscale starts, not when it ends.
			// The animation then runs from the scaled factors back to 1.0 on the full-size layout,
			// so the first frame looks like the scaled view.
			if (mScaleHeightType != NO_SCALE)
			{
				getLayoutParams().height = mUnscaledHeight;
			}

			if (mScaleWidthType != NO_SCALE)
			{
				getLayoutParams().width = mUnscaledWidth;
			}
			
			// mScaled is cleared at the start of the unscale, so while it runs scaled() is false
			// and unscaledHeight()/unscaledWidth() report the live size.
			mScaled = false;
			requestLayout();
		}
	}
	
}
