package com.myscript.iink;

/**
 * Stand-in for the licensed handwriting recognition engine (not on Maven Central). Like the real
 * engine's licence check it refuses every certificate, so no engine and nothing made by one exists.
 */
public class Engine {
    private final Configuration configuration = new Configuration();

    private Engine() {
    }

    public static Engine create(byte[] certificate) {
        throw new IllegalArgumentException("invalid certificate");
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public ContentPackage openPackage(String fileName) {
        return new ContentPackage();
    }

    public ContentPackage createPackage(String fileName) {
        return new ContentPackage();
    }

    public Renderer createRenderer(float dpiX, float dpiY, Object target) {
        return new Renderer();
    }

    public Editor createEditor(Renderer renderer) {
        return new Editor();
    }
}
