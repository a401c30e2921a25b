package com.galreza.stumblr.view.util;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

/**
 * Animated switches between the children of a ViewAnimator.
 */
public final class AnimationFactory
{
	private static final long HALF_FLIP = 200;

	/**
	 * flipTransition does not read the direction, and there is only this one.
	 */
	public enum FlipDirection
	{
		/** The card turns from left to right. */
		LEFT_RIGHT
	}

	private AnimationFactory()
	{
	}

	/**
	 * Shows the next child as if the card were turned over: the current child narrows to its
	 * vertical middle line, then the next one widens from it.
	 */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction)
	{
		// The pivot is the view's centre (0.5, 0.5 of itself). Only x scales, from 1 to 0, so the
		// child narrows to its middle line.
		Animation out = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		out.setDuration(HALF_FLIP);
		Animation in = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		in.setDuration(HALF_FLIP);
		// The in animation waits HALF_FLIP, starting as the out animation ends, so a whole flip
		// takes 400 ms.
		in.setStartOffset(HALF_FLIP);
		viewAnimator.setOutAnimation(out);
		viewAnimator.setInAnimation(in);
		viewAnimator.showNext();
	}
}
