package com.fendevio.core;

import java.io.File;
import java.io.IOException;

/**
 * File system helpers.
 */
public class Filesystems {

	public static File canonicalize(String path) {
		return canonicalize(new File(path));
	}

	/** The canonical file, or the absolute file when it cannot be resolved. */
	public static File canonicalize(File file) {
		try {
			return file.getCanonicalFile();
		}
		catch(IOException e) {
			return file.getAbsoluteFile();
		}
	}

	/** A new empty file in the temporary directory, deleted when the VM exits. */
	public static File createTempFile() throws IOException {
		File file = File.createTempFile("fendevio", ".tmp");
		file.deleteOnExit();
		return file;
	}
}
