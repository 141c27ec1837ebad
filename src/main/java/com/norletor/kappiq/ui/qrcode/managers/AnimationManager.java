/*
 * Cross-fades two views by running their alpha animators together in one AnimatorSet. When the set
 * ends or is cancelled, the incoming view is left opaque and visible and the outgoing view
 * transparent and invisible. Only one set is tracked at a time. doFadeAnimation overwrites the
 * tracked set and views without stopping the previous set, so callers check isAnimationRunning and
 * cancel before starting a new fade.
 */
package com.norletor.kappiq.ui.qrcode.managers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AnimationManager {
	private static final String TAG = "kappiq:AnimationManager";
	/**
	 * Null until the first fade and again after cancelCurrentAnimation, which is what makes
	 * isAnimationRunning report false.
	 */
	private AnimatorSet _currentAnimationSet = null;
	private View _fadeInView, _fadeOutView;
	private boolean _cancelAnimationSet = false;

	public void doFadeAnimation(final View fadeInView, final View fadeOutView, long duration) {

		_currentAnimationSet = new AnimatorSet();
		_fadeInView = fadeInView;
		if (null != fadeInView) {
			fadeInView.setVisibility(View.VISIBLE);
			// The incoming view is made visible at zero alpha so the fade-in animator starts from
			// transparent instead of flashing at its old opacity.
			fadeInView.setAlpha(0.0f);
		}
		_fadeOutView = fadeOutView;
		_cancelAnimationSet = false;
		Log.d(TAG, "doFadeAnimation() called duration: " + duration);
		AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (_cancelAnimationSet) {
					// do handling here if needed, ELSE ignore
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

				if (null != _fadeInView) {
					_fadeInView.setAlpha(1.0f);
					_fadeInView.setVisibility(View.VISIBLE);
				}
				if (null != fadeOutView) {
					_fadeOutView.setAlpha(0.0f);
					_fadeOutView.setVisibility(View.INVISIBLE);
				}
			}
		};
		List<Animator> objAnimArray = new ArrayList<Animator>();

		if (null != fadeOutView) {
			ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(fadeOutView, "alpha", 1.0f, 0.0f);
			fadeOutAnimation.setDuration(duration);
			objAnimArray.add(fadeOutAnimation);
		}

		if (null != fadeInView) {
			ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(fadeInView, "alpha", 0.0f, 1.0f);
			fadeInAnimation.setDuration(duration);
			objAnimArray.add(fadeInAnimation);
		}

		_currentAnimationSet.playTogether(objAnimArray);
		// The final alpha and visibility are applied on both end and cancel, so a cut-short fade
		// still leaves the two views in the same state as a completed one.
		_currentAnimationSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				if (null != _fadeInView) {
					_fadeInView.setAlpha(1.0f);
					_fadeInView.setVisibility(View.VISIBLE);
				}
				if (null != fadeOutView) {
					_fadeOutView.setAlpha(0.0f);
					_fadeOutView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				if (null != _fadeInView) {
					_fadeInView.setAlpha(1.0f);
					_fadeInView.setVisibility(View.VISIBLE);
				}
				if (null != fadeOutView) {
					_fadeOutView.setAlpha(0.0f);
					_fadeOutView.setVisibility(View.INVISIBLE);
				}
			}
		});
		_currentAnimationSet.start();
	}

	public boolean isAnimationRunning() {
		return null != _currentAnimationSet ? _currentAnimationSet.isRunning() : false;
	}

	public void cancelCurrentAnimation() {
		Log.d(TAG, "cancelCurrentAnimation()");
		if (null != _currentAnimationSet) {
			_cancelAnimationSet = true;
			// Cancelling runs the set's onAnimationCancel listener synchronously, which sets
			// visibility. The alpha values are then forced again below, after the tracked set is
			// cleared.
			_currentAnimationSet.cancel();
			_currentAnimationSet = null;

			if (null != _fadeInView) {
				_fadeInView.setAlpha(1.0f);
			}
			if (null != _fadeOutView) {
				_fadeOutView.setAlpha(0.0f);
			}
		}
	}
}
