/*
 * Saves a document to a JSON string and restores it from one.
 */
package com.norletor.enw.whiteboardlite;

public interface IDocumentLite
{
    void restoreSaveDocumentFromJSON(String json);

    String saveDocumentToJSON();
}
