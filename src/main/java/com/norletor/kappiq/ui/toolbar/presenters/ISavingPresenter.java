/*
 * Single callback telling a presenter that a save is under way.
 */
package com.norletor.kappiq.ui.toolbar.presenters;

public interface ISavingPresenter {
	public void onSaving();
}
