package com.fendevio.core;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Utility methods for manipulating, querying, and loading classes.
 * 
 */
public class Classes {
	public static interface Filter {
		public boolean includeClass(Class<?> clazz);

		public boolean continueAfterException(Exception e);
	}

	public static class ClassFilter implements Filter {
		public Class<? extends Annotation> annotation;
		public boolean continuesByDefault;

		public ClassFilter(Class<? extends Annotation> annotation) {
			super();

			this.annotation = annotation;
			this.continuesByDefault = true;
		}

		public ClassFilter(Class<? extends Annotation> annotation, boolean continuesByDefault) {
			super();

			this.annotation = annotation;
			this.continuesByDefault = continuesByDefault;
		}

		@Override
		public boolean includeClass(Class<?> clazz) {
			// getAnnotation finds only annotations with runtime retention.
			if (clazz.getAnnotation(annotation) == null)
				return false;

			return true;
		}

		@Override
		public boolean continueAfterException(Exception e) {
			return continuesByDefault;
		}
	}

	public static class MethodFilter implements Filter {
		public Class<? extends Annotation> annotation;
		public boolean continuesByDefault;

		public MethodFilter(Class<? extends Annotation> annotation) {
			super();

			this.annotation = annotation;
			this.continuesByDefault = true;
		}

		public MethodFilter(Class<? extends Annotation> annotation, boolean continuesByDefault) {
			super();

			this.annotation = annotation;
			this.continuesByDefault = continuesByDefault;
		}

		@Override
		public boolean includeClass(Class<?> clazz) {
			boolean found = false;

			// getMethods sees only public methods, including inherited ones.
			for (Method m : clazz.getMethods()) {
				if (m.getAnnotation(annotation) != null) {
					found = true;
					break;
				}
			}

			return found;
		}

		@Override
		public boolean continueAfterException(Exception e) {
			return continuesByDefault;
		}
	}

	/**
	 * The system class loader is used until setDefaultClassLoader replaces it.
	 */
	private static ClassLoader classLoader = ClassLoader.getSystemClassLoader();

	public synchronized static ClassLoader getDefaultClassLoader() {
		return classLoader;
	}

	public synchronized static ClassLoader setDefaultClassLoader(ClassLoader classLoader) {
		ClassLoader old = Classes.classLoader;

		Classes.classLoader = classLoader;

		return old;
	}

	/** Searches for a class using the current thread's class loader, falling back to the default class loader. **/
	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		Thread t = Thread.currentThread();
		ClassLoader cl = t.getContextClassLoader();

		// Any failure from the context loader is ignored; only the default loader's exception
		// reaches the caller.
		if (cl != null) {
			try {
				return cl.loadClass(className);
			} catch (Exception e2) {
				// Fall through
			}
		}

		return getDefaultClassLoader().loadClass(className);
	}

	private static void internalFindClasses(File dir, String packageName, ArrayList<String> classes) {
		// A missing directory adds nothing.
		if (dir.isDirectory()) {
			File[] classFiles = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return (name.toLowerCase().endsWith(".class"));
				}
			});

			for (int index = 0; index < classFiles.length; index++) {
				File classFile = classFiles[index];
				String className = classFile.getName();

				// Drops the 6 characters of ".class", so Foo.class becomes packageName + Foo.
				classes.add(packageName + className.substring(0, className.length() - 6));
			}

			File[] subDirs = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}
			});

			for (int index = 0; index < subDirs.length; index++) {
				File subDir = subDirs[index];

				// Directories are searched recursively, so classes of subpackages are included
				// under their dotted names.
				String nextPackage = packageName + subDir.getName() + ".";

				internalFindClasses(subDir, nextPackage, classes);
			}

		}
	}

	/** <p>
	 * Searches the system class path looking for classes in the given package.
	 * It searches directories on-the-fly, and in
	 * {@link java.util.jar.JarFile}s for names that begin with the given
	 * package. Any class that is found will be loaded, one at a time, and the
	 * given filter queried to see if it should be included in the result. If
	 * the filter returns false for a loaded class, it is not included in the
	 * result.
	 * </p>
	 * <p>
	 * Upon an exception while reading a jar file or loading a class, the
	 * filter is queried as to whether it wants to continue the search, or halt.
	 * If it wants to continue the search, the exception is swallowed. If it
	 * wants the search to halt, the exception is rethrown.
	 * 
	 * @param packageName
	 *            The name of the Java package
	 * @param filter
	 *            Determines whether to keep a class
	 * @return An array of class objects that describe the matched classes,
	 *         or <code>null</code> if no matches are found.
	 */
	public static Class<?>[] getPackageClasses(String packageName, Filter filter) throws ClassNotFoundException,
			IOException {
		// File separator for directory paths; jar entry names always use '/'.
		String packageFile = System.getProperty("file.separator");
		String[] packageParts = packageName.split("\\.");
		String packagePath = Strings.join(packageParts, packageFile);
		String packageJar = Strings.join(packageParts, "/");
		String nextPackage = packageName + ".";
		String classPath = System.getProperty("java.class.path");
		// The separator is escaped so ':' or ';' is taken literally by the regex in split.
		String[] paths = classPath.split(String.format(Locale.ROOT, "\\%s", System.getProperty("path.separator")));
		ArrayList<String> classes = new ArrayList<String>();

		for (int index = 0; index < paths.length; index++) {
			String path = paths[index];

			if (path.toLowerCase().endsWith(".jar")) {
				try {
					// Matching is case-insensitive on the path, while the class name keeps the
					// case of the entry.
					String prefix = packageJar.toLowerCase() + "/";
					JarFile jarFile = new JarFile(path);

					try {
						Enumeration<JarEntry> jarEntries = jarFile.entries();

						while (jarEntries.hasMoreElements()) {
							JarEntry jarEntry = jarEntries.nextElement();
							String jarEntryPath = jarEntry.getName();
							String jarEntryFile = jarEntryPath.toLowerCase();
							boolean jarEntryURI = jarEntryFile.startsWith(prefix);
							boolean jarEntryClass = jarEntryFile.endsWith(".class");
							// A subpackage entry is included under its dotted name, as for
							// directories: for package a.b, "a/b/C.class" yields a.b.C and
							// "a/b/x/D.class" yields a.b.x.D.
							if (jarEntryURI && jarEntryClass) {
								classes.add(nextPackage
										+ jarEntryPath.substring(prefix.length(),
												jarEntryPath.length() - 6).replace('/', '.'));
							}
						}
					} finally {
						jarFile.close();
					}
				} catch (IOException e) {
					// Only I/O failures on a jar consult the filter; the jar is closed either way.
					if (!filter.continueAfterException(e))
						throw e;
				}
			} else {
				File dir = new File(paths[index], packagePath);

				internalFindClasses(dir, nextPackage, classes);
			}
		}

		ArrayList<Class<?>> result = new ArrayList<Class<?>>();

		for (String className : classes) {
			try {
				Class<?> clazz = loadClass(className);

				if (!filter.includeClass(clazz))
					continue;

				result.add(clazz);
			} catch (ClassNotFoundException e) {
				// Only ClassNotFoundException consults the filter; other errors from loading
				// propagate.
				if (!filter.continueAfterException(e))
					throw e;
			}
		}

		// An empty result is reported as null, not as an empty array.
		if (result.size() > 0) {
			Class<?>[] array = new Class<?>[result.size()];

			result.toArray(array);

			return array;
		}

		return null;
	}
}
