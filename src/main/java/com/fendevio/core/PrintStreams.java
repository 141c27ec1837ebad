/*
 * Wraps output targets in PrintStream subclasses that reduce all printing to UTF-8 bytes handed to
 * one write(byte[],int,int) method, and opens named targets. PrintStreamBase turns every print,
 * println, format and append call into a string, then into bytes, so subclasses only replace
 * write, flush and close. PrintStreamClamshell appends to a file that it reopens on demand and
 * closes from a background timer once output goes quiet. PrintStreamTee copies each write to
 * several streams. The static open methods map names to shared or new streams, and close leaves
 * the shared ones open.
 */
package com.fendevio.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PrintStreams {
	/**
	 * Every print variant ends in print(String), which UTF-8 encodes and calls
	 * write(byte[],int,int). The base write, flush and close throw UnsupportedOperationException,
	 * so a subclass must override all three.
	 */
	private static class PrintStreamBase extends PrintStream {

		public static final byte[] LF = new byte[] { 0x0A };
		public static final byte[] CRLF = new byte[] { 0x0D, 0x0A };
		public static byte[] EOL = null;

		static {
			// CRLF when os.name contains "Windows", LF otherwise. The default factories pass this
			// array in, but println writes the array the instance was given.
			if (System.getProperty("os.name").indexOf("Windows") >= 0) {
				EOL = CRLF;
			} else {
				EOL = LF;
			}
		}

		private byte[] eol = null;

		protected PrintStreamBase(byte[] eol) {
			super(new NullSinkOutputStream());
			this.eol = eol;
		}

		@Override
		public void close() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void write(byte[] buf, int offset, int length) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void flush() {
			throw new UnsupportedOperationException();
		}

		@Override
		public PrintStream append(char c) {
			print(c);
			return this;
		}

		@Override
		public PrintStream append(CharSequence csq) {
			print(csq);
			return this;
		}

		@Override
		public PrintStream append(CharSequence csq, int start, int end) {
			print((new StringBuffer()).append(csq, start, end).toString());
			return this;
		}

		/**
		 * Replaces PrintStream's own error flag. checkError is true while an exception is stored,
		 * and setError stores an IOException with no message.
		 */
		private IOException errorFlag = null;

		@Override
		public boolean checkError() {
			return errorFlag != null;
		}

		@Override
		protected void clearError() {
			errorFlag = null;
		}

		@Override
		public void setError() {
			errorFlag = new IOException();
		}

		public IOException checkException() {
			return errorFlag;
		}

		public void setException(IOException e) {
			errorFlag = e;
		}

		@Override
		public PrintStream format(Locale l, String format, Object... args) {
			print(String.format(l, format, args));
			return this;
		}

		@Override
		public PrintStream format(String format, Object... args) {
			// The locale-less forms use Locale.ROOT, so digits and decimal separators do not
			// change with the machine's locale.
			print(String.format(Locale.ROOT, format, args));
			return this;
		}

		@Override
		public void print(boolean b) {
			print(b ? "true" : "false");
		}

		@Override
		public void print(char c) {
			format("%c", c);
		}

		@Override
		public void print(char[] s) {
			print((new StringBuffer()).append(s).toString());
		}

		@Override
		public void print(double d) {
			print(Numbers.toString(d));
		}

		@Override
		public void print(float f) {
			print(Numbers.toString(f));
		}

		@Override
		public void print(int i) {
			format("%d", i);
		}

		@Override
		public void print(long l) {
			format("%d", l);
		}

		@Override
		public void print(Object obj) {
			print(obj == null ? "null" : obj.toString());
		}

		@Override
		public void print(String s) {
			byte[] bytes = UTF8.encode(s);
			write(bytes, 0, bytes.length);
		}

		@Override
		public PrintStream printf(Locale l, String format, Object... args) {
			print(String.format(l, format, args));
			return this;
		}

		@Override
		public PrintStream printf(String format, Object... args) {
			print(String.format(Locale.ROOT, format, args));
			return this;
		}

		/**
		 * The line ending goes out as its own write call after the text bytes.
		 */
		@Override
		public void println() {
			write(eol, 0, eol.length);
		}

		@Override
		public void println(boolean b) {
			print(b);
			println();
		}

		@Override
		public void println(char c) {
			print(c);
			println();
		}

		@Override
		public void println(char[] s) {
			print(s);
			println();
		}

		@Override
		public void println(double d) {
			print(d);
			println();
		}

		@Override
		public void println(float f) {
			print(f);
			println();
		}

		@Override
		public void println(int i) {
			print(i);
			println();
		}

		@Override
		public void println(long l) {
			print(l);
			println();
		}

		@Override
		public void println(Object obj) {
			print(obj);
			println();
		}

		@Override
		public void println(String s) {
			print(s);
			println();
		}

		@Override
		public void write(int b) {
			write((new byte[] { Bits.U8(b) }), 0, 1);
		}
	}

	public static interface PrintStreamExceptions {
		public IOException checkException();
		public void setException(IOException e);
	}

	/**
	 * Nothing is thrown from writes. Open and write failures are kept for checkException instead.
	 */
	private static class PrintStreamClamshell extends PrintStreamBase
			implements Runnable {

		public static final long DEFAULT_KEEPALIVE_MILLISECONDS = 800;

		private ScheduledThreadPoolExecutor pool = null;
		private ScheduledFuture<?> future = null;
		private long touched = 0;
		private FileOutputStream stream = null;
		private File file = null;
		private long keepAlive = 0;

		public PrintStreamClamshell(byte[] eol, long keepAlive, File file) {
			super(eol);
			this.file = file;
			this.keepAlive = keepAlive;
			touch();
		}

		/**
		 * After close, file is null and only an exception is recorded. With no open stream, the
		 * canonicalized file is opened for appending. Otherwise only the timestamp moves. If the
		 * open fails, stream stays null and write drops the bytes.
		 */
		private synchronized void touch() {
			if (file == null) {
				setException(new IOException("Stream is closed"));
			} else if (stream == null) {
				try {
					stream = new FileOutputStream(
							Filesystems.canonicalize(file), true);
					touched = System.currentTimeMillis();
				} catch (IOException e) {
					setException(e);
				}
				// The timer starts on the first attempt, even if that open failed, and it survives
				// later closes. With the default 800 ms keep-alive, the first check runs after 800
				// ms and the next ones every 400 ms. The 100 ms floor keeps tiny keep-alives from
				// polling constantly.
				if (pool == null) {
					pool = new ScheduledThreadPoolExecutor(1);
					future = pool.scheduleWithFixedDelay(this, keepAlive,
							Math.max(keepAlive / 2, 100), TimeUnit.MILLISECONDS);
				}
			} else {
				touched = System.currentTimeMillis();
			}
		}

		/**
		 * The stream is set to null in finally, so even a failed close lets the next write reopen
		 * the file. Zeroing touched stops run from acting.
		 */
		private synchronized void untouch() {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					setException(e);
				} finally {
					stream = null;
				}
			}
			touched = 0;
		}

		@Override
		public void close() {
			untouch();
			file = null;
			ScheduledFuture<?> future = this.future;
			if (future != null) {
				future.cancel(false);
				this.future = null;
			}
			ScheduledThreadPoolExecutor pool = this.pool;
			if (pool != null) {
				pool.shutdownNow();
				this.pool = null;
			}
		}

		@Override
		public synchronized void write(byte[] buf, int offset, int length) {
			touch();
			FileOutputStream stream = this.stream;
			if (stream != null) {
				try {
					stream.write(buf, offset, length);
				} catch (IOException e) {
					untouch();
					setException(e);
				}
			}
		}

		@Override
		public void flush() {
			untouch();
		}

		@Override
		public synchronized void run() {
			if (touched > 0) {
				long now = System.currentTimeMillis();
				long diff = now - touched;
				if (diff < -keepAlive || diff > keepAlive) {
					untouch();
				}
			}
		}
	}

	/**
	 * Each target is written in array order, under that target's own lock. The array is kept as
	 * passed, and getTeedStreams returns that same array.
	 */
	private static class PrintStreamTee extends PrintStreamBase
			implements PrintStreamExceptions {

		private PrintStream[] streams = null;

		public PrintStreamTee(byte[] eol, PrintStream[] streams) {
			super(eol);
			this.streams = streams;
		}

		@Override
		public void close() {
			streams = null;
		}

		@Override
		public void write(byte[] buf, int offset, int length) {
			PrintStream[] streams = this.streams;
			if (streams != null) {
				for (PrintStream stream : streams) {
					synchronized (stream) {
						stream.write(buf, offset, length);
					}
				}
			}
		}

		@Override
		public void flush() {
			PrintStream[] streams = this.streams;
			if (streams != null) {
				for (PrintStream stream : streams) {
					synchronized (stream) {
						stream.flush();
					}
				}
			}
		}
	}

	public static PrintStream tee(PrintStream... streams) {
		return new PrintStreamTee(PrintStreamBase.EOL, streams);
	}

	public static PrintStream[] getTeedStreams(PrintStream stream) {
		if (stream instanceof PrintStreamTee) {
			PrintStreamTee t = (PrintStreamTee) stream;
			return t.streams;
		} else {
			return null;
		}
	}

	public static File getClamshelledFile(PrintStream stream) {
		if (stream instanceof PrintStreamClamshell) {
			PrintStreamClamshell c = (PrintStreamClamshell) stream;
			return c.file;
		} else {
			return null;
		}
	}

	public static PrintStream tee(byte[] eol, PrintStream... streams) {
		return new PrintStreamTee(eol, streams);
	}

	public static PrintStream clamshell(File file) {
		return new PrintStreamClamshell(PrintStreamBase.EOL,
				PrintStreamClamshell.DEFAULT_KEEPALIVE_MILLISECONDS, file);
	}

	public static PrintStream clamshell(byte[] eol, long keepAlive, File file) {
		return new PrintStreamClamshell(eol, keepAlive, file);
	}

	private static PrintStream x_default = null;

	/**
	 * Returns the previous default so a caller can restore it.
	 */
	public synchronized static PrintStream setDefault(PrintStream x) {
		PrintStream result = x_default;
		x_default = x;
		return result;
	}

	public synchronized static PrintStream open(String name) {
		return open(name, false);
	}

	/**
	 * Names compare case-insensitively. Blank names, or names that Booleans.parseExactlyFalse
	 * accepts, give null. stderr and stdout give the System streams. default, or a name that
	 * parseExactlyTrue accepts, gives the stored default, which may be null. null gives a new
	 * stream over NullSinkOutputStream. Any other name is a file opened for appending, and an
	 * IOException returns null.
	 */
	public synchronized static PrintStream open(String name,
			boolean clamshell) {
		if ((!Strings.isNullOrWhiteSpace(name))
				&& (!Booleans.parseExactlyFalse(name))) {
			if (StringComparer.InvariantCultureIgnoreCase.compare("stderr",
					name) == 0) {
				return System.err;
			} else if (StringComparer.InvariantCultureIgnoreCase.compare(
					"stdout", name) == 0) {
				return System.out;
			} else if ((StringComparer.InvariantCultureIgnoreCase
					.compare("default", name) == 0)
					|| (Booleans.parseExactlyTrue(name))) {
				return x_default;
			} else if (StringComparer.InvariantCultureIgnoreCase.compare("null",
					name) == 0) {
				return new PrintStream(new NullSinkOutputStream());
			} else {
				try {
					if (clamshell) {
						return clamshell(Filesystems.canonicalize(name));
					} else {
						return open(new FileOutputStream(
								Filesystems.canonicalize(name), true));
					}
				} catch (IOException e) {
					return null;
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Autoflush is on and the charset is UTF-8.
	 */
	public synchronized static PrintStream open(OutputStream os) {
		try {
			return new PrintStream(os, true, UTF8.CHARSET.name());
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Leaves System.err, System.out and the current default open. A stream that was the default
	 * when opened, but has since been replaced, does get closed.
	 */
	public synchronized static void close(PrintStream x) {
		if ((x != null) && (x != System.err) && (x != System.out)
				&& (x != x_default)) {
			synchronized (x) {
				x.close();
			}
		}
	}
}
