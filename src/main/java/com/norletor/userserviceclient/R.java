package com.norletor.userserviceclient;

public final class R {

    private R() {}

    public static final class string {
        public static final int app_name=0x7f0e003a;

        private string() {}
    }

}
