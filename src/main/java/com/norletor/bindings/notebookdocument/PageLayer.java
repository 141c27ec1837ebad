package com.norletor.bindings.notebookdocument;

/**
 * Part of a notebook page that NotebookAdapter.loadPage loads.
 */
public enum PageLayer
{
    Content
}
