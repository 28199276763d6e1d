/*
 * Declares the contract for a view that animates on and off screen and scales between two sizes.
 * Each property has a getter and a same-named setter. Start methods run an animation, and force
 * methods apply the same end state at once. The trailing View-style methods let callers read
 * geometry and layout through this type alone.
 */
package com.cyvalio.abacusob.animations;

import android.view.ViewGroup;
import android.view.animation.Animation;

public interface TransitionalView {
	
	public Animation transitionOnAnimation();

	public Animation transitionOffAnimation();

	public boolean vanishAfterTransitionOff();
	
	/**
	 * In the table layout implementation, the scaled and unscaled sizes return the live size for
	 * the current state and the stored size for the other.
	 */
	public int scaledHeight();
	
	public int scaleHeightType();
	
	public int scaledWidth();
	
	public int scaleWidthType();
	
	public int scaleDuration();
	
	public int unscaledHeight();
	
	public int unscaledWidth();
	
	public boolean scaled();
	
	public boolean persistentScale();
	
	public int vanishState();

	public void transitionOnAnimation(Animation pAnimation);

	public void transitionOffAnimation(Animation pAnimation);

	public void vanishAfterTransitionOff(boolean pVanish);
	
	public void scaleHeightType(int pHeight);

	public void scaleWidthType(int pWidth);
	
	public void scaleDuration(int pDuration);
	
	public void transitionOffListener(Animation.AnimationListener pListener);
	
	public void transitionOnListener(Animation.AnimationListener pListener);
	
	public void scaleListener(Animation.AnimationListener pListener);
	
	public void unscaleListener(Animation.AnimationListener pListener);

	public void persistentScale(boolean pPersistent);
	
	/**
	 * The table layout applies a new vanish state at once only when the view is not visible.
	 */
	public void vanishState(int visibility);
	
	public void startTransitionOff();
	
	public void startTransitionOff(int duration);

	public void forceTransitionOff();
	
	public void startTransitionOn();
	
	public void startTransitionOn(int duration);

	public void forceTransitionOn();
	
	public void startScaleAnimation(boolean translate);
	
	public void startScaleAnimation(boolean translate, int duration);
	
	/**
	 * Force methods call the matching listener's start and end directly, so hooks and external
	 * listeners still fire.
	 */
	public void forceScale();
	
	public void forceUnscale();
	
	public void startUnscaleAnimation(boolean translate);
	
	public void startUnscaleAnimation(boolean translate, int duration);
		
	public void makeLayoutStatic(boolean linearParent);
	
	/**
	 * These match android.view.View signatures, so a View subclass satisfies them without extra
	 * code.
	 */
	public int getHeight();
	
	public int getWidth();
	
	public int getTop();
	
	public int getLeft();
	
	public int getRight();
	
	public int getBottom();
	
	public int getVisibility();
	
	public void setPadding(int left, int top, int right, int bottom);
	
	public int getPaddingLeft();
	
	public int getPaddingTop();
	
	public int getPaddingRight();
	
	public int getPaddingBottom();
	
	public ViewGroup.LayoutParams getLayoutParams();
}
