package com.norletor;

public final class R {

	private R() {} // Do not allow to instantiate

    /**
     * The application name
     */
    public static final class string {
        private string() {} // Do not allow to instantiate

        public final static int app_name = 0x7f0e003a;
    }
}
