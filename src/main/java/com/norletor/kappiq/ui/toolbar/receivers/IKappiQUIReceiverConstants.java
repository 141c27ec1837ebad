/*
 * Holds the broadcast action string for snapshot availability changes.
 */
package com.norletor.kappiq.ui.toolbar.receivers;

public interface IKappiQUIReceiverConstants {
	public static final String INTENT_SNAPSHOT_AVAILABLE_CHANGED = "com.norletor.intent.action.KBS_SNAPSHOT_ENABLED_CHANGED";
}
