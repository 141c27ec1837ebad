package com.fendevio.kapp.network;

public final class R {
    private R() {}
}
