package com.norletor.settingsprovider.contracts;

public interface ValidationContract {

    /**
     * Answer to a validation request, published in the "Response" column.
     */
    enum ResponseType {
        Allowed(0),
        Disallowed(1),
        Prompt(2);

        private final int value;

        ResponseType(int value) {
            this.value = value;
        }

        public int toInteger() {
            return value;
        }
    }
}
