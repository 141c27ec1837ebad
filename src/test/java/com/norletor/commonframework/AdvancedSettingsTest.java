/*
 * Checks that the share-data-usage setting is read from the settings provider when one is
 * registered and holds the key, and otherwise falls back to the default the caller passes, for
 * both default values.
 */
package com.norletor.commonframework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.norletor.commonframework.provider.AdvancedSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smart.settings.advanced.AdvancedSettingsProvider;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {

    @Test
    public void readsShareDataUsageFromProviderElseDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // With no provider registered yet, the result follows the default passed in, whether true
        // or false.
        assertTrue(AdvancedSettings.isShareDataUsageEnabled(context, true));
        assertFalse(AdvancedSettings.isShareDataUsageEnabled(context, false));

        Robolectric.setupContentProvider(AdvancedSettingsProvider.class, AdvancedSettingsProvider.AUTHORITY);
        // A provider without the key still gives the default.
        assertTrue(AdvancedSettings.isShareDataUsageEnabled(context, true));

        ContentValues values = new ContentValues();
        values.put("Share data usage", false);
        // Writes the key through the provider's root URI, so the next read must return false even
        // though the default is true.
        context.getContentResolver().update(Uri.parse("content://" + AdvancedSettingsProvider.AUTHORITY), values, null, null);
        assertFalse(AdvancedSettings.isShareDataUsageEnabled(context, true));
    }
}
