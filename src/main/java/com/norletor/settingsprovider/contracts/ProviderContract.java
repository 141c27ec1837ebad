/*
 * Gives each provider flag its own bit value and packs a collection of flags into one int bitmask.
 */
package com.norletor.settingsprovider.contracts;

import java.util.Collection;

public interface ProviderContract {

    enum ProviderFlag {
        Hidden(1),
        Disabled(2);

        private final int value;

        ProviderFlag(int value) {
            this.value = value;
        }

        /**
         * ORs the values together, so Hidden plus Disabled gives 3, an empty collection gives 0,
         * and a repeated flag changes nothing.
         */
        public static int encode(Collection<ProviderFlag> flags) {
            int result = 0;
            for (ProviderFlag flag : flags) {
                result |= flag.value;
            }
            return result;
        }
    }
}
