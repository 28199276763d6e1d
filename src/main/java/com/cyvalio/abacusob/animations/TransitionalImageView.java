/*
 * Provides an ImageView that can animate itself off and on screen and scale to a target size, with
 * animations and settings taken from XML attributes or from setters. Each transition or scale runs
 * through an internal listener that updates visibility or layout parameters, calls an overridable
 * empty hook, and then forwards the event to an optional listener supplied by the caller. Scaling
 * records the view's current size as the unscaled size when it starts, and applies the scaled size
 * to the layout parameters only when the animation ends and persistent scaling is on. Unscaling
 * works only while the view is marked scaled, and restores the recorded sizes. The force methods
 * call the same listeners directly with a null animation, so the state changes happen at once
 * without animating.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvalio.abacusob.R;

public class TransitionalImageView extends ImageView implements TransitionalView {

    /**
     * Mirrors of the View visibility values, so callers can pass them to vanishState without
     * referring to View.
     */
    public static final int VISIBLE = View.VISIBLE;
    public static final int INVISIBLE = View.INVISIBLE;
    public static final int GONE = View.GONE;
    /**
     * Negative sentinels, so they cannot clash with a real pixel size or a duration. A scale type
     * is either NO_SCALE, PRESERVE_RATIO or a target size in pixels that is used as given.
     */
    public static final int PRESERVE_RATIO = -99;
    public static final int NO_SCALE = -100;
    public static final int UNKNOWN = -101;
    public static final int DEFAULT_VANISH_STATE = View.GONE;
    public static final boolean DEFAULT_VANISH = true;
    public static final boolean DEFAULT_TRANSLATE_ON_SCALE = false;
    public static final boolean DEFAULT_PERSISTENT_SCALE = true;

    // Defines the width and height to be scaled to - NO_SCALE means don't scale
    private int mScaleHeightType;
    /**
     * Read only where scaled sizes are worked out and in the listeners that write layout
     * parameters; a dimension left at NO_SCALE keeps its layout value.
     */
    private int mScaleWidthType;

    // The animation used to transitionOff
    private Animation mTransitionOffAnimation;
    // The animation used to transitionOn
    private Animation mTransitionOnAnimation;

    // If true (default) the visibility of the image is changed to mVanishState when transitionOffAnimation completes
    private boolean mVanishAfterTransitionOff;
    // State of the image once it vanishes after a transition off
    private int mVanishState;

    // Duration of the scale animation
    private int mScaleDuration;

    // If persistentScale is true, imageView will remained scaled once the scaleAnimation has complete
    private boolean mPersistentScale;

    // Listeners for the various transitional states
    private AnimationListener mTransitionOffListener;
    /**
     * Created once in each constructor and attached to each animation as it is set or loaded, so a
     * replaced animation still reports through the same listener.
     */
    private AnimationListener mTransitionOnListener;
    private AnimationListener mScaleListener;
    private AnimationListener mUnscaleListener;

    // Listeners supplied by users of this view, notified after the internal listeners
    private AnimationListener mSuperTransitionOffListener;
    /**
     * All four may be null; each internal listener checks before forwarding.
     */
    private AnimationListener mSuperTransitionOnListener;
    private AnimationListener mSuperScaleListener;
    private AnimationListener mSuperUnscaleListener;

    // Height and width of scaled ImageView
    private int mScaledHeight;
    /**
     * Hold UNKNOWN until a scale computes them, and keep the last target after an unscale.
     */
    private int mScaledWidth;

    // Height and width of unscaled ImageView - is NO_SCALE until the view is first scaled
    private int mUnscaledHeight;
    /**
     * Saved from getHeight and getWidth when a scale starts, so they are only meaningful after the
     * view has been laid out.
     */
    private int mUnscaledWidth;

    /**
     * True only between a persistent scale ending and an unscale starting; it guards against
     * scaling twice and unscaling an unscaled view.
     */
    private boolean mScaled;

    /**
     * The scale animation is expressed relative to the unscaled layout size, so the layout size is
     * swapped for the scaled one only at the end. Without persistent scaling nothing is written,
     * mScaled stays false and the layout keeps its original size.
     */
    private class ScaleListener implements AnimationListener {
        public void onAnimationEnd(Animation animation) {
            if (mPersistentScale) {
                if (mScaleHeightType != NO_SCALE) {
                    // Layout parameters take the stored pixel sizes; requestLayout below makes the
                    // new size take effect.
                    getLayoutParams().height = mScaledHeight;
                }
                if (mScaleWidthType != NO_SCALE) {
                    getLayoutParams().width = mScaledWidth;
                }
                mScaled = true;
                requestLayout();
            }

            // The subclass hook runs before the caller's listener, so subclasses see the end
            // first.
            onScaleEnd();

            if (mSuperScaleListener != null) {
                mSuperScaleListener.onAnimationEnd(animation);
            }
        }

        public void onAnimationRepeat(Animation animation) {
            if (mSuperScaleListener != null) {
                mSuperScaleListener.onAnimationRepeat(animation);
            }
        }

        public void onAnimationStart(Animation animation) {
            onScaleStart();
            if (mSuperScaleListener != null) {
                mSuperScaleListener.onAnimationStart(animation);
            }
        }
    }

    /**
     * Ends a transition off by optionally setting the vanish visibility. The caller's listener is
     * notified last, so it sees the view already hidden.
     */
    private class TransitionOffListener implements AnimationListener {
        public void onAnimationEnd(Animation animation) {
            onTransitionOffEnd();
            if (mVanishAfterTransitionOff) {
                setVisibility(mVanishState);
            }
            if (mSuperTransitionOffListener != null) {
                mSuperTransitionOffListener.onAnimationEnd(animation);
            }
        }

        public void onAnimationRepeat(Animation animation) {
            if (mSuperTransitionOffListener != null) {
                mSuperTransitionOffListener.onAnimationRepeat(animation);
            }
        }

        public void onAnimationStart(Animation animation) {
            onTransitionOffStart();
            if (mSuperTransitionOffListener != null) {
                mSuperTransitionOffListener.onAnimationStart(animation);
            }
        }
    }

    /**
     * Adds nothing beyond the hooks; making the view visible is done by the methods that start or
     * force the transition on.
     */
    private class TransitionOnListener implements AnimationListener {
        public void onAnimationEnd(Animation animation) {
            onTransitionOnEnd();
            if (mSuperTransitionOnListener != null) {
                mSuperTransitionOnListener.onAnimationEnd(animation);
            }
        }

        public void onAnimationRepeat(Animation animation) {
            if (mSuperTransitionOnListener != null) {
                mSuperTransitionOnListener.onAnimationRepeat(animation);
            }
        }

        public void onAnimationStart(Animation animation) {
            onTransitionOnStart();
            if (mSuperTransitionOnListener != null) {
                mSuperTransitionOnListener.onAnimationStart(animation);
            }
        }
    }

    /**
     * Restores the unscaled layout size at the start rather than the end, because the reverse
     * ScaleAnimation starts from factors relative to the unscaled size. The caller's start
     * listener runs before the restore and still sees scaled() as true.
     */
    private class UnscaleListener implements AnimationListener {
        public void onAnimationEnd(Animation animation) {
            onUnscaleEnd();
            if (mSuperUnscaleListener != null) {
                mSuperUnscaleListener.onAnimationEnd(animation);
            }
        }

        public void onAnimationRepeat(Animation animation) {
            if (mSuperUnscaleListener != null) {
                mSuperUnscaleListener.onAnimationRepeat(animation);
            }
        }

        public void onAnimationStart(Animation animation) {
            onUnscaleStart();
            if (mSuperUnscaleListener != null) {
                mSuperUnscaleListener.onAnimationStart(animation);
            }
            if (mScaleHeightType != NO_SCALE) {
                getLayoutParams().height = mUnscaledHeight;
            }
            if (mScaleWidthType != NO_SCALE) {
                getLayoutParams().width = mUnscaledWidth;
            }
            mScaled = false;
            requestLayout();
        }
    }

    /**
     * Code-only constructor: no animations exist yet, so listeners are attached later by the
     * animation setters, and scaling is refused until a duration is set.
     */
    public TransitionalImageView(Context context) {
        super(context);
        mVanishAfterTransitionOff = TransitionalImageView.DEFAULT_VANISH;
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

    /**
     * XML constructor: loads the optional on and off animations from resource ids, reads the
     * flags, scale types and duration, and attaches the internal listeners to any animation that
     * was loaded.
     */
    public TransitionalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TransitionalImageView);
        // UNKNOWN is the default, so an absent attribute leaves the animation null and the
        // matching start method only logs an error.
        int trans_on_id = ta.getResourceId(R.styleable.TransitionalImageView_transitionOnAnimation, UNKNOWN);
        if (trans_on_id == UNKNOWN) {
            mTransitionOnAnimation = null;
        } else {
            mTransitionOnAnimation = AnimationUtils.loadAnimation(context, trans_on_id);
        }
        int trans_off_id = ta.getResourceId(R.styleable.TransitionalImageView_transitionOffAnimation, UNKNOWN);
        if (trans_off_id == UNKNOWN) {
            mTransitionOffAnimation = null;
        } else {
            mTransitionOffAnimation = AnimationUtils.loadAnimation(context, trans_off_id);
        }

        // If vanishAfterTransitionOff is true then view's visible attribute set to state equal
        // to vanishState when transition off animation completes
        mVanishAfterTransitionOff = ta.getBoolean(R.styleable.TransitionalImageView_vanishAfterTransitionOff, DEFAULT_VANISH);
        // If persistentScale is true, imageView will remained scaled once the scaleAnimation has complete
        mPersistentScale = ta.getBoolean(R.styleable.TransitionalImageView_persistentScale, DEFAULT_PERSISTENT_SCALE);

        // Attribute defaults leave both dimensions unscaled and the duration UNKNOWN.
        mScaleHeightType = ta.getInteger(R.styleable.TransitionalImageView_scaleHeightType, NO_SCALE);
        mScaleWidthType = ta.getInteger(R.styleable.TransitionalImageView_scaleWidthType, NO_SCALE);
        mScaleDuration = ta.getInteger(R.styleable.TransitionalImageView_scaleDuration, UNKNOWN);

        // State of the image once it vanishes after a transition off
        mVanishState = ta.getInteger(R.styleable.TransitionalImageView_vanishState, DEFAULT_VANISH_STATE);
        // The TypedArray must be recycled only after every attribute has been read.
        ta.recycle();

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

    /**
     * While scaled, returns the live height; otherwise the last computed target, or UNKNOWN if no
     * scale has been worked out yet.
     */
    public final int scaledHeight() {
        if (mScaled) {
            return getHeight();
        }
        return mScaledHeight;
    }

    public final int scaleHeightType() {
        return mScaleHeightType;
    }

    public final int scaledWidth() {
        if (mScaled) {
            return getWidth();
        }
        return mScaledWidth;
    }

    public final int scaleWidthType() {
        return mScaleWidthType;
    }

    public final int scaleDuration() {
        return mScaleDuration;
    }

    /**
     * While scaled, returns the height saved before scaling; otherwise the current height, which
     * is the unscaled one.
     */
    public final int unscaledHeight() {
        if (mScaled) {
            return mUnscaledHeight;
        }
        return getHeight();
    }

    public final int unscaledWidth() {
        if (mScaled) {
            return mUnscaledWidth;
        }
        return getWidth();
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
     * pAnimation must be non-null, since the internal listener is attached to it at once.
     */
    public void transitionOnAnimation(Animation pAnimation) {
        mTransitionOnAnimation = pAnimation;
        pAnimation.setAnimationListener(mTransitionOnListener);
    }

    public void transitionOffAnimation(Animation pAnimation) {
        mTransitionOffAnimation = pAnimation;
        pAnimation.setAnimationListener(mTransitionOffListener);
    }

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

    /**
     * Turning persistence off while scaled first snaps the view back through forceUnscale, so
     * mScaled never stays true without persistence.
     */
    public void persistentScale(boolean pPersistent) {
        if (mScaled && !pPersistent) {
            forceUnscale();
        }
        mPersistentScale = pPersistent;
    }

    /**
     * Changes both the state of the view and the value of mVanishState
     * if the view is currently visible then set the state of the view once it is no longer visible
     *
     * @param visibility the new setting for the visibility of the view
     */
    public final void vanishState(int visibility) {
        // Compares with the stored vanish state, so setting the same value does nothing. A view
        // that is not VISIBLE takes the new state at once; for example a GONE view given INVISIBLE
        // becomes INVISIBLE. A visible view keeps showing and uses the new value after its next
        // transition off.
        if (visibility != vanishState()) {
            if (this.getVisibility() != VISIBLE) {
                this.setVisibility(visibility);
            }
            mVanishState = visibility;
        }
    }

    /**
     * Starts the animation that transitions the view off
     */
    public void startTransitionOff() {
        startTransitionOff(UNKNOWN);
    }

    /**
     * A duration of UNKNOWN keeps the animation's current duration. Any other value is written
     * into the animation, so later calls without a duration reuse it.
     */
    public void startTransitionOff(int duration) {
        if (duration != UNKNOWN && mTransitionOffAnimation != null) {
            mTransitionOffAnimation.setDuration(duration);
        }

        if (mTransitionOffAnimation == null) {
            // The package name serves as the log tag.
            Log.e(this.getContext().getPackageName(), "Error: Cannot transition off as animation is undefined.");
        } else {
            startAnimation(mTransitionOffAnimation);
        }
    }

    /**
     * Forces the view to be transitionedOff... immediately sets it to return at state mVanishState
     */
    public void forceTransitionOff() {
        // Starting and ending the listener directly runs the hooks, applies the vanish state and
        // notifies the caller's listener with a null animation.
        mTransitionOffListener.onAnimationStart(null);
        mTransitionOffListener.onAnimationEnd(null);
    }

    /**
     * starts the animation that transitions a view on once it has been transitioned off
     */
    public void startTransitionOn() {
        startTransitionOn(UNKNOWN);
    }

    /**
     * Works like startTransitionOff, but the view is made visible before the animation starts, as
     * a GONE or INVISIBLE view would not show it.
     */
    public void startTransitionOn(int duration) {
        if (duration != UNKNOWN && mTransitionOnAnimation != null) {
            mTransitionOnAnimation.setDuration(duration);
        }

        if (mTransitionOnAnimation == null) {
            Log.e(this.getContext().getPackageName(), "Error: Cannot transition on as animation is undefined.");
        } else {
            this.setVisibility(View.VISIBLE);
            startAnimation(mTransitionOnAnimation);
        }
    }

    /**
     * forces Transition on immediately, ensures that view is fully visible
     */
    public void forceTransitionOn() {
        // Visibility is set before the hooks run, so they already see the view visible.
        this.setVisibility(View.VISIBLE);
        mTransitionOnListener.onAnimationStart(null);
        mTransitionOnListener.onAnimationEnd(null);
    }

    public void startScaleAnimation(boolean translate) {
        startScaleAnimation(translate, UNKNOWN);
    }

    /**
     * A given duration is stored in mScaleDuration, so it also applies to later scale and unscale
     * calls that pass none.
     */
    public void startScaleAnimation(boolean translate, int duration) {
        if (duration != UNKNOWN) {
            mScaleDuration = duration;
        }

        if (mScaleDuration == UNKNOWN) {
            Log.e(this.getContext().getPackageName(), "Error: Cannot scale the view as the scale duration is undefined");
        } else {
            // Can only scale if not already scaled
            if (!mScaled) {
                // The current size becomes the unscaled size; a scale started before layout would
                // record zero.
                mUnscaledHeight = getHeight();
                mUnscaledWidth = getWidth();

                // Example: unscaled 200x100, width type PRESERVE_RATIO, height type 150. First
                // pass gives 200x150, so xScale is 1.0 and yScale is 1.5; the ratio step below
                // sets xScale to 1.5 and the width to 300.
                mScaledWidth = (mScaleWidthType == NO_SCALE || mScaleWidthType == PRESERVE_RATIO) ? mUnscaledWidth : mScaleWidthType;
                mScaledHeight = (mScaleHeightType == NO_SCALE || mScaleHeightType == PRESERVE_RATIO) ? mUnscaledHeight : mScaleHeightType;

                float xScale = (float) mScaledWidth / (float) mUnscaledWidth;
                float yScale = (float) mScaledHeight / (float) mUnscaledHeight;

                // Preserve the ratio of the image where requested
                if (mScaleWidthType == PRESERVE_RATIO) {
                    xScale = yScale;
                    mScaledWidth = (int) (xScale * mUnscaledWidth);
                }

                if (mScaleHeightType == PRESERVE_RATIO) {
                    yScale = xScale;
                    mScaledHeight = (int) (yScale * mUnscaledHeight);
                }

                AnimationSet set = new AnimationSet(true);
                // ScaleAnimation without pivots scales about the top-left corner.
                set.addAnimation(new ScaleAnimation(1.0f, xScale, 1.0f, yScale));

                // The ImageView is anchored in the top-left corner... so translation animation
                // then simply involves moving by the difference between the scaled and unscaled widths
                if (translate) {
                    // With the example sizes this moves from 0 to -100 across and -50 down, so the
                    // bottom-right corner stays in place while the view grows up and left.
                    set.addAnimation(new TranslateAnimation(0, mUnscaledWidth - mScaledWidth, 0, mUnscaledHeight - mScaledHeight));
                }
                // The duration is set on the whole set, and AnimationSet(true) makes its children
                // share one interpolator.
                set.setDuration(mScaleDuration);
                // The scale listener applies the scaled layout size when the set ends.
                set.setAnimationListener(mScaleListener);
                startAnimation(set);
            }
        }
    }

    /**
     * Works out the same sizes as startScaleAnimation, with the same width-first order for
     * PRESERVE_RATIO, then runs the scale listener directly. Without persistent scaling the sizes
     * are computed but the layout is left as it was.
     */
    public void forceScale() {
        if (!mScaled) {
            // The sizes startScaleAnimation works out, as no scale animation may have run yet
            mUnscaledHeight = getHeight();
            mUnscaledWidth = getWidth();
            mScaledWidth = (mScaleWidthType == NO_SCALE || mScaleWidthType == PRESERVE_RATIO) ? mUnscaledWidth : mScaleWidthType;
            mScaledHeight = (mScaleHeightType == NO_SCALE || mScaleHeightType == PRESERVE_RATIO) ? mUnscaledHeight : mScaleHeightType;
            if (mScaleWidthType == PRESERVE_RATIO) {
                mScaledWidth = (int) (((float) mScaledHeight / (float) mUnscaledHeight) * mUnscaledWidth);
            }
            if (mScaleHeightType == PRESERVE_RATIO) {
                mScaledHeight = (int) (((float) mScaledWidth / (float) mUnscaledWidth) * mUnscaledHeight);
            }
            mScaleListener.onAnimationStart(null);
            mScaleListener.onAnimationEnd(null);
        }
    }

    /**
     * Runs the unscale listener directly, restoring the saved sizes at once; it does nothing
     * unless the view is marked scaled.
     */
    public void forceUnscale() {
        if (mScaled) {
            mUnscaleListener.onAnimationStart(null);
            mUnscaleListener.onAnimationEnd(null);
        }
    }

    public void startUnscaleAnimation(boolean translate) {
        startUnscaleAnimation(translate, UNKNOWN);
    }

    /**
     * Reverses a persistent scale using the sizes saved when it began, so the factors match the
     * ones the scale ended at. The unscale listener restores the layout size when this set starts.
     */
    public void startUnscaleAnimation(boolean translate, int duration) {
        if (duration != UNKNOWN) {
            mScaleDuration = duration;
        }

        if (mScaleDuration == UNKNOWN) {
            Log.e(this.getContext().getPackageName(), "Error: Cannot unscale the view as the scale duration is undefined.");
        } else {
            if (mScaled) {
                float xScale = (float) mScaledWidth / (float) mUnscaledWidth;
                float yScale = (float) mScaledHeight / (float) mUnscaledHeight;

                AnimationSet set = new AnimationSet(true);
                set.addAnimation(new ScaleAnimation(xScale, 1.0f, yScale, 1.0f));
                if (translate) {
                    // Moves from the offset the scale translation ended at back to zero, keeping
                    // the same corner fixed.
                    set.addAnimation(new TranslateAnimation(mUnscaledWidth - mScaledWidth, 0, mUnscaledHeight - mScaledHeight, 0));
                }
                set.setDuration(mScaleDuration);
                set.setAnimationListener(mUnscaleListener);
                startAnimation(set);
            }
        }
    }

    /**
     * Writes the view's current size into its layout parameters, so later layouts keep that size.
     * linearParent must be true only when the parameters really are LinearLayout.LayoutParams,
     * since they are cast to that type.
     */
    public void makeLayoutStatic(boolean linearParent) {
        getLayoutParams().height = getHeight();
        getLayoutParams().width = getWidth();
        // weight must be reset to zero for the layout params to have effect
        if (linearParent) {
            ((LinearLayout.LayoutParams) getLayoutParams()).weight = 0.0f;
        }
    }

    /**
     * Empty hooks for subclasses, each run by the matching internal listener before the caller's
     * listener is notified.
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
