package com.norletor.boardmobile.rclogger;

public final class R {
    private R() {
    }
}
