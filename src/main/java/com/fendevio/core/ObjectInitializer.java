package com.fendevio.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

public class ObjectInitializer {

	public static final char[] FILENAME_MAP_EXTENSION_SEPARATORS = new char[] { '|', ';', ',' };

	private static class Split {
		public Split(String objectInitializer) {
			int equalsIndex = objectInitializer.indexOf("://");
			int semicolonIndex = objectInitializer.indexOf(';');
			if(equalsIndex > 0) {
				classNamePart = objectInitializer.substring(0, equalsIndex);
				equalsIndex += "://".length();
				args = objectInitializer.substring(equalsIndex);
			}
			else if(semicolonIndex > 0) {
				String test = objectInitializer.substring(0, semicolonIndex);
				// The text before ';' becomes the class name only when Booleans.parse accepts it,
				// parseExactlyTrue rejects it and it has no '='. In that case the rest is args. If
				// parse accepts it otherwise, the whole string is args; if parse rejects it, both
				// parts are null.
				if(Booleans.parse(test)) {
					if(Booleans.parseExactlyTrue(test) || test.indexOf('=') >= 0) {
						classNamePart = null;
						args = objectInitializer;
					}
					else {
						classNamePart = test;
						args = objectInitializer.substring(semicolonIndex + 1);
					}
				}
				else {
					classNamePart = null;
					args = null;
				}
			}
			else {
				classNamePart = null;
				args = objectInitializer;
			}
		}
		public final String classNamePart;
		public final String args;
	}

	public final String className;
	public final String packageName;
	public final Class<?> clazz;
	public final String args;

	public final Constructor<?> ctor;

	public ObjectInitializer(String objectInitializer) {
		this(objectInitializer, (String)null);
	}

	public ObjectInitializer(String objectInitializer, String packageName) {
		Split split = new Split(objectInitializer);
		this.className = split.classNamePart;
		this.packageName = packageName;
		this.args = split.args;

		this.clazz = null;
		this.ctor = null;
	}

	public ObjectInitializer(String objectInitializer, Class<?> defaultClass, Class<?> implement)
			throws ClassNotFoundException, NoSuchMethodException {
		this(objectInitializer, (String)null, defaultClass, implement);
	}

	public ObjectInitializer(String objectInitializer, String packageName, Class<?> defaultClass, Class<?> implement)
			throws ClassNotFoundException, NoSuchMethodException {
		Split split = new Split(objectInitializer);
		this.packageName = packageName;
		String classNamePart = split.classNamePart;

		// "true" and "false" are never valid class names, but are valid initializers for booleans
		if(!Booleans.parse(classNamePart) || Booleans.parseExactlyTrue(classNamePart)) {
			classNamePart = null;
		}

		if(classNamePart != null) {
			Class<?> loadedClass = null;
			try {
				// The bare name is tried first. Only on failure is packageName prefixed, so "Foo"
				// with package "com.x" then tries "com.x.Foo".
				loadedClass = Classes.loadClass(classNamePart);
			}
			catch(ClassNotFoundException e) {
				if(!Strings.isNullOrWhiteSpace(this.packageName)) {
					String qualifiedClassName = this.packageName + "." + classNamePart;
					try {
						loadedClass = Classes.loadClass(qualifiedClassName);
					}
					catch(ClassNotFoundException e2) {
						// When the qualified retry also fails, the exception for the bare name is
						// rethrown.
						throw e;
					}
				}
				else {
					throw e;
				}
			}
			this.clazz = loadedClass;
		}
		else if(defaultClass != null) {
			this.clazz = defaultClass;
		}
		else {
			throw new ClassNotFoundException();
		}

		if(implement != null && !implement.isAssignableFrom(this.clazz)) {
			throw new java.lang.ClassCastException(String.format(Locale.ROOT, "Class %s does not implement interface %s.", this.clazz.getName(), implement.getName()));
		}

		this.className = this.clazz.getName();

		// The class must expose a public constructor taking one String, or NoSuchMethodException
		// is thrown.
		this.ctor = this.clazz.getConstructor(String.class);

		this.args = split.args;
	}

	public boolean isExactlyTrue() {
		// True when the class part is accepted by parseExactlyTrue, or when there is no class part
		// and Booleans.parse accepts args.
		return (Booleans.parseExactlyTrue(className) || (className == null && Booleans.parse(args)));
	}

	public static String mapFileNameToObjectInitializer(final String objectInitializer,
			String... sortedExtensionPairs) {
		if(objectInitializer.indexOf("://") >= 0) {
			return objectInitializer;
		}
		int schemeSplitIndex = objectInitializer.indexOf(';');
		String scheme = null;
		String args = "";
		String o = objectInitializer;
		if(schemeSplitIndex >= 0) {
			// args keeps the leading ';', so it can be appended back unchanged after the mapping.
			args = o.substring(schemeSplitIndex);
			o = o.substring(0, schemeSplitIndex);
		}
		int lastDot = o.lastIndexOf('.');
		if(lastDot <= 0) {
			return objectInitializer;
		}
		final String lowerO = o.toLowerCase(Locale.ROOT);
		// The array is read in groups of three: the extension list at i-2, split on '|', ';' or
		// ','; and the scheme at i-1. A trailing incomplete group is skipped, and the first group
		// whose extension ends the name, ignoring case, wins.
		for(int i = 2; i < sortedExtensionPairs.length; i += 3) {
			String sx = sortedExtensionPairs[i - 2];
			String[] extensions = com.fendevio.core.Strings.split(sx, FILENAME_MAP_EXTENSION_SEPARATORS);
			for(String x : extensions) {
				if(lowerO.endsWith(x.toLowerCase(Locale.ROOT))) {
					scheme = sortedExtensionPairs[i - 1];
					break;
				}
			}
			// A blank scheme does not stop the search, so later groups are still tried.
			if(!Strings.isNullOrWhiteSpace(scheme)) {
				break;
			}
		}
		if(!Strings.isNullOrWhiteSpace(scheme)) {
			return scheme + "://" + Strings.encodeURIComponent(o) + args;
		}
		return o + args;
	}

	public static Object parseObjectInitializer(String input, Class<?> defaultClass, Class<?> implement)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return ObjectInitializer.parseObjectInitializer(input, null, defaultClass, implement);
	}

	public static Object parseObjectInitializer(String input, String packageName, Class<?> defaultClass, Class<?> implement)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		ObjectInitializer o = new ObjectInitializer(input, packageName, defaultClass, implement);
		// args can be null, when the text before ';' is rejected by Booleans.parse, and is then
		// passed to the constructor as null.
		return o.ctor.newInstance(o.args);
	}
}
