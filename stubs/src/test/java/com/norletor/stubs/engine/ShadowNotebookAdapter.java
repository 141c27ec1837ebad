package com.norletor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the notebook reader of the bindings engine (cwb-bindings-android): each
 * initialize gives a new non-zero handle, since NotebookAdapter treats a 0 handle as closed.
 */
@Implements(className = "com.norletor.bindings.notebookdocument.NotebookAdapter", isInAndroidSdk = false)
public class ShadowNotebookAdapter {
    private static final AtomicLong lastHandle = new AtomicLong();

    @Implementation
    protected static long initialize() {
        return lastHandle.incrementAndGet();
    }
}
