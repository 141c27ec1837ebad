/*
 * Checks how LockdownSharedData decides the lockdown state from settings, using the application
 * context under Robolectric. A key counts as set only when both its alias and its hash are stored
 * in Settings.Global. migrateToMultiUser moves a key from Settings.Secure to Settings.Global only
 * once both halves are present there. Settings written earlier in a test are seen by later calls
 * in the same test, so each step builds on the one before.
 */
package com.norletor.settingsprovider.lockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockdownSharedDataTest {

    @Test
    public void lockedOnlyWithAliasAndHashInGlobalSettings() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(LockdownSharedData.isLocked(context));
        Settings.Global.putString(context.getContentResolver(), "LOCKDOWN_KEY_ALIAS_NAME", "alias");
        // An alias alone is not enough, because the hash entry is still absent, so the state stays
        // unlocked.
        assertFalse(LockdownSharedData.isLocked(context));
        assertTrue(LockdownSharedData.setLockdownKey(context, "alias", "hash"));
        assertTrue(LockdownSharedData.isLocked(context));
        assertEquals("hash", Settings.Global.getString(context.getContentResolver(), "LOCKDOWN_KEY_HASH_DATA"));
    }

    @Test
    public void migrationMovesTheSecureKeyOnlyWhenComplete() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), "LOCKDOWN_KEY_ALIAS_NAME", "alias");
        // With the hash missing, the migration reports false and leaves the secure alias where it
        // was.
        assertFalse(LockdownSharedData.migrateToMultiUser(context));
        assertEquals("alias", Settings.Secure.getString(context.getContentResolver(), "LOCKDOWN_KEY_ALIAS_NAME"));

        Settings.Secure.putString(context.getContentResolver(), "LOCKDOWN_KEY_HASH_DATA", "hash");
        // Once both secure values exist, the migration succeeds and the key counts as set on the
        // global side.
        assertTrue(LockdownSharedData.migrateToMultiUser(context));
        assertTrue(LockdownSharedData.isLocked(context));
        // After a complete migration the secure copy is gone, so the key lives only in the global
        // table.
        assertNull(Settings.Secure.getString(context.getContentResolver(), "LOCKDOWN_KEY_ALIAS_NAME"));
    }
}
