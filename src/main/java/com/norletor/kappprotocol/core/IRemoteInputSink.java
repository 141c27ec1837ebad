package com.norletor.kappprotocol.core;

import java.io.InputStream;

/**
 * 
 * Interface to provide remote input data as a stream of encoded messages.
 *
 */
public interface IRemoteInputSink {
	
	/**
	 * Signal the begining of continuous stream of data.
	 * 
	 * @remarks 
	 * This call is optional.
	 */
	void beginHandleMessageStream();

	/**
	 * 
	 * @param remoteInputStream A stream of encoded data to be pushed into the system.
	 */
	void handleMessageStream(InputStream remoteInputStream);
	
	/**
	 * Signal the end of a continuous stream of data.
	 * 
	 * @remarks 
	 * This call is optional. 
	 * \see beginHandleMessageStream()
	 */
	void endHandleMessageStream();
}
