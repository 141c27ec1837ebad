/*
 * Fades a saving indicator in on each onSaving call and out after a quiet period. onSaving cancels
 * any running fade-out, starts a fade-in and re-arms a delayed handler message, and that message
 * triggers fadeOut. Each animator field doubles as a busy flag for its own fade.
 */
package com.norletor.kappiq.ui.toolbar.presenters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

public class SavingPresenter implements ISavingPresenter {
	private static int SAVING_ANIMATION_DURATION_MS = 1200;
	
	private static final int FADE_OUT_MSG = 1;
	
	private TextView _savingView;
	private Handler _handler;
	private Animator _fadeInAnimator;
	private Animator _fadeOutAnimator;
	
	public SavingPresenter(TextView savingView) {
		super();
		_savingView = savingView;
		_handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				fadeOut();
				return true;
			}
		});
	}
	
	@Override
	public void onSaving() {
		// Alpha is set to zero first, so a hidden view fades in instead of popping up at its old
		// alpha.
		if (_savingView.getVisibility() != View.VISIBLE) {
			_savingView.setAlpha(0);
			_savingView.setVisibility(View.VISIBLE);
		}
		if (_fadeOutAnimator != null) {
			_fadeOutAnimator.cancel();
			_fadeOutAnimator = null;
		}
		fadeIn();
		// Kick off the fade out handler
		_handler.removeMessages(FADE_OUT_MSG);
		// Only the last call counts: calls at 0 and 1000 ms fade out at 2200 ms.
		_handler.sendEmptyMessageDelayed(FADE_OUT_MSG, SAVING_ANIMATION_DURATION_MS);
	}

	private void fadeIn() {
		if (_fadeInAnimator != null) return;
			
		float alpha = _savingView.getAlpha();
		// The duration shrinks with the alpha already reached: 300 ms from 0, 150 ms from 0.5.
		_fadeInAnimator = ObjectAnimator.ofFloat(_savingView, "alpha", alpha, 1F).setDuration((long)((1 - alpha) * 300));
		_fadeInAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				_fadeInAnimator = null;
			}
		});
		_fadeInAnimator.start();		
	}

	private void fadeOut() {
		if (_fadeOutAnimator != null) return;
		_fadeOutAnimator = ObjectAnimator.ofFloat(_savingView, "alpha", 1F, 0F).setDuration(300);
		_fadeOutAnimator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				// cancel fires onAnimationCancel before onAnimationEnd, so a cancelled fade-out
				// finds the field already null here and leaves the view visible.
				if (_fadeOutAnimator != null) {
					_savingView.setVisibility(View.GONE);
					_fadeOutAnimator = null;
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				_fadeOutAnimator = null;
			}
			
		});
		_fadeOutAnimator.start();		
	}
}
