/*
 * Line dash patterns, each with a package-visible integer code from 0 to 4.
 */
package com.norletor.cwbdocumentapi;

public enum DashStyle {
    Solid(0),
    Dash(1),
    Dot(2),
    DashDot(3),
    DashDotDot(4);

    int v;

    DashStyle(int v) {
        this.v = v;
    }
}
