/*
 * Writes whiteboard content to a stream and loads such streams back.
 */
package com.norletor.enw.kapp;

import java.io.IOException;
import java.io.InputStream;

public interface IWhiteboardSerializer {
	InputStream serialize() throws IOException;
	void deserialize(InputStream inputStream, boolean clearExistingContent);
}
