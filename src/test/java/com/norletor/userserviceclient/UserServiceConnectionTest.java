/*
 * Checks UserServiceConnection against a UserService that Robolectric binds in process. Static
 * singletons are reset by reflection first, so the connection and its retrievers are built fresh.
 * Before sign-in, the user-info subject has not completed and the entitlement holds an error.
 * After sign-in, the user info completes with display name and email. A refresh through
 * getEntitlementSubjectWithUpdate then delivers exactly one value, still an error.
 */
package com.norletor.userserviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.norletor.smartsignin.service.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.AsyncSubject;

@RunWith(RobolectricTestRunner.class)
public class UserServiceConnectionTest {

    @Test
    public void getsUserInfoOnceSignedInWhileEntitlementsStayRefused() throws Exception {
        // The connection and the retrievers are one per process; this test starts a new one.
        ReflectionHelpers.setStaticField(UserServiceConnection.class, "sUserServiceConnectionInstance", null);
        ReflectionHelpers.setStaticField(EntitlementRetriever.class, "sEntitlementSubject", null);
        ReflectionHelpers.setStaticField(EntitlementRetriever.class, "sEntitlementServiceListener", null);
        ReflectionHelpers.setStaticField(UserInfoRetriever.class, "sAsyncSubject", null);
        Application app = RuntimeEnvironment.getApplication();
        UserService signIn = Robolectric.setupService(UserService.class);
        ComponentName name = new ComponentName("com.norletor.smartsignin", "com.norletor.smartsignin.service.UserService");
        // Binding an intent for the sign-in component returns the binder of the service set up
        // above, so the connection talks to it directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(name), name, signIn.onBind(null));
        UserServiceConnection.initUserServiceConnection(app);
        UserServiceConnection connection = UserServiceConnection.getInstance();

        AsyncSubject<UserInfo> user = connection.getUserInfoSubject();
        // Right after init the entitlement subject holds no value; it fills only once the main
        // looper runs.
        assertNull(connection.getEntitlementSubject().getValue());
        // Advances the main looper by two seconds so the bind and its replies are processed.
        idleMainLooper(2, TimeUnit.SECONDS);
        // Nobody is signed in: no user yet, and the entitlement is refused.
        assertFalse(user.hasComplete());
        assertTrue(connection.getEntitlementSubject().getValue().isError());

        signIn.signIn("u1", "", "Ada", "Lovelace", "ada@example.org");
        idleMainLooper(1, TimeUnit.SECONDS);
        // The AsyncSubject completes once, and its value is the user info from this sign-in.
        assertTrue(user.hasComplete());
        // The display name is the first and last names joined by a space.
        assertEquals("Ada Lovelace", user.getValue().getDisplayName());
        assertEquals("ada@example.org", user.getValue().getEmail());

        // A refresh is answered by the service, then the shared (refused) state is passed on.
        TestObserver<UserEntitlementState> refreshed = connection.getEntitlementSubjectWithUpdate().test();
        idleMainLooper();
        // Subscribing through test() and running the looper yields one value, the refused state,
        // since signing in left the entitlement unchanged.
        assertEquals(1, refreshed.valueCount());
        assertTrue(refreshed.values().get(0).isError());
    }
}
