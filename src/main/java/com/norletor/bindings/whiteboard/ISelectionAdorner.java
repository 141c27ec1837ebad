package com.norletor.bindings.whiteboard;

import java.util.concurrent.Future;

/**
 * The handles drawn around the selected annotations.
 */
public interface ISelectionAdorner
{
    Future<Void> setState(AdornerState state);
    Future<AdornerState> getState();
}
