package com.myscript.iink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the recognition engine's editor (part of the Engine stand-in). It collects the pen
 * events it is given; with no recognizer behind it, converting and exporting are refused.
 */
public class Editor {
    private final Configuration configuration = new Configuration();
    private final List<PointerEvent> events = new ArrayList<>();
    private IFontMetricsProvider fontMetricsProvider;
    private ContentPart part;
    private String theme;
    private int viewWidth;
    private int viewHeight;

    Editor() {
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setFontMetricsProvider(IFontMetricsProvider provider) {
        fontMetricsProvider = provider;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public ContentPart getPart() {
        return part;
    }

    public void setPart(ContentPart part) {
        this.part = part;
    }

    public void pointerEvents(PointerEvent[] pointerEvents, boolean processGestures) {
        events.addAll(Arrays.asList(pointerEvents));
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
        events.clear();
    }

    public void close() {
        part = null;
    }
}
