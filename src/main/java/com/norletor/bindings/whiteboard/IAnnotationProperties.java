package com.norletor.bindings.whiteboard;

import java.util.UUID;

/**
 * The id and key-value properties of one annotation of a list.
 */
public interface IAnnotationProperties
{
    UUID id();
    boolean keyExists(String key);
}
