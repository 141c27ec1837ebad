/*
 * Gradient directions, each with a package-visible integer code from 0 to 3.
 */
package com.norletor.cwbdocumentapi;

public enum GradientType {
    LinearHorizontal(0),
    LinearVertical(1),
    LinearForwardDiagonal(2),
    LinearBackwardDiagonal(3);

    int v;

    GradientType(int v) {
        this.v = v;
    }
}
