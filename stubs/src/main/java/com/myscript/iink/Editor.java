package com.myscript.iink;

/**
 * Stand-in for the recognition engine's editor (part of the Engine stand-in). With no recognizer
 * behind it, converting and exporting are refused.
 */
public class Editor {
    private final Configuration configuration = new Configuration();
    private ContentPart part;

    Editor() {
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setFontMetricsProvider(IFontMetricsProvider provider) {
    }

    public void setViewSize(int width, int height) {
    }

    public void setTheme(String theme) {
    }

    public ContentPart getPart() {
        return part;
    }

    public void setPart(ContentPart part) {
        this.part = part;
    }

    /**
     * Drops the events, while the iink Editor feeds them to the current part as pen strokes.
     */
    public void pointerEvents(PointerEvent[] pointerEvents, boolean processGestures) {
    }

    public ConversionState[] getSupportedTargetConversionStates(Object block) {
        return new ConversionState[]{ConversionState.DIGITAL_EDIT};
    }

    public void convert(Object block, ConversionState targetState) {
        throw new UnsupportedOperationException("no recognizer");
    }

    public void waitForIdle() {
    }

    public String export_(Object block, MimeType mimeType) {
        throw new UnsupportedOperationException("no recognizer");
    }

    public void export_(Object block, String path, MimeType mimeType, IImageDrawer imageDrawer) {
        throw new UnsupportedOperationException("no recognizer");
    }

    public void clear() {
    }

    public void close() {
        part = null;
    }
}
