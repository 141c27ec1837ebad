package com.norletor.settingsprovider.lockdown;

/**
 * How a field or provider behaves while the board is locked down: hidden, still usable, or
 * showing the owner's (default user's) value.
 */
public enum LockdownBehavior {
    Invisible(0),
    Accessible(1),
    OwnerValue(2);

    private final int value;

    LockdownBehavior(int value) {
        this.value = value;
    }

    public int toInteger() {
        return value;
    }
}
