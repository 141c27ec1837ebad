/*
 * Wraps an entitlement result in which a null entitlement marks the error state. Instances come
 * only from the two static factories.
 */
package com.norletor.userserviceclient;

import com.norletor.userservice.UserEntitlement;

public class UserEntitlementState {
    UserEntitlement userEntitlement;

    private UserEntitlementState(){}

    public static UserEntitlementState createWith(UserEntitlement userEntitlement){
        UserEntitlementState state = new UserEntitlementState();
        state.userEntitlement = userEntitlement;

        return state;
    }

    public static UserEntitlementState createErrorState(){
        UserEntitlementState state = new UserEntitlementState();
        state.userEntitlement = null;

        return state;
    }

    public boolean isError() {
        // createWith(null) also yields a state for which isError() is true.
        return userEntitlement == null;
    }

    public UserEntitlement getEntitlement() {
        return userEntitlement;
    }
}
