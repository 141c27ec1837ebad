package com.fendevio.core;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/**
 * Convenience functions for working with strings in a Java implementation.
 *
 */
public class Strings {
	public static final char WhiteSpaceChars[] = {
		0x20, 0x09, 0x0A, 0x0D, 0x0B, 0x0C, 0x85, 0xA0, 0x2028, 0x2029, 0x1680,
		0x180E, 0x2000, 0x2001, 0x2002, 0x2003, 0x2004, 0x2005, 0x2006, 0x2007,
		0x2008, 0x2009, 0x200A, 0x202F, 0x205F, 0x3000
	};

	/**
	 * Returns true if and only if the given char is a whitespace character as defined by Unicode, as well
	 * as the NUL character.
	 * 
	 * @param c The character to test.
	 * 
	 * @return true if and only if the given char is a whitespace character as defined by Unicode, or NUL.
	 */
	public static boolean isWhiteSpace(char c) {
		for(int i = 0; i < WhiteSpaceChars.length; i++)
			if(c == WhiteSpaceChars[i])
				return true;
		
		return c == '\0';
	}
	
	/**
	 * Finds the index of the first non-whitespace character in the given string, or -1 if there is no such character.
	 * An empty or null string returns the value -1.
	 * 
	 * @param s The string to search.
	 * 
	 * @return An index of a non-whitespace character, or -1 if there is no such character (or the string is null or empty).
	 */
	public static int firstNonWhiteSpaceIndex(String s) {
		if(s == null)
			return -1;
		
		int sLen = s.length();
		for(int i = 0; i < sLen; i++) {
			char c = s.charAt(i);
			if(!isWhiteSpace(c))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Finds the first non-whitespace character in the given string. This method returns '\0' if the string is
	 * null, empty, or contains only whitespace.
	 * 
	 * @param s The string to search.
	 * 
	 * @return The first non-whitespace character, or '\0' if there is no such character.
	 */
	public static char firstNonWhiteSpaceChar(String s) {
		int i = firstNonWhiteSpaceIndex(s);
		if(i < 0)
			return '\0';
		return s.charAt(i);
	}
	
	/**
	 * Determines if the given string is null or empty.
	 * 
	 * @param s The string to check.
	 * 
	 * @return True if and only if the given string is null or empty.
	 */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
	
	/**
	 * Determines if all the given strings are null or white space.
	 * 
	 * @param strings The strings to check.
	 * 
	 * @return True if and only if all the given strings are null or white space, or there are no strings provided.
	 */
	public static boolean areAllNullOrWhiteSpace(String... strings) {
		for(String string : strings) {
			if(!isNullOrWhiteSpace(string))
				return false;
		}
		return true;
	}
	
	/**
	 * Determines if the given string is null, empty, or only contains whitespace.
	 * 
	 * @param s The string to check.
	 * 
	 * @return True if and only if the given string is null, empty, or contains only whitespace.
	 */
	public static boolean isNullOrWhiteSpace(String s) {
		if(s != null) {
			int len = s.length();
			for(int i = 0; i < len; i++) {
				char c = s.charAt(i);
				if(!isWhiteSpace(c))
					return false;
			}
		}

		return true;
	}
	
	/**
	 * Joins an array of strings together. A null string is replaced with an empty string.
	 * 
	 * @param strings The strings to join.
	 * @param middleString The string to put between each string in the list.
	 * 
	 * @return A string containing each string in the list, optionally separated by the given delimiter.
	 */
	public static String join(String[] strings, String middleString) {
		StringBuffer newString = new StringBuffer();
		for(int i = 0; i < strings.length; i++)
		{
			if(middleString != null && i > 0)
				newString.append(middleString);
			if(strings[i] != null)
				newString.append(strings[i]);
		}

		return newString.toString();
	}

	/**
	 * Generates a new unique ID.
	 * 
	 * @return The unique ID.
	 */
	public static String newid() {
		return newid(null, null);
	}
	
	/**
	 * Generates a new unique ID using the given prefix and suffix.
	 * 
	 * @param prefix An optional prefix to add to the ID.
	 * @param suffix An optional suffix to add to the ID.
	 * 
	 * @return The unique ID.
	 */
	public static String newid(String prefix, String suffix)
	{
		StringBuffer newid = new StringBuffer();
		
		if(!Strings.isNullOrWhiteSpace(prefix)) {
			if(!Chars.isNCName(prefix))
				throw new IllegalArgumentException(String.format(Locale.ROOT, "Prefix %s does not match the NCName production from XML 1.1", prefix));
			newid.append(prefix);
		}
		else {
			char idchar = (char)('a' + (System.currentTimeMillis() % 26));
			newid.append(idchar);
		}
		
		UUID newUuid = UUID.randomUUID();
		long uuidPart1 = newUuid.getMostSignificantBits();
		long uuidPart2 = newUuid.getLeastSignificantBits();
		
		for(int i = 0; i < 13; i++) {
			int num = (int)(uuidPart1 & 0x1F);
			if(num < 10)
				newid.append((char)('0' + num));
			else
				newid.append((char)('a' + num - 10));
			uuidPart1 >>= 5;
		}
		for(int i = 0; i < 13; i++) {
			int num = (int)(uuidPart2 & 0x1F);
			if(num < 10)
				newid.append((char)('0' + num));
			else
				newid.append((char)('a' + num - 10));
			uuidPart2 >>= 5;
		}
		
		if(!isNullOrWhiteSpace(suffix)) {
			for(int i = 0; i < suffix.length(); i++) {
				if(!Chars.isNCNameChar(suffix.charAt(i)))
					throw new IllegalArgumentException(String.format(Locale.ROOT, "Suffix %s contains characters which do not match the NCNameChar production from XML 1.1", suffix));
			}
			newid.append(suffix);
		}
		
		return newid.toString();
	}
	
	/**
	 * Hashes the given string, and returns a numerical representation of the hash value. Returns 0
	 * when hashing a null, empty or whitespace-only string.
	 * 
	 * @param s The string to hash.
	 * 
	 * @return A non-negative numerical representation of the string's hash.
	 */
	public static int hash(String s) {
		if(Strings.isNullOrWhiteSpace(s))
			return 0;
		int hash = s.hashCode() & 0x7FFFFFFF;
		return (hash == 0) ? 1 : hash;
	}
	
	/**
	 * Converts a string to lowercase in an invariant manner. A null string yields an empty string.
	 * 
	 * @param s The string to lower-case.
	 * 
	 * @return The lower-case string.
	 */
	public static String toLowerInvariant(String s) {
		if(s == null)
			return "";
		
		return s.toLowerCase(Locale.ROOT);
	}
	
	/**
	 * Encodes the entire URI (including all reserved characters) according to the JavaScript
	 * specification.
	 * 
	 * @param uri The URI to encode.
	 * 
	 * @return The encoded URI.
	 */
	public static String encodeURIComponent(String uri) {
		if(uri == null)
			return "";
		
		try {
			String encodedUri = URLEncoder.encode(uri, "UTF-8");
			
			// Adjust the form encoding to match the JavaScript encodeURIComponent output
			encodedUri = encodedUri.replace("+", "%20");
			encodedUri = encodedUri.replace("%21", "!");
			encodedUri = encodedUri.replace("%27", "'");
			encodedUri = encodedUri.replace("%28", "(");
			encodedUri = encodedUri.replace("%29", ")");
			encodedUri = encodedUri.replace("%2A", "*");
			
			return encodedUri;
		}
		catch(UnsupportedEncodingException ex) {
			System.err.println(ex.toString());
			ex.printStackTrace(System.err);
			return uri;
		}
	}
	
	/**
	 * Decodes a URI component with the normal decoder, assuming UTF-8. On an unsupported encoding, prints out
	 * the stack trace and returns the original string.
	 * 
	 * @param encodedUri The encoded URI to decode.
	 * 
	 * @return The decoded URI component.
	 */
	public static String decodeURIComponent(String encodedUri) {
		if(encodedUri == null)
			return "";
		
		try {
			String decodedUri = URLDecoder.decode(encodedUri, "UTF-8");
			return decodedUri;
		}
		catch(UnsupportedEncodingException ex) {
			System.err.println(ex.toString());
			ex.printStackTrace(System.err);
			return encodedUri;
		}
	}
	
	/**
	 * Splits a string by one or more of the given delimiter characters. Empty substrings are skipped.
	 * The NUL character is always treated as a delimiter.
	 * 
	 * @param str The string to split.
	 * @param charDelimiters A list of characters to use as the delimiters.
	 * 
	 * @return An array of substrings seperated by the character delimiters.
	 */
	public static String[] split(String str, char[] charDelimiters) {
		if(isNullOrEmpty(str))
			return new String[0];
		
		ArrayList<String> subStrings = new ArrayList<String>();
		
		for(int i = 0; i < str.length(); i++) {
			// Progress until we find a non-delimiter
			while(i < str.length()) {
				char c = str.charAt(i);
				for(int k = 0; k < charDelimiters.length; k++)
				{
					if(c == charDelimiters[k])
					{
						c = '\0';
						break;
					}
				}
				
				// Done progressing
				if(c != '\0')
					break;
				
				i++;
			}
			
			// If there's more in the string to check
			if(i < str.length())
			{
				int j = 1;
				
				// Find the next delimiter
				while(i+j < str.length())
				{
					char c = str.charAt(i+j);
					for(int k = 0; k < charDelimiters.length; k++)
					{
						if(c == charDelimiters[k])
						{
							c = '\0';
							break;
						}
					}
					if(c == '\0')
						break;
					
					j++;
				}

				subStrings.add(str.substring(i, i+j));
				i += j;
			}
		}
		
		String[] subStringsArray = new String[subStrings.size()];
		subStrings.toArray(subStringsArray);
		
		return subStringsArray;
	}
	
	/**
	 * Returns the given string unless it is null, empty, or only whitespace, in which case the fallback is returned.
	 * 
	 * @param s The string to test.
	 * @param fallback The string to return if the tested string is null, empty, or only whitespace.
	 * 
	 * @return The tested string or the fallback.
	 */
	public static String fallbackIfNullOrWhiteSpace(String s, String fallback) {
		return Strings.isNullOrWhiteSpace(s) ? fallback : s;
	}
	
	/**
	 * Returns the given string unless it is null or empty, in which case the fallback is returned.
	 * 
	 * @param s The string to test.
	 * @param fallback The string to return if the tested string is null or empty.
	 * 
	 * @return The tested string or the fallback.
	 */
	public static String fallbackIfNullOrEmpty(String s, String fallback) {
		return Strings.isNullOrEmpty(s) ? fallback : s;
	}
	
	/**
	 * Returns the string form of the given object, or the fallback if the object or its string form is null.
	 * 
	 * @param o The object to test.
	 * @param fallback The string to return if the object or its string form is null.
	 * 
	 * @return The string form of the object or the fallback.
	 */
	public static String fallbackIfNull(Object o, String fallback) {
		if(o == null)
			return fallback;
		
		String str = o.toString();
		return str != null ? str : fallback;
	}
	
	/**
	 * Escapes a list of characters for the purposes of including them in an XML file.
	 * 
	 * @param unescapedText The text to escape.
	 * 
	 * @return The escaped strings.
	 */
	public static String escapeXml(String unescapedText) {
		StringBuffer sb = new StringBuffer();
		if(unescapedText != null)
		{
			for(int i = 0; i < unescapedText.length(); i++) {
				char c = unescapedText.charAt(i);
				if(c == '<')
					sb.append("&lt;");
				else if(c == '>')
					sb.append("&gt;");
				else if(c == '\"')
					sb.append("&quot;");
				else if(c == '\'')
					sb.append("&apos;");
				else if(c == '&')
					sb.append("&amp;");
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Gets a property. The system properties are checked first, then the given properties file
	 * located relative to the given class.
	 * 
	 * @param name The name of the property
	 * @param className The name of the class whose package should be searched.
	 * @param resourcesRelativePackageName The relative name of the properties file to look in.
	 * @param fallback The fallback if the property is null.
	 * 
	 * @return The value of the property, or the fallback if not found.
	 */
	public static String getProperty(String name, String className, String resourcesRelativePackageName, String fallback) {
		String value = System.getProperty(name);
		if(value != null)
			return value;
		
		InputStream versionStream = null;
		try {
			Class<?> appClass = Classes.loadClass(className);
			CodeSource classSource = appClass.getProtectionDomain().getCodeSource();
			URL classPath = classSource.getLocation();
			if(classPath.toString().endsWith(".jar")) {
				// Running from a .jar
				versionStream = appClass.getClassLoader().getResourceAsStream(resourcesRelativePackageName);
			}
			else {
				versionStream = (new URL(classPath, resourcesRelativePackageName)).openStream();
			}
			
			try {
				Properties strings = new Properties();
				strings.load(versionStream);
				String version = strings.getProperty(name);
				
				if(version == null)
					return fallback;
				else
					return version;
			}
			finally {
				try {
					versionStream.close();
				}
				catch(Exception ex) { }
			}
		}
		catch(Exception ex) {
			return fallback;
		}
	}
}
