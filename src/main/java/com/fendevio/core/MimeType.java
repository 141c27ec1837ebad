/*
 * Parses a MIME type string into a lowercased type and subtype. It detects a registration-tree
 * prefix and a structured-syntax suffix on the subtype, and collects attribute=value parameters,
 * unquoting quoted values. All parsing happens once, in the constructor, which also builds a
 * normalized content string from the media type and each parameter's re-serialized form. toString
 * returns that string, equals compares it with StringComparer.InvariantCulture, and hashCode
 * hashes it. Parameter.toString quotes a value only when it must, and unquote reads back what it
 * writes.
 */
package com.fendevio.core;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A parsed MIME type with its optional parameters.
 */
public class MimeType {

    /**
     * Checked in array order against the already lowercased subtype; the first matching prefix is
     * kept.
     */
    public static final String[] TREES = new String[] {"vnd.", "prs.", "x."};
    /**
     * Checked in array order with endsWith on the lowercased subtype; the first match is kept.
     */
    public static final String[] SUFFIXES = new String[] {"+xml", "+json", "+ber", "+der", "+fastinfoset", "+wbxml", "+zip", "+cbor"};
    public final String type;
    public final String mediaType;
    /**
     * Null rather than empty when no '=' follows the subtype.
     */
    public final Parameter[] parameters;
    public final String subtype;
    /**
     * Null when the subtype starts with none of TREES.
     */
    public final String tree;
    /**
     * Null when the subtype ends with none of SUFFIXES.
     */
    public final String suffix;
    /**
     * Normalized form: media type, then "; attribute=value" for each parameter in input order.
     */
    public final String content;

    /**
     * A null argument fails at length() with NullPointerException, and an argument without '/'
     * fails with IllegalArgumentException.
     */
    public MimeType(String mimeType) {
        int length = mimeType.length();
        int delim = mimeType.indexOf('/');
        if (delim < 0)
            throw new IllegalArgumentException(String.format(Locale.ROOT, "String \"%s\" is not a valid MIME type/subtype specification", mimeType));
        this.type = mimeType.substring(0, delim).trim().toLowerCase(Locale.ROOT);
        int start = delim+1;
        // The subtype ends at the first ';' after the slash, or at the end. For "Text/HTML;
        // Charset=UTF-8" this gives type "text" and subtype "html".
        delim = mimeType.indexOf(';', start);
        if (delim < 0)
            delim = length;
        this.subtype = mimeType.substring(start, delim).trim().toLowerCase(Locale.ROOT);
        this.mediaType = this.type + '/' + this.subtype;
        start = 0;
        while (start < TREES.length && !subtype.startsWith(TREES[start]))
            ++start;
        this.tree = (start < TREES.length) ? TREES[start] : null;
        start = 0;
        while (start < SUFFIXES.length && !subtype.endsWith(SUFFIXES[start]))
            ++start;
        this.suffix = (start < SUFFIXES.length) ? SUFFIXES[start] : null;
        start = delim + 1;
        ArrayList<Parameter> list = null;
        // Each round takes the attribute as the trimmed text between start and the next '=', reads
        // the value with unquote, then moves past the next ';'. A trailing ';' leaves start above
        // length and ends the loop.
        while (start < length && (delim = mimeType.indexOf('=', start)) >= 0) {
            StringBuffer buffer = new StringBuffer();
            int end = unquote(mimeType, length, delim + 1, buffer);
            if (list == null)
                list = new ArrayList<Parameter>();
            list.add(new Parameter(mimeType.substring(start, delim).trim().toLowerCase(Locale.ROOT), buffer.toString()));
            // The search starts at the index unquote returned. For a quoted value that is the
            // closing quote, so a ';' inside quotes never splits parameters.
            delim = mimeType.indexOf(';', end);
            if (delim < 0)
                delim = length;
            start = delim + 1;
        }
        if (list != null) {
            Parameter[] list2 = new Parameter[list.size()];
            for (int i = 0; i < list2.length; ++i)
                list2[i] = list.get(i);
            this.parameters = list2;
        } else {
            this.parameters = null;
        }
        // Built from the parsed list, not the raw input, so spacing becomes "; " and quotes appear
        // only where needed. For example, text/plain;charset="utf-8" becomes "text/plain;
        // charset=utf-8".
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.mediaType);
        if (list != null)
            for (Parameter parameter : list) {
                buffer.append(';');
                buffer.append(' ');
                buffer.append(parameter.toString());
            }
        this.content = buffer.toString();
    }

    public Parameter parameter(String attribute) {
        return parameter(attribute, 0);
    }

    /**
     * Scans from index start and returns the first parameter whose attribute compares equal under
     * StringComparer.InvariantCultureIgnoreCase. Returns null when there are no parameters or none
     * match.
     */
    public Parameter parameter(String attribute, int start) {
        if (this.parameters != null)
            for (; start < this.parameters.length; ++start)
                if (StringComparer.InvariantCultureIgnoreCase.compare(this.parameters[start].attribute, attribute) == 0)
                    return this.parameters[start];
        return null;
    }

    /**
     * Skips leading characters at or below space and appends the value to buffer. For a quoted
     * value it returns the index of the closing quote. For an unquoted value it returns the index
     * of the first space, control character or ';'. If only blanks remain, it returns length and
     * the value is empty.
     */
    private static int unquote(String string, int length, int start, StringBuffer buffer) {
        while (start < length && string.charAt(start) <= ' ')
            ++start;
        if (start >= length)
            return length;
        if (string.charAt(start) == '"') {
            ++start;
            boolean escaped = false;
            boolean unclosed = true;
            for (; start < length; ++start) {
                char ch = string.charAt(start);
                if (escaped) {
                    buffer.append(ch);
                    escaped = false;
                } else if (ch == '\\') {
                    escaped = true;
                } else if (ch == '"') {
                    unclosed = false;
                    break;
                } else {
                    buffer.append(ch);
                }
            }
            // Fails on input such as a="x (no closing quote) or a="x\ (a backslash at the end).
            if (escaped || unclosed)
                throw new IllegalArgumentException("Improperly terminated parameter value.");
        } else {
            while (start < length) {
                char ch = string.charAt(start);
                if (ch <= ' ' || ch == ';')
                    break;
                buffer.append(ch);
                ++start;
            }
        }
        return start;
    }

    @Override
    public String toString() {
        return this.content;
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof MimeType && StringComparer.InvariantCulture.compare(this.content, ((MimeType) that).content) == 0;
    }

    @Override
    public int hashCode() {
        return this.content.hashCode();
    }

    public static class Parameter {
        public final String attribute;
        public final String value;
        public Parameter(String attribute, String value) {
            this.attribute = attribute;
            this.value = value;
        }
        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(this.attribute);
            buffer.append('=');
            int length = this.value.length();
            // An empty value is forced into quotes so it serializes as attribute="" rather than
            // attribute=.
            boolean quoted = (length == 0);
            for (int i = 0; !quoted && i < length; ++i) {
                char ch = this.value.charAt(i);
                switch (ch) {
                    case '=':
                    case '/':
                    case '<':
                    case '>':
                    case '@':
                    case '[':
                    case '\\':
                    case ']':
                    case '?':
                    case '"':
                    case ':':
                    case ',':
                    case ';':
                    case ')':
                    case '(':
                        quoted = true;
                        break;
                    default:
                        // Spaces and control characters also force quoting. The loop stops as soon
                        // as quoted is true, so a later ordinary character cannot reset it.
                        quoted = (ch <= ' ');
                        break;
                }
            }
            if (quoted) {
                buffer.append('"');
                for (int i = 0; i < length; ++i) {
                    char ch = this.value.charAt(i);
                    // Backslash-escapes quotes, backslashes and control characters, so the value
                    // a"b is written as "a\"b" and unquote restores it.
                    if (ch < ' ' || ch == '\\' || ch == '"')
                        buffer.append('\\');
                    buffer.append(ch);
                }
                buffer.append('"');
            } else {
                buffer.append(this.value);
            }
            return buffer.toString();
        }
    }
}
