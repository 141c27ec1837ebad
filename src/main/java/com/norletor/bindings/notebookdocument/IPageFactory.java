package com.norletor.bindings.notebookdocument;

/**
 * Builds the records of a page that NotebookAdapter.loadPage reads; the native loader reaches it
 * through its handle.
 */
public interface IPageFactory
{
    long getNativeHandle();
}
