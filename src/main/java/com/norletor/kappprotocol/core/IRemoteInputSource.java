/*
 * Reports whether remote stroke input remains and can clear it.
 */
package com.norletor.kappprotocol.core;

public interface IRemoteInputSource {
	boolean hasMoreStrokeInputs();
	void clear();
}
