/*
 * Plays enter and exit animations on a FrameLayout and animates it to a target size, then commits
 * that size to its layout params. Each start method picks or builds an Animation whose listener is
 * one of four internal listeners. Each internal listener runs a protected subclass hook, changes
 * shared state (visibility, layout params, mScaled), then forwards the callback to an optional
 * external listener. The force methods call those same listeners directly with a null Animation,
 * so the same state changes happen without any animation. mScaled gates the size changes: a scale
 * starts only from the unscaled state, and an unscale only from the scaled state.
 */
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyvalio.abacusob.R;

/**
 * Scale state is kept as two size pairs: the unscaled pair, taken from the laid-out size when a
 * scale starts, and the scaled pair, derived from the width and height types. mScaled tells which
 * pair the layout params currently hold.
 */
public class TransitionalFrameLayout extends FrameLayout implements TransitionalView {
    /**
     * Visibility values, matching those of View.
     */
    public static final int GONE = View.GONE;
    public static final int INVISIBLE = View.INVISIBLE;
    public static final int VISIBLE = View.VISIBLE;

    /**
     * Default state to transition the view too once it has been transitioned off and cleared from the display.
     */
    public final static int DEFAULT_VANISH_STATE = GONE;

    /**
     * Default value of vanish attribute. True by default.
     */
    public final static boolean DEFAULT_VANISH = true;

    /**
     * Default value for whether the view should be translated during scaling. False by default.
     */
    public final static boolean DEFAULT_TRANSLATE_ON_SCALE = false;

    /**
     * Default value for whether the view should remain in it's scaled state. True by default.
     */
    public final static boolean DEFAULT_PERSISTENT_SCALE = true;

    /**
     * Identifier value used to tell the view that the value is unknown or not defined.
     */
    public static final int UNKNOWN = -101;

    /**
     * Identifier value used to tell the view to keep the ratio of the view.
     */
    public static final int PRESERVE_RATIO = -99;

    /**
     * Identifier type used to let the user define how a scale width or height is calculated.
     */
    public static final int NO_SCALE = -100;

    /**
     * The visibility the view is set to once it has vanished.
     */
    private int mVanishState;

    /**
     * Animations for making the view transition off and transition on.
     */
    private Animation mTransitionOffAnimation;
    /**
     * Both stay null until set from XML or through a setter; the start methods log an error and
     * return while theirs is null.
     */
    private Animation mTransitionOnAnimation;

    /**
     * Whether the view should vanish after it has transitioned off.
     */
    private boolean mVanishAfterTransitionOff;

    /**
     * The animation listeners for transitioning on and off. They are used as internal hooks for determining
     * when the transitions have completed and starting the listeners and the main listeners defined in
     * child classes
     */
    private Animation.AnimationListener mTransitionOnListener;
    private Animation.AnimationListener mTransitionOffListener;
    /**
     * These are the external listeners, null until set. They receive each callback after the
     * internal listener and the subclass hook have run.
     */
    private Animation.AnimationListener mSuperTransitionOnListener;
    private Animation.AnimationListener mSuperTransitionOffListener;

    /**
     * The internal ones are attached to every AnimationSet that a scale or unscale builds; the
     * mSuper pair is external and optional.
     */
    private Animation.AnimationListener mScaleListener;
    private Animation.AnimationListener mUnscaleListener;
    private Animation.AnimationListener mSuperScaleListener;
    private Animation.AnimationListener mSuperUnscaleListener;

    /**
     * Target sizes in pixels, recomputed at each scale start; UNKNOWN until the first scale.
     */
    private int mScaledHeight;
    private int mScaledWidth;
    /**
     * Sizes read from getHeight and getWidth when a scale starts, and written back to the layout
     * params on unscale; NO_SCALE until then.
     */
    private int mUnscaledHeight;
    private int mUnscaledWidth;
    /**
     * NO_SCALE leaves that dimension unchanged, PRESERVE_RATIO copies the other dimension's
     * factor, and any other value is the target size in pixels.
     */
    private int mScaleHeightType;
    private int mScaleWidthType;
    /**
     * Milliseconds passed to setDuration; while it is UNKNOWN, both scaling directions log an
     * error and do nothing.
     */
    private int mScaleDuration;
    /**
     * True only while the layout params hold the scaled sizes; ScaleListener sets it only when the
     * scale is persistent, and UnscaleListener clears it.
     */
    private boolean mScaled;
    /**
     * When false, a scale animation ends without writing layout params, so the view keeps its
     * laid-out size and mScaled stays false.
     */
    private boolean mPersistentScale;

    public TransitionalFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TransitionalFrameLayout);
        // getResourceId returns UNKNOWN when the attribute is absent, which leaves the animation
        // null.
        int animationId = typedArray.getResourceId(R.styleable.TransitionalFrameLayout_transitionOffAnimation, UNKNOWN);

        if (animationId == UNKNOWN) {
            mTransitionOffAnimation = null;
        } else {
            mTransitionOffAnimation = AnimationUtils.loadAnimation(context, animationId);
        }

        animationId = typedArray.getResourceId(R.styleable.TransitionalFrameLayout_transitionOnAnimation, UNKNOWN);

        if (animationId == UNKNOWN) {
            mTransitionOnAnimation = null;
        } else {
            mTransitionOnAnimation = AnimationUtils.loadAnimation(context, animationId);
        }

        mVanishAfterTransitionOff = typedArray.getBoolean(R.styleable.TransitionalFrameLayout_vanishAfterTransitionOff, DEFAULT_VANISH);
        mPersistentScale = typedArray.getBoolean(R.styleable.TransitionalFrameLayout_persistentScale, DEFAULT_PERSISTENT_SCALE);
        // An absent type defaults to NO_SCALE, so scaling never changes that dimension.
        mScaleHeightType = typedArray.getInteger(R.styleable.TransitionalFrameLayout_scaleHeightType, NO_SCALE);
        mScaleWidthType = typedArray.getInteger(R.styleable.TransitionalFrameLayout_scaleWidthType, NO_SCALE);
        mScaleDuration = typedArray.getInteger(R.styleable.TransitionalFrameLayout_scaleDuration, UNKNOWN);
        mVanishState = typedArray.getInteger(R.styleable.TransitionalFrameLayout_vanishState, DEFAULT_VANISH_STATE);
        // Recycling hands the array back to the framework, so every attribute read has to come
        // before it.
        typedArray.recycle();

        mSuperTransitionOffListener = null;
        mSuperTransitionOnListener = null;
        mSuperScaleListener = null;
        mSuperUnscaleListener = null;

        mTransitionOffListener = new TransitionOffListener();
        mTransitionOnListener = new TransitionOnListener();
        mScaleListener = new ScaleListener();
        mUnscaleListener = new UnscaleListener();
        // Only XML-loaded animations get their listener here; the setters attach it for later
        // ones. Without it, finishing a transition would neither vanish the view nor reach the
        // hooks.
        if (mTransitionOffAnimation != null)
            mTransitionOffAnimation.setAnimationListener(mTransitionOffListener);
        if (mTransitionOnAnimation != null)
            mTransitionOnAnimation.setAnimationListener(mTransitionOnListener);

        mScaled = false;

        mScaledHeight = UNKNOWN;
        mScaledWidth = UNKNOWN;
        mUnscaledHeight = NO_SCALE;
        mUnscaledWidth = NO_SCALE;
    }

    /**
     * With this constructor there are no animations and no scale duration, so transitions and
     * scaling log errors until the setters supply them.
     */
    public TransitionalFrameLayout(Context context) {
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
        // Before scaling this gives the stored target: UNKNOWN before any scale, or the last
        // target after an unscale. While scaled it gives the live height, which matches the target
        // once layout has run.
        return (!mScaled) ? mScaledHeight : getHeight();
    }

    @Override
    public final int scaleHeightType() {
        return mScaleHeightType;
    }

    @Override
    public final int scaledWidth() {
        return (!mScaled) ? mScaledWidth : getWidth();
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
        // The mirror of scaledHeight: the live height while unscaled, and the height saved when
        // the scale started while scaled.
        return (mScaled) ? mUnscaledHeight : getHeight();
    }

    @Override
    public final int unscaledWidth() {
        return (mScaled) ? mUnscaledWidth : getWidth();
    }

    @Override
    public final boolean scaled() {
        return mScaled;
    }


    @Override
    public void transitionOnAnimation(Animation pAnimation) {
        mTransitionOnAnimation = pAnimation;
        // setAnimationListener replaces any listener already on pAnimation. The animation must not
        // be null, because it is dereferenced here.
        pAnimation.setAnimationListener(mTransitionOnListener);
    }

    @Override
    public void transitionOffAnimation(Animation pAnimation) {
        mTransitionOffAnimation = pAnimation;
        pAnimation.setAnimationListener(mTransitionOffListener);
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
        // Every call site checks for null, so passing null removes the external listener.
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
        // The unscale runs while mPersistentScale still holds the old value. forceUnscale restores
        // the unscaled layout sizes at once.
        if (mScaled && !pPersistent)
            forceUnscale();

        mPersistentScale = pPersistent;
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
    public final void vanishState(int visibility) {
        // If the view is already hidden, the new state is applied immediately, so a vanished view
        // can switch between GONE and INVISIBLE. A visible view keeps its visibility until the
        // next vanish.
        if (visibility != vanishState()) {
            if (getVisibility() != VISIBLE)
                setVisibility(visibility);
            mVanishState = visibility;
        }
    }

    @Override
    public void startTransitionOff() {
        startTransitionOff(UNKNOWN);
    }

    @Override
    public void startTransitionOff(int duration) {
        // setDuration changes the animation object itself, so the new duration stays for later
        // calls that pass UNKNOWN.
        if (duration != UNKNOWN && mTransitionOffAnimation != null)
            mTransitionOffAnimation.setDuration(duration);

        if (mTransitionOffAnimation == null) {
            Log.e(getContext().getPackageName(), "Error: Cannot transition off as animation is undefined.");
            return;
        }

        startAnimation(mTransitionOffAnimation);
    }


    @Override
    public void forceTransitionOff() {
        // Runs the off sequence synchronously: hook, optional vanish, then the external listener.
        // External listeners must therefore accept a null Animation.
        mTransitionOffListener.onAnimationStart(null);
        mTransitionOffListener.onAnimationEnd(null);
    }

    @Override
    public void startTransitionOn() {
        startTransitionOn(UNKNOWN);
    }

    @Override
    public void startTransitionOn(int duration) {
        if (duration != UNKNOWN && mTransitionOnAnimation != null)
            mTransitionOnAnimation.setDuration(duration);
        if (mTransitionOnAnimation == null) {
            Log.e(getContext().getPackageName(), "Error: Cannot transition on as animation is undefined.");
            return;
        }

        // The view becomes visible before the animation starts; a vanished GONE or INVISIBLE view
        // would otherwise not draw it.
        setVisibility(VISIBLE);
        startAnimation(mTransitionOnAnimation);

    }

    @Override
    public void forceTransitionOn() {
        // Visibility is set before the listener runs, so the hooks and the external listener
        // already see a visible view.
        setVisibility(VISIBLE);
        mTransitionOnListener.onAnimationStart(null);
        mTransitionOnListener.onAnimationEnd(null);
    }


    /**
     * Order on each callback: the subclass hook first, then the external listener. Repeat
     * callbacks have no hook.
     */
    private class TransitionOnListener implements AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            onTransitionOnEnd();

            if (mSuperTransitionOnListener != null)
                mSuperTransitionOnListener.onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            if (mSuperTransitionOnListener != null)
                mSuperTransitionOnListener.onAnimationRepeat(animation);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            onTransitionOnStart();

            if (mSuperTransitionOnListener != null)
                mSuperTransitionOnListener.onAnimationStart(animation);
        }
    }

    private class TransitionOffListener implements AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            onTransitionOffEnd();
            // Vanishing comes after the hook but before the external listener, so that listener
            // sees the final visibility.
            if (mVanishAfterTransitionOff)
                setVisibility(mVanishState);

            if (mSuperTransitionOffListener != null)
                mSuperTransitionOffListener.onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            if (mSuperTransitionOffListener != null)
                mSuperTransitionOffListener.onAnimationRepeat(animation);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            onTransitionOffStart();

            if (mSuperTransitionOffListener != null)
                mSuperTransitionOffListener.onAnimationStart(animation);
        }
    }

    private class ScaleListener implements AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // The AnimationSet only transforms drawing, so without this commit the view would show
            // its laid-out size again once the animation ends.
            if (mPersistentScale) {
                // A dimension with type NO_SCALE keeps whatever its layout param already holds.
                if (mScaleHeightType != NO_SCALE)
                    getLayoutParams().height = mScaledHeight;
                if (mScaleWidthType != NO_SCALE)
                    getLayoutParams().width = mScaledWidth;
                mScaled = true;
                // New layout params take effect only after a layout pass.
                requestLayout();
            }

            onScaleEnd();
            if (mSuperScaleListener != null)
                mSuperScaleListener.onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            if (mSuperScaleListener != null)
                mSuperScaleListener.onAnimationRepeat(animation);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            onScaleStart();

            if (mSuperScaleListener != null)
                mSuperScaleListener.onAnimationStart(animation);
        }

    }

    private class UnscaleListener implements AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            onUnscaleEnd();
            if (mSuperUnscaleListener != null)
                mSuperUnscaleListener.onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            if (mSuperUnscaleListener != null)
                mSuperUnscaleListener.onAnimationRepeat(animation);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            onUnscaleStart();

            if (mSuperUnscaleListener != null)
                mSuperUnscaleListener.onAnimationStart(animation);

            // The unscaled sizes are restored at the start. The reverse ScaleAnimation then runs
            // over the full size and begins visually at the scaled size. For example, a width
            // scaled from 400 to 200 goes back to 400 in layout while the animation starts at
            // factor 0.5, so 200 is drawn.
            if (mScaleHeightType != NO_SCALE)
                getLayoutParams().height = mUnscaledHeight;
            if (mScaleWidthType != NO_SCALE)
                getLayoutParams().width = mUnscaledWidth;
            // Cleared at the start, so scaledWidth and scaledHeight return the stored targets
            // while the animation runs.
            mScaled = false;
            requestLayout();
        }

    }

    @Override
    public void startScaleAnimation(boolean translate) {
        startScaleAnimation(translate, UNKNOWN);
    }

    @Override
    public void startScaleAnimation(boolean translate, int duration) {
        AnimationSet animSet;
        float widthScale;
        float heightScale;

        // A duration other than UNKNOWN is stored and replaces the earlier one for later calls.
        if (duration != UNKNOWN)
            mScaleDuration = duration;

        if (mScaleDuration == UNKNOWN) {
            Log.e(getContext().getPackageName(), "Error: Cannot scale the view as the scale duration is undefined");
            return;
        }

        // Calls made while already scaled are ignored; an unscale has to come first.
        if (!mScaled) {
            mUnscaledHeight = getHeight();
            mUnscaledWidth = getWidth();
            // NO_SCALE and PRESERVE_RATIO both start from the unscaled size; PRESERVE_RATIO is
            // replaced below.
            mScaledWidth = (mScaleWidthType != NO_SCALE && mScaleWidthType != PRESERVE_RATIO) ? mScaleWidthType : mUnscaledWidth;
            mScaledHeight = (mScaleHeightType != NO_SCALE && mScaleHeightType != PRESERVE_RATIO) ? mScaleHeightType : mUnscaledHeight;

            widthScale = ((float) mScaledWidth) / ((float) mUnscaledWidth);
            heightScale = ((float) mScaledHeight) / ((float) mUnscaledHeight);

            // Example: unscaled 400x300, height type 150, width type PRESERVE_RATIO. Width starts
            // at 400 with factor 1 and height at 150 with factor 0.5. The width then takes 0.5,
            // giving 200.
            if (mScaleWidthType == PRESERVE_RATIO) {
                widthScale = heightScale;
                mScaledWidth = (int) (widthScale * ((float) mUnscaledWidth));
            }
            if (mScaleHeightType == PRESERVE_RATIO) {
                heightScale = widthScale;
                mScaledHeight = (int) (heightScale * ((float) mUnscaledHeight));
            }

            // The true argument makes the children share the set's interpolator. The
            // ScaleAnimation pivots on the top-left corner.
            animSet = new AnimationSet(true);
            animSet.addAnimation(new ScaleAnimation(1.f, widthScale, 1.f, heightScale));
            if (translate)
                animSet.addAnimation(new TranslateAnimation(0.f, mUnscaledWidth - mScaledWidth, 0.f, mUnscaledHeight - mScaledHeight));
            animSet.setDuration(mScaleDuration);
            animSet.setAnimationListener(mScaleListener);
            startAnimation(animSet);
        }
    }

    @Override
    public void forceScale() {
        // Without a persistent scale, ScaleListener writes nothing, so mScaled stays false and
        // nothing visible changes.
        if (!mScaled) {
            // The sizes startScaleAnimation works out, as no scale animation may have run yet.
            mUnscaledHeight = getHeight();
            mUnscaledWidth = getWidth();
            mScaledWidth = (mScaleWidthType != NO_SCALE && mScaleWidthType != PRESERVE_RATIO) ? mScaleWidthType : mUnscaledWidth;
            mScaledHeight = (mScaleHeightType != NO_SCALE && mScaleHeightType != PRESERVE_RATIO) ? mScaleHeightType : mUnscaledHeight;
            if (mScaleWidthType == PRESERVE_RATIO)
                mScaledWidth = (int) ((((float) mScaledHeight) / ((float) mUnscaledHeight)) * ((float) mUnscaledWidth));
            if (mScaleHeightType == PRESERVE_RATIO)
                mScaledHeight = (int) ((((float) mScaledWidth) / ((float) mUnscaledWidth)) * ((float) mUnscaledHeight));
            mScaleListener.onAnimationStart(null);
            mScaleListener.onAnimationEnd(null);
        }
    }

    @Override
    public void forceUnscale() {
        // A call while unscaled does nothing.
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
        AnimationSet animSet;
        float widthScale;
        float heightScale;

        if (duration != UNKNOWN)
            mScaleDuration = duration;

        if (mScaleDuration == UNKNOWN) {
            Log.e(getContext().getPackageName(), "Error: Cannot unscale the view as the scale duration is undefined.");
            return;
        }

        // Unscaling only runs from the scaled state and reuses the sizes saved by the last scale.
        if (!mScaled)
            return;


        // These are the factors the scale ended on; for example 200 / 400 gives 0.5, which is
        // animated back to 1.
        widthScale = ((float) mScaledWidth) / ((float) mUnscaledWidth);
        heightScale = ((float) mScaledHeight) / ((float) mUnscaledHeight);

        animSet = new AnimationSet(true);
        animSet.addAnimation(new ScaleAnimation(widthScale, 1.f, heightScale, 1.f));
        if (translate)
            animSet.addAnimation(new TranslateAnimation(mUnscaledWidth - mScaledWidth, 0.f, mUnscaledHeight - mScaledHeight, 0.f));
        animSet.setDuration(mScaleDuration);
        animSet.setAnimationListener(mUnscaleListener);
        startAnimation(animSet);
    }

    @Override
    public void makeLayoutStatic(boolean linearParent) {
        // Fixes the current pixel size into the layout params, so the parent no longer derives the
        // size from match_parent, wrap_content or weight.
        getLayoutParams().height = getHeight();
        getLayoutParams().width = getWidth();

        // The cast requires LinearLayout params; any other params type throws ClassCastException.
        if(linearParent)
            ((LinearLayout.LayoutParams)getLayoutParams()).weight = 0;
    }

    /**
     * Subclass hooks, empty here. Each runs before the matching external listener, and forced
     * transitions and scales call them too.
     */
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
