/*
 * Checks what the application does as a process, with a fresh AppHost before each test and
 * AppHost.endProcess after it. One test writes a thumbnail twice for a new lobby entry and expects
 * a .Acetate file in its folder and exactly one NEW_KAPP_FILE broadcast. Another checks that
 * Crashlytics has collection on, a user id and exactly three custom keys. The last starts
 * MainActivity as the home screen and expects it to finish when the HomeScreen alias component is
 * disabled, and to finish at once when started while the alias is disabled.
 */
package com.norletor.enw.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.cpi.ContentProviderLobby;
import com.norletor.sharedlobby.db.CachedEntryDirs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** What the app does as a process: the application's own jobs, and running as the board's home screen. */
@RunWith(RobolectricTestRunner.class)
public class KappApplicationTest {
    /**
     * Alias component that is turned off through PackageManager; the same name is sent in the
     * package-changed broadcast.
     */
    static final String HOME_ALIAS = "com.norletor.enw.kapp.HomeScreen";
    AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so endProcess is reached after every test.
        AppHost.endProcess();
    }

    @Test
    public void entryWithANewThumbnailGetsItsMetaFileAndIsAnnouncedOnce() {
        LobbyEntry entry = new ContentProviderLobby(host.app, Uri.parse("content://com.norletor.enw.kapp.whiteboard")).createEntry("Notes");
        // The thumbnail is written twice, with a one-second settle after each; the count check
        // below needs the second write not to announce the entry again.
        for (int i = 0; i < 2; i++) {
            assertTrue(entry.writeThumbnail(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888)));
            host.settle(Duration.ofSeconds(1));
        }
        File dir = CachedEntryDirs.getInstance().findDirForEntry(entry.getID());
        assertTrue(new File(dir, ".Acetate").isFile());
        List<Intent> announced = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "com.norletor.homescreen.NEW_KAPP_FILE".equals(i.getAction())).collect(Collectors.toList());
        assertEquals(1, announced.size());
        // getLongExtra falls back to 0 when the extra is missing, and 0 would not match the
        // entry's id.
        assertEquals(entry.getID(), announced.get(0).getLongExtra("EntryId", 0));
        assertEquals(dir.getPath(), announced.get(0).getStringExtra("Path"));
    }

    @Test
    public void crashReportsGoToCrashlyticsWithTheBoardsKeys() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        assertTrue(crashlytics.isCrashlyticsCollectionEnabled());
        assertNotNull(crashlytics.getUserId());
        // Set equality ignores order but requires exactly these three keys and no others.
        assertEquals(Set.of("boardConfiguration", "buildType", "deviceType"), crashlytics.getCustomKeys().keySet());
    }

    @Test
    public void homeScreenClosesWhenItsHomeComponentIsDisabled() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Built with the MAIN/HOME intent, and setup() takes the activity through create, start
        // and resume.
        host.main = Robolectric.buildActivity(MainActivity.class, home).setup();
        host.settle(Duration.ofSeconds(1));
        assertFalse(host.main.get().isFinishing());
        ComponentName alias = new ComponentName(host.app, HOME_ALIAS);
        host.app.getPackageManager().setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // The package-changed broadcast names the alias in EXTRA_CHANGED_COMPONENT_NAME_LIST;
        // changing the setting alone sends nothing here.
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:" + host.app.getPackageName()))
                .putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST, new String[]{HOME_ALIAS}));
        host.settle(Duration.ZERO);
        assertTrue(host.main.get().isFinishing());
        host.main.pause().stop().destroy();

        // Started as home while disabled, it closes at once.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, home).create();
        // Only create() has run, so the activity has already decided to finish during onCreate.
        assertTrue(again.get().isFinishing());
        again.destroy();
    }
}
