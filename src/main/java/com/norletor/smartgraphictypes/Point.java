/*
 * Marker type for points; it declares no members, and SGTPointF implements it.
 */
package com.norletor.smartgraphictypes;

@SuppressWarnings("EmptyClass") public interface Point {
}
