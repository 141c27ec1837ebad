/*
 * Image fill modes: scale to fit (0) or repeat (1).
 */
package com.norletor.cwbdocumentapi;

public enum ImageFillStyle {
    ScaleToFit(0),
    Repeat(1);

    int v;

    ImageFillStyle(int v) {
        this.v = v;
    }
}
