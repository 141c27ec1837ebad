package com.norletor.bindings.whiteboard.document;

/**
 * The whiteboard's document. Its records are read and changed through a gateway for one CWB record
 * version.
 */
public interface IDocument
{
	IDocumentGateway getDocumentGateway(int cwbRecordVersion);
}
