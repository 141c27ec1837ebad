/*
 * Presenter contract for a clear-all button: lifecycle hooks, button image, empty state and
 * deserialization start and end.
 */
package com.norletor.kappiq.ui.toolbar.presenters;

public interface IClearAllButtonPresenter {
	void onCreate();
	void onResume();
	void onPause();
	void onDestroy();
	void updateButtonsState();
	void changeButtonImage(int resourceId);
	void setEmpty(boolean isEmpty);
	void onDeserializationStart();
	void onDeserializationEnd();
}
