package com.norletor.kappiq.ui.toolbar.presenters;

/**
 * Presenter for the status button, with resume and pause lifecycle hooks.
 */
public interface IStatusButtonPresenter {
	public void onResume();
	public void onPause();

	// Sets the disconnected and transitioning state shown by the view.
	public void setViewState(boolean isDisconnected, boolean isTransitioning);
}
