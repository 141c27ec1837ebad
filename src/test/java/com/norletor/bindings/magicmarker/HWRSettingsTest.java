/*
 * Binds a real HWRService into the Robolectric application so that HWRSettings and HWRAssets reach
 * it, then checks the current locale round trip and the text asset install and uninstall through
 * their suspending calls. Each call goes through await, which starts it as a coroutine on this
 * thread and idles the main looper so the binding callbacks run before the result is read. The
 * service keeps its state between calls, so the order of the assertions matters. The locale starts
 * as en_US, and fr_FR is installed and then uninstalled, so the final uninstall is refused.
 */
package com.norletor.bindings.magicmarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import com.norletor.commonframework.handwritingrecognition.HWRLocale;
import com.norletor.commonframework.handwritingrecognition.LocaleStatus;
import com.norletor.hwrservice.HWRService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

@RunWith(RobolectricTestRunner.class)
public class HWRSettingsTest {

    @Test
    public void localeAndTextAssetsGoThroughTheHandwritingService() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.norletor.hwrservice", "com.norletor.hwrservice.HWRService");
        // A bindService for an intent naming this component gets the binder returned by onBind of
        // an HWRService set up in this process, so no real service has to start.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
                Robolectric.setupService(HWRService.class).onBind(null));
        HWRSettings settings = new HWRSettings(app);
        HWRAssets assets = new HWRAssets(app);

        assertEquals(HWRLocale.en_US, await(c -> settings.getCurrentLocale(c)));
        await(c -> settings.setCurrentLocale(HWRLocale.de_DE, c));
        assertEquals(HWRLocale.de_DE, await(c -> settings.getCurrentLocale(c)));

        await(c -> assets.installTextAssets(HWRLocale.fr_FR, c));
        // describe prints each status as "locale installed", so only fr_FR reads true right after
        // its install.
        assertEquals("[en_US false, de_DE false, fr_FR true]", describe(await(c -> assets.listTextAssets(c))));
        await(c -> assets.uninstallTextAssets(HWRLocale.fr_FR, c));
        assertEquals("[en_US false, de_DE false, fr_FR false]", describe(await(c -> assets.listTextAssets(c))));

        // The service's refusal comes back as the exception of the call.
        Exception refused = assertThrows(Exception.class, () -> await(c -> assets.uninstallTextAssets(HWRLocale.fr_FR, c)));
        assertEquals("Text assets not installed: fr_FR", refused.getMessage());
    }

    /**
     * Joins each status into "locale installed" in list order, so a whole list can be compared as
     * one string, e.g. "[en_US false]".
     */
    private static String describe(List<? extends LocaleStatus> statuses) {
        List<String> described = new ArrayList<>();
        for (LocaleStatus status : statuses) {
            described.add(status.getLocale() + " " + status.isInstalled());
        }
        return described.toString();
    }

    /** A suspending call of the program, given its continuation. */
    private interface Call<T> {
        /**
         * Returns either the result or the coroutine suspension marker, which is how a Kotlin
         * suspend function looks when called from Java.
         */
        Object call(Continuation<? super T> continuation) throws RemoteException;
    }

    /** Runs a suspending call on this (main) thread, letting the service connection come in. */
    private static <T> T await(Call<T> call) {
        // With the unconfined dispatcher and DEFAULT start, the block runs at once on this thread
        // until its first suspension. RemoteException is wrapped because the block cannot throw a
        // checked exception.
        Deferred<T> result = BuildersKt.async(GlobalScope.INSTANCE, Dispatchers.getUnconfined(), CoroutineStart.DEFAULT,
                (scope, continuation) -> {
                    try {
                        return call.call(continuation);
                    } catch (RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                });
        // Idling the main looper delivers the service connection and any posted resumption, so the
        // coroutine can finish. getCompleted throws if it has not finished, and it rethrows the
        // failure of a failed call, which is what the assertThrows above catches.
        ShadowLooper.idleMainLooper();
        return result.getCompleted();
    }
}
