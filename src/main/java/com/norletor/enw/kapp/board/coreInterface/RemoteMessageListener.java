package com.norletor.enw.kapp.board.coreInterface;

import com.fendevio.protocol.Message;

/**
 * This interface allows a listener to be informed when messages are received
 * from remote devices.
 */
public interface RemoteMessageListener
{
	/**
	 * Receives each message from a remote device. MessageUtils.isContentMessage can tell content
	 * messages apart.
	 */
	public void remoteMessageReceived(Message aMessage);
}
