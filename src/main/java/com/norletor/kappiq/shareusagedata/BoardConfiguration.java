package com.norletor.kappiq.shareusagedata;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(id).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
