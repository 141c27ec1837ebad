package com.norletor.userserviceclient;

/**
 * The signed-in user as the user service reports it.
 */
public class UserInfo {
    private final String displayName;
    private final String email;

    public UserInfo(String displayName, String email) {
        this.displayName = displayName;
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
