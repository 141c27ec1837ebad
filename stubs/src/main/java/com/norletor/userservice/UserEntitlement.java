package com.norletor.userservice;

/**
 * Stand-in for the sign-in app's entitlement parcelable (another app's type). The client only
 * passes it on, so it carries no fields.
 */
public class UserEntitlement {
}
