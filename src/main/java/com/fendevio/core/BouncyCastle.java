package com.fendevio.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Locale;

/**
 * Convenience methods for loading the Java Bouncy Castle crypto provider, when
 * available.
 * 
 */
public class BouncyCastle {
	private static String PROVIDER_CLASS_NAME;
	private static Provider PROVIDER;

	private static boolean thisPlatformIsAndroid() {
		String vendor = System.getProperty("java.vendor");

		return vendor.toLowerCase(Locale.ROOT).indexOf("android") >= 0;
	}

	private static String[] getJarFileResourcesForThisPlatform() {
		if (thisPlatformIsAndroid()) {
			// No jars are bundled for Android, so there the provider must already be on the class
			// path.
			return new String[] {};
		} else {
			return new String[] { "bcprov-jdk15on-151.jar" };
		}
	}

	public static String getBouncyCastleProviderClassNameForThisPlatform() {
		if (thisPlatformIsAndroid()) {
			return "org.spongycastle.jce.provider.BouncyCastleProvider";
		} else {
			return "org.bouncycastle.jce.provider.BouncyCastleProvider";
		}
	}

	/// <summary>Returns the default Bouncy Castle provider for this environment, if available.</summary>
	public synchronized static Provider getBouncyCastleProvider() {
		// The class name is recorded before any load attempt, so a failed search runs only once;
		// later calls return null without retrying.
		if (PROVIDER == null && PROVIDER_CLASS_NAME == null) {
			PROVIDER_CLASS_NAME = getBouncyCastleProviderClassNameForThisPlatform();

			boolean usedFallbackClassLoader = false;
			ClassLoader cl = Classes.getDefaultClassLoader();

			Class<?> clazz = null;
			try {
				clazz = Class.forName(getBouncyCastleProviderClassNameForThisPlatform(), true, cl);
			} catch (Exception e) {
				clazz = null;
			}

			if (clazz == null) {
				// Extract the bundled provider jars to a temporary directory and load them from there.
				try {
					byte[] buffer = null;

					for (String name : getJarFileResourcesForThisPlatform()) {
						File jar = File.createTempFile(name, null);
						jar.deleteOnExit();

						// The jar is extracted afresh into a new, uniquely named file on every
						// load.
						if (jar.length() == 0) {
							InputStream in = BouncyCastle.class.getResourceAsStream(name);

							if (in != null) {
								try {
									OutputStream out = new FileOutputStream(jar);
									try {
										if (buffer == null) {
											buffer = new byte[4096];
										}

										for (;;) {
											int count = in.read(buffer, 0, buffer.length);

											// End of stream is -1; a zero count is treated the
											// same and ends the copy.
											if (count <= 0)
												break;

											out.write(buffer, 0, count);
										}
									} finally {
										out.close();
									}
								} finally {
									in.close();
								}
							}
						}

						if (jar.length() > 0) {
							// Each extracted jar gets a loader chained onto the previous one, so
							// classes resolve through all of them.
							cl = new URLClassLoader(new URL[] { jar.toURI().toURL() }, cl);
							usedFallbackClassLoader = true;
						}
					}

					if (usedFallbackClassLoader) {
						clazz = Class.forName(PROVIDER_CLASS_NAME, true, cl);
					}
				} catch (Exception e) {
					clazz = null;
					// Failures are printed to the "default" stream and swallowed; the method then
					// returns null.
					PrintStream err = PrintStreams.open("default");
					if (err != null) {
						synchronized (err) {
							e.printStackTrace(err);
						}
						PrintStreams.close(err);
					}
				}
			}

			if (clazz != null) {
				Provider p = null;

				try {
					p = (Provider)clazz.newInstance();
					// Registration appends the provider to the end of the JCE preference order.
					Security.addProvider(p);
				} catch (Exception e) {
					p = null;

					PrintStream err = PrintStreams.open("default");
					if (err != null) {
						synchronized (err) {
							e.printStackTrace(err);
						}
						PrintStreams.close(err);
					}
				}

				PROVIDER = p;
			}
		}

		return PROVIDER;
	}

	/// <summary>Returns the already loaded Bouncy Castle provider if there is one; otherwise the first installed
	/// provider that matches all of the given JCE selection criteria. If none matches, loads the default
	/// Bouncy Castle provider.</summary>
	public synchronized static Provider getPreferredProvider(String... algorithms) {
		// Once a Bouncy Castle provider is loaded, it is returned whatever algorithms are
		// requested.
		if (PROVIDER != null)
			return PROVIDER;

		HashMap<String, String> criteria = new HashMap<String, String>();

		// A key like "Cipher.AES" with an empty value matches any provider offering that service.
		for (String algorithm : algorithms)
			criteria.put(algorithm, "");

		Provider[] providers = Security.getProviders(criteria);
		Provider provider = null;

		if (providers != null && providers.length > 0)
			return providers[0];

		provider = getBouncyCastleProvider();

		return provider;
	}
}
