package com.cyvalio.abacusob.animations;

import android.view.animation.Animation;

/**
 * An Animation.AnimationListener whose methods do nothing; override the ones needed.
 */
public class AnimationListenerAdapter implements Animation.AnimationListener
{
	public void onAnimationStart(Animation animation)
	{
	}

	public void onAnimationEnd(Animation animation)
	{
	}

	public void onAnimationRepeat(Animation animation)
	{
	}
}
