/*
 * Local input source: set a device ID or alias, check for pending input, read it as a stream,
 * clear it.
 */
package com.norletor.kappprotocol.core;

import java.io.InputStream;
import java.util.UUID;

public interface ILocalInputSource {
	void setDeviceID(UUID deviceID);
	void setDeviceIDAlias(short alias);
	
	boolean hasMoreLocalInputs();
	InputStream getLocalInputs();
	void clear();		
}
