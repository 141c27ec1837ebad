package com.norletor.settingsprovider;

/**
 * A drawable named by package and entry name, so another app can resolve it with
 * Resources.getIdentifier.
 */
public class ResourceID {
    private final String packageName;
    private final String entryName;

    public ResourceID(String packageName, String entryName) {
        this.packageName = packageName;
        this.entryName = entryName;
    }

    @Override
    public String toString() {
        return packageName + ":drawable/" + entryName;
    }
}
