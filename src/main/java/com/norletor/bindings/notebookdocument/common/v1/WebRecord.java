package com.norletor.bindings.notebookdocument.common.v1;

/**
 * A web content record of a notebook page, handed over by the native page factory.
 */
public class WebRecord
{
}
