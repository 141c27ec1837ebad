package com.fendevio.core;

import java.io.IOException;
import java.io.Reader;

/**
 * A character stream reader that scans C/C++-style line and block comments,
 * stripping out those comment sections before returning the result.
 * 
 */
public class CommentStrippingReader extends java.io.Reader {
	/** The reader providing the content from which comments are stripped. */
	private Reader base;
	/** The quote character, if non-zero. Zero if we are not inside a string, which never contains a comment. */
	private char quote;
	/**
	 * The comment character, if non-zero. Zero if we are not inside a comment,
	 * block comment if it's an asterisk, and single-line comment if it's a
	 * forward slash.
	 */
	private char comment;
	/** The previous character read from the base reader. */
	private char prev;
	/** The held-over character, if the client's buffer filled up before the second of two characters. */
	private char hold;

	public CommentStrippingReader(Reader base) {
		super();

		this.base = base;
	}

	/** @return 1 if the given char buffer of minimum length 2 was filled with one character, 2 if it was filled with two
	 *         characters, 0 if it was filled with two zero characters, and -1 when the end of file has been reached. */
	private int next(char[] buffer) throws IOException {
		int i = base.read();

		// A character still held in prev is returned once before end of stream is reported.
		if (i < 0) {
			if (prev != 0) {
				char c = prev;

				prev = 0;

				buffer[0] = c;
				buffer[1] = 0;

				return 1;
			}

			buffer[0] = 0;
			buffer[1] = 0;

			return -1;
		}

		char c = (char)i;

		if (quote != 0) {
			// An escape is sent as a pair with its successor, so an escaped quote character never
			// ends the string.
			if (prev == '\\') {
				prev = 0;

				buffer[0] = '\\';
				buffer[1] = c;

				return 2;
			} else if (c == quote) {
				quote = 0;
				prev = 0;

				buffer[0] = c;
				buffer[1] = 0;

				return 1;
			} else if (c == '\\') {
				// The backslash is held back until the next character arrives.
				prev = c;

				buffer[0] = 0;
				buffer[1] = 0;

				return 0;
			} else {
				prev = 0;

				buffer[0] = c;
				buffer[1] = 0;

				return 1;
			}
		} else {
			if (comment == '/') {
				if (c == '\n') {
					comment = 0;

					// A '\r' held before the newline is emitted with it, keeping CRLF line endings
					// after a line comment.
					if (prev == '\r') {
						prev = 0;

						buffer[0] = '\r';
						buffer[1] = '\n';

						return 2;
					} else {
						prev = 0;

						buffer[0] = '\n';
						buffer[1] = 0;

						return 1;
					}
				} else {
					prev = c;

					buffer[0] = 0;
					buffer[1] = 0;

					return 0;
				}
			} else if (comment == '*') {
				if (c == '/' && prev == '*') {
					comment = 0;
					prev = 0;
				} else {
					prev = c;
				}

				buffer[0] = 0;
				buffer[1] = 0;

				return 0;
			} else {
				if (c == '/') {
					if (prev == '/') {
						comment = '/';
						prev = 0;
					} else {
						prev = c;
					}

					buffer[0] = 0;
					buffer[1] = 0;

					return 0;
				} else if (c == '*') {
					if (prev == '/') {
						comment = '*';
						prev = 0;

						buffer[0] = 0;
						buffer[1] = 0;

						return 0;
					} else {
						buffer[0] = c;
						buffer[1] = 0;

						prev = 0;

						return 1;
					}
				} else if (prev == '/') {
					if (c == '\'' || c == '"')
						quote = c;

					prev = 0;

					buffer[0] = '/';
					buffer[1] = c;

					return 2;
				} else if (c == '\'' || c == '"') {
					quote = c;

					buffer[0] = c;
					buffer[1] = 0;

					return 1;
				} else {
					buffer[0] = c;
					buffer[1] = 0;

					return 1;
				}
			}
		}
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		if (length > 0) {
			int count = 0;

			if (hold != 0) {
				buffer[offset] = hold;
				count++;
				hold = 0;
			}

			char[] b = new char[2];

		BASE_LOOP: while (count < length) {
				int i = next(b);

				if (i < 0) {
					if (count == 0) {
						return -1;
					} else {
						break;
					}
				}

				// A result of 0 copies nothing; the loop reads on.
				switch (i) {
				case 1: {
					buffer[offset + count++] = b[0];
				} break;

				case 2: {
					buffer[offset + count++] = b[0];

					// With one slot left, the second character waits in hold and leads the next
					// read.
					if (count >= length) {
						hold = b[1];
						break BASE_LOOP;
					} else {
						buffer[offset + count++] = b[1];
					}
				} break;
				}
			}

			return count;
		} else {
			return 0;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			if (base != null)
				base.close();
		} finally {
			// Nulling base makes a second close do nothing.
			base = null;
		}
	}
}
