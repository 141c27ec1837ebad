/*
 * Marker interface for a local input sink; it declares no methods.
 */
package com.norletor.kappprotocol.core;

public interface ILocalInputSink {
}
