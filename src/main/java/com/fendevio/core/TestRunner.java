package com.fendevio.core;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * This class makes it possible to easily run all tests in runtime environments.
 * 
 *
 */
public class TestRunner {
	/**
	 * Runs all of the tests in the given package. All tests are contained within any classes with public methods
	 * annotated with org.junit.Test.
	 * 
	 * @param packageName The package name to search for test methods.
	 * 
	 * @return The result of all tests.
	 */
	public static Result runAllTests(String packageName) {
		return runAllTests(packageName, System.out);
	}

	/**
	 * Finds all test classes in the given package.
	 * 
	 * @param packageName The package to search.
	 * 
	 * @return The test classes, or null if there are none.
	 * 
	 * @throws ClassNotFoundException If a class in the package cannot be loaded.
	 * @throws IOException If a JAR file on the class path cannot be read.
	 */
	public static Class<?>[] findTestClasses(String packageName) throws ClassNotFoundException, IOException {
		return internalFindTestClasses(packageName, null);
	}

	/**
	 * Finds all test classes in the given package.
	 * 
	 * @param packageName The package to search.
	 * @param logOut The place to print any messages to.
	 * 
	 * @return The test classes, or null if there are none or an error occurred. Errors are printed to logOut.
	 */
	public static Class<?>[] findTestClasses(String packageName, PrintStream logOut) {
		try {
			return internalFindTestClasses(packageName, logOut);
		}
		catch(Exception ex) {
			if(logOut != null)
				ex.printStackTrace(logOut);
			return null;
		}
	}
	
	/**
	 * Finds all test classes inside in a directory structure, and puts them as classes with package names in the string list.
	 * 
	 * @param file The directory to search, or a class to check for a test.
	 * @param packageSpecifier The beginning of the namespace for classes in the directory.
	 * @param testClassStrings The list of classes with a test.
	 */
	private static void internalFindTestClasses(File file,String packageSpecifier, ArrayList<String> testClassStrings) {
		if(file.isDirectory()) {
			File[] classesInDirectory = file.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return(filename.toLowerCase().endsWith(".class"));
				}
			});
			
			File[] directoriesInDirectory = file.listFiles(new FileFilter() {

				@Override
				public boolean accept(File f) {
					return f.isDirectory();
				}
			});
			
			for(int i = 0; i < classesInDirectory.length; i++) {
				String name = classesInDirectory[i].getName();
				testClassStrings.add(packageSpecifier + name.substring(0, name.length() - 6));
			}
			for(int i = 0; i < directoriesInDirectory.length; i++) {
				internalFindTestClasses(directoriesInDirectory[i], packageSpecifier + directoriesInDirectory[i].getName() + ".", testClassStrings);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static Class<?>[] internalFindTestClasses(String packageName, PrintStream logOut) throws ClassNotFoundException, IOException {
		String[] packageParts = packageName.split("\\.");
		
		// If we're looking in a directory, combine with file separator
		String relativeDir = Strings.join(packageParts, System.getProperty("file.separator"));
		// If we're looking in a jar, combine with a forward slash
		String relativeDirInJar = Strings.join(packageParts, "/");
		
		String packageSpecifier = packageName + ".";

		String classPath = System.getProperty("java.class.path");
		String[] multiplePaths = classPath.split(String.format(Locale.ROOT, "\\%s", System.getProperty("path.separator")));
		
		ArrayList<String> testClassStrings = new ArrayList<String>();
		for(int i = 0; i < multiplePaths.length; i++) {
			// If the class path is a JAR file
			if(multiplePaths[i].toLowerCase().endsWith(".jar")) {
				try {
					String pathInJar = relativeDirInJar.toLowerCase() + "/";
					JarFile jar = new JarFile(multiplePaths[i]);
					try {
						Enumeration<JarEntry> entries = jar.entries();
						while(entries.hasMoreElements()) {
							JarEntry entry = entries.nextElement();
							String value = entry.getName();
							String lowerValue = value.toLowerCase();
							boolean isInPathInJar = lowerValue.startsWith(pathInJar);
							boolean isClass = lowerValue.endsWith(".class");
							if(isInPathInJar && isClass) {
								String className = value.substring(pathInJar.length(), value.length() - 6).replace('/', '.');
								String beginName = packageSpecifier + className;
								testClassStrings.add(beginName);
							}
						}
					}
					finally {
						jar.close();
					}
				}
				catch(IOException ex) {
					if(logOut != null)
						ex.printStackTrace(logOut);
					else
						throw ex;
				}
			}
			else
				internalFindTestClasses(new File(multiplePaths[i],  relativeDir), packageSpecifier, testClassStrings);
		}

		ArrayList<Class<?>> testClasses = new ArrayList<Class<?>>();
		for(String className : testClassStrings) {
			try {
				Class<?> testClass = Classes.loadClass(className);
				Method[] methods = testClass.getMethods();
				boolean isTestClass = false;
				for(Method method : methods) {
					if(method.getAnnotation(Test.class) != null) {
						isTestClass = true;
						break;
					}
				}
				if(isTestClass)
					testClasses.add(testClass);
			}
			catch(ClassNotFoundException ex) {
				if(logOut != null)
					ex.printStackTrace(logOut);
				else
					throw ex;
			}
		}
		
		if(testClasses.size() > 0) {
			Class<?>[] testClassArray = new Class<?>[testClasses.size()];
			testClasses.toArray(testClassArray);
			
			return testClassArray;
		}
		else
			return null;
	}

	/**
	 * Runs all of the tests in the given package. All tests are contained within any classes with public methods
	 * annotated with org.junit.Test.
	 * @param packageName The package name to search for test methods.
	 * @param logOut The stream to write the reflection results and test results to.
	 * 
	 * @return The result of all tests, or null if no tests were found.
	 */
	@SuppressWarnings("unchecked")
	public static Result runAllTests(String packageName, PrintStream logOut) {
		Class<?>[] testClassArray;
		try {
			testClassArray = internalFindTestClasses(packageName, logOut);
		}
		catch(Exception ex) {
			if(logOut == null)
				throw new RuntimeException(ex);
			ex.printStackTrace(logOut);
			return null;
		}

		if(testClassArray != null) {
			JUnitCore junitCore = new JUnitCore();
			if(logOut != null)
				junitCore.addListener(new TextListener(logOut));
			return junitCore.run(testClassArray);
		}
		else {
			return null;
		}
	}
}
