/*
 * Builds one shared IKBSWrapper per process and chooses mock mode when the application's manifest
 * metadata holds a string under the key test_app. The first call reads the metadata and caches the
 * wrapper in a static field. Later calls return that instance and ignore their Context argument.
 */
package com.norletor.kappiq.ui.common.factories;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class KBSFactory {
    private static KBSWrapper _kbsWrapper;
    /**
     * Once set to true it stays true. Only the presence of a string under test_app matters, not
     * its value.
     */
    private static boolean _isForMock;

    public static IKBSWrapper CreateKBS(Context context) {
        if (_kbsWrapper != null) {
            return _kbsWrapper;
        }

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            String packageName = context.getPackageName();
            applicationInfo = packageManager.getApplicationInfo( packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Bundle bundle = applicationInfo.metaData;
        if (bundle != null) {
            String testApp = bundle.getString("test_app");
            if (testApp != null) {
                _isForMock = true;
            }
        }
        _kbsWrapper = new KBSWrapper(_isForMock, context);

        return _kbsWrapper;
    }
}
