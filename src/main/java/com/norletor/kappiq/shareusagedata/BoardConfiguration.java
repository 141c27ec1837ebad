package com.norletor.kappiq.shareusagedata;

import android.content.Context;
import android.provider.Settings;

import com.fendevio.core.Bits;
import com.fendevio.core.SHA;

import java.nio.charset.StandardCharsets;

/**
 * Board facts for usage reporting.
 */
public final class BoardConfiguration {

    private BoardConfiguration() {
    }

    /**
     * An anonymous id of this board: the SHA-256 hex of its Android id, so reports from one board
     * can be grouped without telling which board it is.
     */
    public static String getHashedBuildNumber(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] hash = SHA.hash(String.valueOf(id).getBytes(StandardCharsets.UTF_8));
        return Bits.encode(hash, 0, hash.length);
    }
}
