/*
 * Lists device models, each with a fixed integer code returned by asInteger, and groups them into
 * families: the 811 platform is iQH811 and iQV811, the 995 platform is iQM995, and both count as
 * scaler boards.
 */
package com.norletor.commonframework;

public enum ModelType {
    Unknown(-1),
    AM30(0),
    AM40(1),
    AM50(2),
    iQH811(3),
    iQV811(4),
    HM2K(5),
    BSQ(6),
    iQM995(7);

    private final int code;

    ModelType(int code) {
        this.code = code;
    }

    public int asInteger() {
        return this.code;
    }

    public boolean isPlatform811() {
        return this == iQH811 || this == iQV811;
    }

    public boolean isPlatform995() {
        return this == iQM995;
    }

    public boolean isScalerBoard() {
        return isPlatform811() || isPlatform995();
    }

    public boolean isAMx() {
        return this == AM30 || this == AM40 || this == AM50;
    }
}
