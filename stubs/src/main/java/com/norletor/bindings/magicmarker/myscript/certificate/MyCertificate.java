package com.norletor.bindings.magicmarker.myscript.certificate;

/**
 * Stand-in for the recognition engine's licence certificate. It holds no certificate, so the
 * engine's licence check refuses it.
 */
public final class MyCertificate {
    private MyCertificate() {
    }

    public static byte[] getBytes() {
        return new byte[0];
    }
}
