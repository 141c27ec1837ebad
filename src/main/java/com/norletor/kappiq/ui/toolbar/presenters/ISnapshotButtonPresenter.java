/*
 * Presenter contract for a snapshot button: resume, pause and swapping its image resource.
 */
package com.norletor.kappiq.ui.toolbar.presenters;

public interface ISnapshotButtonPresenter {
	void onResume();
	void onPause();
	void changeButtonImage(int resourceId);
}
