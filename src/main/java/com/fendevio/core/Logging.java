/*
 * Provides a small logging facade. Callers get a process-wide default from getDefault, which
 * starts as, and falls back to, a NullLogging that discards everything. The i, w and e methods
 * pass a fixed Verbosity to the abstract log methods. ConsoleLogging writes each message as a
 * fixed-width header plus an indented body to a PrintStream; instances made by retag hold no
 * stream and forward to the instance that owns one. JavaLogging hands the same calls to a
 * java.util.logging Logger, and closed ConsoleLogging and JavaLogging instances silently drop
 * further output.
 */
package com.fendevio.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Platform-agnostic support for logging of text.
 * 
 * @see JavaLogging
 * @see ConsoleLogging
 */
public abstract class Logging {
    private static Logging global = new NullLogging();
    /**
     * A null argument installs a fresh NullLogging, so getDefault never returns null.
     */
    public static synchronized void    setDefault( Logging global ) { Logging.global = global == null ? new NullLogging() : global; }
    public static synchronized Logging getDefault() { return global; }
    
    /**
     * Owner tag: ConsoleLogging prints it before the per-call subtag, and JavaLogging puts it
     * before the '/'.
     */
    private final String tag;
    
    protected Logging( String tag ) { this.tag = tag; }
    
    /**
     * Prints the trace into memory with the charset UTF8.CHARSET names, then decodes it with
     * UTF8.decode. A null Throwable gives an empty string, and so does any failure creating the
     * stream.
     */
    public static String printStackTrace( Throwable t ) {
        if( t == null ) return "";
        
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        
        try {
            PrintStream ps = new PrintStream( bytes, true, UTF8.CHARSET.name() );
            try {
                t.printStackTrace( ps );
                ps.flush();
            }
            finally {
                ps.close();
            }
        }
        catch( Exception e ) { return ""; } // fail silently
        
        return UTF8.decode( bytes.toByteArray() );
    }
    
    /// <summary> verbosity of log information </summary>
    public static class Verbosity implements Comparable<Verbosity> {
        private final String name;
        /**
         * Ordering, equality and hashing all use this value; the name is only for display and name
         * lookup.
         */
        private final int pri;
        public Verbosity( String name, int priority ) {
            this.name = name;
            this.pri  = priority;
        }
        @Override public String toString() { return name; }
        @Override public int    hashCode() { return pri;  }
        /**
         * The argument goes through valueOf first, so INFO.equals(4) is true, equals(null) is
         * false, and two instances with different names but the same priority are equal. hashCode
         * stays consistent by returning pri.
         */
        @Override public boolean equals( Object other ) {
            return compareTo( Verbosity.valueOf( other ) ) == 0;
        }
        
        /**
         * Only these three are returned by values() and matched by name, and JavaLogging maps only
         * these exact instances to their own Levels.
         */
        public final static Verbosity INFO  = new Verbosity( "INFO", 4 ),
                                      WARN  = new Verbosity( "WARN", 5 ),
                                      ERROR = new Verbosity( "ERROR",6 );
        public static Verbosity[] values() {
            return new Verbosity[] { INFO, WARN, ERROR };
        }
        /**
         * Takes a Verbosity as it is, a Number by priority, or text by name or in VERBOSITY_0x hex
         * form. Unmatched input still yields a new instance; only null input returns null.
         */
        public static Verbosity valueOf( Object value ) {
            if( value == null ) return null;
            if( value instanceof Verbosity ) return (Verbosity)value;
            if( value instanceof Number ) {
                int i = ((Number)value).intValue();
                Verbosity[] all = values();
                for( int j=0; j<all.length; ++j ) if( i == all[j].pri ) return all[j];
                
                // For example, 7 gives the name VERBOSITY_0x00000007, which the hex branch below
                // parses back to priority 7.
                return new Verbosity( String.format( Locale.ROOT, "VERBOSITY_0x%08X", i), i );
            }
            String s = value.toString();
            
            // look for a name match, ignoring case:
            Verbosity[] all = values();
            for( int i=0; i<all.length; ++i )
                if( StringComparer.InvariantCultureIgnoreCase.compare( s, all[i].name ) == 0 ) return all[i];
            
            // or match a hex-encoded int:
            final Pattern HEX = Pattern.compile( "VERBOSITY_0x([0-9A-Fa-f]+)", Pattern.CASE_INSENSITIVE );
            Matcher m = HEX.matcher( s );
            
            if( m.matches() ) {
                int pri = (int)Long.parseLong( m.group(1), 16 );
                // The whole name is upper-cased, so "verbosity_0x1f" becomes VERBOSITY_0X1F with
                // priority 31.
                return new Verbosity( s.toUpperCase( Locale.ROOT ), pri );
            }
            
            // fall back to "empty" but to-string matchable:
            return new Verbosity( s, 0 );
        }
        public int intValue() { return pri; }
        public int compareTo( Verbosity other ) { return compare( this, other ); }
        public static int compare( Verbosity v1, Verbosity v2 ) {
            // Sorts by ascending priority with null after every non-null value; two nulls are
            // equal.
            if( v1 == null ) return v2 == null ? 0 : 1;
            if( v2 == null ) return -1;
            return v1.pri - v2.pri;
        }
    }
    
    public String tag() { return tag; }
    
    /**
     * Each of i, w and e fixes the verbosity and returns whatever log returns.
     */
    public Logging i( String tag, String fmt, Object... params  ) {
        return log( Verbosity.INFO, tag, fmt, params );
    }
    public Logging i( String tag, Throwable t, String fmt, Object... params  ) {
        return log( Verbosity.INFO, tag, t, fmt, params );
    }
    public Logging w( String tag, String fmt, Object... params  ) {
        return log( Verbosity.WARN, tag, fmt, params );
    }
    public Logging w( String tag, Throwable t, String fmt, Object... params  ) {
        return log( Verbosity.WARN, tag, t, fmt, params );
    }
    public Logging e( String tag, String fmt, Object... params  ) {
        return log( Verbosity.ERROR, tag, fmt, params );
    }
    public Logging e( String tag, Throwable t, String fmt, Object... params  ) {
        return log( Verbosity.ERROR, tag, t, fmt, params );
    }
    /** Log a message with the given verbosity. It is preferred to use
     * {@link #i(String, String, Object...)} or {@link #w(String, String, Object...)} or
     * {@link #e(String, String, Object...)}.
     * 
     * @param countable verbosity of the message
     * @param tag used to categorize messages into classes that are additionally filter-able by the caller
     * @param fmt Formats message using tokens
     * @param params
     * @return self, for chaining calls
     */
    public abstract Logging log( Verbosity countable, String tag, String fmt, Object... params );
    public abstract Logging log( Verbosity countable, String tag, Throwable t, String fmt, Object... params );
    
    /**
     * close stops further output, dump returns a file holding the output or null where the
     * implementation has none, and retag returns a logger with another owner tag.
     */
    public abstract void close();
    public abstract File dump();
    public abstract Logging retag( String tag );
    
    /** emit provides a diagnostic plain-text output suitable for formatting by non-logging-specific
     * mechanisms. ConsoleLogging emits plain-text, whereas JavaLogging logs the provided
     * text at {@link Level#CONFIG}.
     * 
     * @param plainText
     * @return self, for chaining calls
     */
    public abstract Logging emit( String plainText );
    
    /**
     * Writes to its own PrintStream, or forwards to the root instance it was retagged from; all
     * children share the root's stream and hr state.
     */
    public static class ConsoleLogging extends Logging {
        private static final char HR_CHAR = '\u2550';
        private static final int HR_WIDTH = 119;
        private static final char ELLIPSIS = '\u2026';
        private static final int PRI_FIELD_WIDTH = 8;
        private static final int TS_FIELD_WIDTH = 16;
        /**
         * When tag and subtag do not fit together, each is cut to these widths, ellipsis included.
         */
        private static final int SOURCE_FIELD_WIDTH = 88; // Tag/SubTag
        private static final int SOURCE_TAG_SUBFIELD_WIDTH = 34;
        private static final int SOURCE_CONTEXT_SUBFIELD_WIDTH = 52;
        
        /**
         * With these settings no rule line is printed, and the message starts on the line after
         * the header.
         */
        private static final boolean USE_HR = false, CONTENT_FIRST_LINE = false,
            ALIGN_CONTENT_UNDER_SOURCE = true;
        
        private static final int ALIGN_CONTENT_INDENTATION = 2;
        private static final String CONTENT_INDENTATION;
        private static final String HR;
        static {
            StringBuffer hr = new StringBuffer(HR_WIDTH);
            
            for( int i=0; i<HR_WIDTH; ++i ) hr.append( HR_CHAR );
            
            // The rule string is built regardless, but HR stays null while USE_HR is false.
            HR = USE_HR ? hr.toString() : null;
            
            // indentation:
            StringBuffer ci = new StringBuffer( ALIGN_CONTENT_INDENTATION );
            for( int i=0; i<ALIGN_CONTENT_INDENTATION; ++i ) ci.append( ' ' );
            // indent content past the priority and timestamp fields:
            for( int j=0; j<PRI_FIELD_WIDTH + TS_FIELD_WIDTH; ++j ) ci.append( ' ' );
            // 2 + 8 + 16 = 26 spaces.
            CONTENT_INDENTATION = ci.toString();
        }
        
        /**
         * ps is null in retagged children and after close; parent is always a root instance.
         */
        private PrintStream ps;
        private ConsoleLogging parent;
        private String hr;
        /**
         * Decides whether close also closes ps.
         */
        private boolean closable;
        
        public ConsoleLogging( String tag ) {
            // The stream comes from PrintStreams.open("default"), and this logger never closes it
            // because closable is false.
            this( tag, PrintStreams.open( "default" ), false );
        }
        public ConsoleLogging( String tag, PrintStream ps ) {
            this( tag, ps, false );
        }
        public ConsoleLogging( String tag, PrintStream ps, boolean closablePrintStream ) {
            super( tag );
            this.ps = ps;
            closable = closablePrintStream;
        }
        /**
         * A retagged child has no stream of its own, so all its output goes through parent.
         */
        private ConsoleLogging( String tag, ConsoleLogging parent ) {
            super( tag );
            this.parent = parent;
        }

        /**
         * Formats a log line: priority, timestamp in brackets and tag/subtag, each padded or cut
         * with an ellipsis to a fixed field width, followed by a colon and the message on the next
         * line, indented. A subtag starting with '\b' is appended to the tag without the '/'.
         * 
         * @param priority
         * @param timestamp
         * @param tag
         * @param subtag
         * @param message
         * @return the formatted line
         */
        public static String format( String priority, long timestamp, String tag, String subtag, String message ) {
            StringBuffer s = new StringBuffer();
            
            // priority field, padded to PRI_FIELD_WIDTH:
            if( priority.length() > PRI_FIELD_WIDTH-2 ) {
                // A priority longer than 6 characters keeps its first 5 plus an ellipsis, so with
                // the colon it never exceeds 8 columns.
                s.append( priority.substring( 0, PRI_FIELD_WIDTH-3 ) );
                s.append( ELLIPSIS );
            }
            else s.append( priority );
            s.append( ':' );
            // Pads to 8 columns: "ERROR" plus the colon is 6 wide, so the loop runs for i=6 and 7
            // and adds two spaces.
            for( int i=(Math.min( priority.length(), PRI_FIELD_WIDTH-2 )+1);i<PRI_FIELD_WIDTH; ++i ) s.append( ' ' );
            
            // timestamp field, padded to TS_FIELD_WIDTH:
            String sTimestamp = Long.toString( timestamp );
            s.append( '[' );
            if( sTimestamp.length() > TS_FIELD_WIDTH - 3 ) {
                s.append( sTimestamp.substring( TS_FIELD_WIDTH - 4 ) );
                s.append( ELLIPSIS );
            }
            else s.append( sTimestamp );
            s.append( ']' );
            // Pads the bracketed value to 16 columns; a 13-digit millisecond count is 15 wide with
            // brackets, so this adds one space.
            for( int i=sTimestamp.length()+2;i<TS_FIELD_WIDTH;++i ) s.append( ' ' );
            
            // source field: tag and subtag are cut to their subfields if both do not fit:
            int nTag = tag.length(), nSubTag = subtag.length();
            // A lone "\b" subtag is not treated as a marker and is printed after a '/'.
            boolean bMarkerSubtag = nSubTag > 1 && subtag.charAt(0)=='\b';
            if( bMarkerSubtag ) { nSubTag--; subtag = subtag.substring(1); }
            int nSepTagSubtag = bMarkerSubtag ? 2 : 3;
            
            // If the tag can fit the whole thing, let it be:
            if( (nTag + nSubTag + nSepTagSubtag) < SOURCE_FIELD_WIDTH ) {
                // Nothing is padded after the source field, since the message follows on the next
                // line.
                s.append( tag );
                if( !bMarkerSubtag )
                    s.append( '/' );
                s.append( subtag );
            }
            else if( (nTag > SOURCE_TAG_SUBFIELD_WIDTH) && (nSubTag > SOURCE_CONTEXT_SUBFIELD_WIDTH) ) {
                // For example, a 40-character tag and a 60-character subtag become 33 characters
                // plus an ellipsis, '/', then 51 characters plus an ellipsis.
                s.append( tag.substring( 0, SOURCE_TAG_SUBFIELD_WIDTH - 1 ) );
                s.append( ELLIPSIS );
                if( !bMarkerSubtag )
                    s.append( '/' );
                s.append( subtag.substring( 0, SOURCE_CONTEXT_SUBFIELD_WIDTH - 1 ) );
                s.append( ELLIPSIS );
            }
            else if( nSubTag > SOURCE_CONTEXT_SUBFIELD_WIDTH ) {
                // Only the subtag is too long; the tag here is at most 34 characters and is kept
                // whole.
                s.append( tag );
                if( !bMarkerSubtag )
                    s.append( '/' );
                s.append( subtag.substring( 0, SOURCE_CONTEXT_SUBFIELD_WIDTH - 1 ) );
                s.append( ELLIPSIS );
            }
            else {
                // The subtag fits in 52 columns but the total does not, which forces the tag to be
                // at least 33 characters, so this cut stays within it.
                s.append( tag.substring( 0, SOURCE_TAG_SUBFIELD_WIDTH - 1 ) );
                s.append( ELLIPSIS );
                if( !bMarkerSubtag )
                    s.append( '/' );
                s.append( subtag );
            }
            
            s.append( ':' );
            
            // write the message:
            if( ALIGN_CONTENT_UNDER_SOURCE && !CONTENT_FIRST_LINE ) s.append( '\n' ).append( CONTENT_INDENTATION );
            else if( ALIGN_CONTENT_UNDER_SOURCE || CONTENT_FIRST_LINE ) s.append( ' ' );
            
            // The caller has already indented the continuation lines of message.
            s.append( message );
            
            return s.toString();
        }
        public static String indent( String multiLineMessage ) {
            return indent( multiLineMessage, CONTENT_INDENTATION );
        }
        /**
         * Inserts indentation after every newline, a trailing one included, so continuation lines
         * line up with the first; text without newlines is returned unchanged.
         */
        private static String indent( String multiLineMessage, String indentation ) {
            if( -1 == multiLineMessage.indexOf( '\n' ) ) {
                return multiLineMessage;
            }
            
            final int len = multiLineMessage.length();
            final StringBuffer msg = new StringBuffer(len);
            
            for( int i=0; i<len; ++i ) {
                final char c = multiLineMessage.charAt(i);
                msg.append( c ); if( c == '\n' ) msg.append( indentation );
            }
            
            return msg.toString();
        }
        
        @Override public Logging retag( String tag ) {
            synchronized( this ) {
                // Always points the child at the root, so retagging a child builds no chain and
                // the new tag replaces the owner tag rather than extending it.
                return new ConsoleLogging( tag, parent != null ? parent : this );
            }
        }
        
        @Override public Logging log( Verbosity verbosity, String tag, String msg, Object... params ) {
            return log( verbosity, tag, null, msg, params );
        }
        @Override public Logging log( Verbosity verbosity, String tag, Throwable error, String msg, Object... params ) {
            synchronized( this ) {
                if( parent != null ) {
                    // Passes this instance's tag as the owner tag, and the root writes while
                    // holding the lock on its stream.
                    parent.log( this.tag(), verbosity, tag, error, msg, params );
                }
                else {
                    log( this.tag(), verbosity, tag, error, msg, params );
                }
            }
            return this;
        }
        private void log( String ownerTag, Verbosity verbosity, String tag, Throwable error, String msg, Object... params ) {
            // Locking ps serializes the root and all its children, so header, body and stack trace
            // stay together; nothing is written once ps is null.
            if( ps != null ) synchronized( ps ) {
                if( hr != null )
                    ps.println( hr );
                
                // Without params the message is printed verbatim, so '%' needs no escaping; with
                // params it goes through String.format.
                final String message = (params == null || params.length <= 0) ? msg : String.format( Locale.ROOT, msg, params );
                
                ps.println( format( verbosity.toString(), System.currentTimeMillis(), ownerTag, tag, indent( message, CONTENT_INDENTATION ) ) );
                
                if( error != null )
                    ps.println( indent( Logging.printStackTrace( error ), CONTENT_INDENTATION ) );
                
                // Arms the rule line for the next message, and emit clears it so no rule follows
                // plain text.
                hr = HR; // line separator line before message...
            }
        }
        
        /**
         * Only a stream passed with closablePrintStream true is closed. Either way this instance
         * stops writing, and children of a closed root go silent because they write through its
         * stream.
         */
        @Override public void close() {
            synchronized( this ) {
                if( closable ) {
                    PrintStreams.close( ps );
                }
                
                ps = null;
                parent = null;
            }
        }
        
        /**
         * Prefixes every line of plainText with "# " and frames it with blank lines, without the
         * header.
         */
        @Override public Logging emit( String plainText ) {
            if( parent != null )
                parent.emit( plainText );
            else synchronized( this ) {
                if( ps != null ) synchronized( ps ) {
                    ps.println();
                    ps.print( "# " ); ps.println( indent( plainText, "# " ) );
                    ps.println();
                    
                    hr = null;
                }
            }
            return this;
        }
        /**
         * Copies the file behind the stream to a new temporary file and returns it; returns null
         * when closed or when the copy fails.
         */
        @Override public File dump() {
            if( parent != null ) return parent.dump();
            
            synchronized( this ) {
                if( ps == null ) {
                    return null;
                }
                
                File f = null;
                
                synchronized( ps ) {
                    PrintStream[] teed = PrintStreams.getTeedStreams( ps );
                    PrintStream target = ps;
                    
                    // When the stream is teed, the file behind the last of the teed streams is the
                    // one copied.
                    if( teed != null && teed.length > 0 )
                        target = teed[teed.length-1];
                    
                    File input = PrintStreams.getClamshelledFile( target );
                    
                    // Flushing first makes pending output reach the file before it is copied.
                    if( input != null )
                        target.flush();
                    
                    try {
                        f = Filesystems.createTempFile();
                        FileInputStream is = new FileInputStream( input );
                        try {
                            FileOutputStream os = new FileOutputStream( f );
                            try {
                                Streams.transfer( is, os );
                            }
                            finally {
                                os.close();
                            }
                        }
                        finally {
                            is.close();
                        }
                    }
                    catch( Exception e ) {
                        // Logging here re-enters the monitors on this and ps, which Java allows on
                        // the same thread; the partial temporary file is then removed.
                        e( "ConsoleLogging", e, "failed to dump to temporary file" );
                        if( f != null ) f.delete();
                        f = null;
                    }
                }
                
                return f;
            }
        }
    }
    /**
     * Retagged copies share the same Logger, but each can be closed on its own.
     */
    public static class JavaLogging extends Logging {
        private Logger logger;
        
        public JavaLogging( String tag, Logger logger ) {
            super( tag );
            this.logger = logger;
        }
        /**
         * Compares by identity, so only the INFO and WARN constants get their own Levels; every
         * other Verbosity, even one equal by priority, becomes SEVERE.
         */
        private static Level level( Verbosity v ) {
            if( v == Verbosity.INFO ) return Level.INFO;
            if( v == Verbosity.WARN ) return Level.WARNING;
            return Level.SEVERE;
        }
        
        @Override public Logging retag( String tag ) {
            return new JavaLogging( tag, logger );
        }
        @Override public Logging log( Verbosity verbosity, String tag, String msg, Object... params ) {
            synchronized( this ) {
                // Locking the Logger serializes calls from every JavaLogging instance that shares
                // it.
                if( logger != null ) synchronized( logger ) {
                    logger.log( level(verbosity), content(tag(), tag, msg, params) );
                }
            }
            return this;
        }
        @Override public Logging log( Verbosity verbosity, String tag, Throwable t, String msg, Object... params ) {
            synchronized( this ) {
                if( logger != null ) synchronized( logger ) {
                    logger.log( level(verbosity), content(tag(), tag,  msg, params), t );
                }
            }
            return this;
        }
        private static String content( String tag, String subtag, String content, Object... params ) {
            // Unlike ConsoleLogging, this always runs String.format, so a literal '%' must be
            // written as "%%" even when there are no params.
            return tag + "/" + subtag + ": " + String.format( Locale.ROOT, content, params );
        }
        @Override public void close() {
            synchronized( this ) {
                // Later log and emit calls on this instance do nothing, while other instances
                // sharing the Logger keep working.
                logger = null;
            }
        }
        @Override public Logging emit( String plainText ) {
            synchronized( this ) {
                if( logger != null ) synchronized( logger ) {
                    // CONFIG ranks below INFO, so this appears only when the Logger lets CONFIG
                    // records through.
                    logger.log( Level.CONFIG, plainText );
                }
            }
            return this;
        }
        @Override public File dump() {
            return null;
        }
    }
    /**
     * Discards everything; retag returns the same instance because the tag is never used.
     */
    public static class NullLogging extends Logging {
        public NullLogging() {
            super( "" );
        }
        
        @Override public Logging log( Verbosity countable, String tag, String msg, Object... params ) { return this; }
        @Override public Logging log( Verbosity countable, String tag,  Throwable t, String msg, Object... params ) {
            return this;
        }
        @Override public void close() { }
        @Override public Logging retag(String tag) { return this; }
        @Override public Logging emit( String plainText ) { return this; }
        @Override public File dump() { return null; }
    }
}
