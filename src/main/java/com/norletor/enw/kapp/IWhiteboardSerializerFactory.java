/*
 * Supplies whiteboard serializer instances to callers that need one.
 */
package com.norletor.enw.kapp;

public interface IWhiteboardSerializerFactory {
    IWhiteboardSerializer newSerializer();
}
