package android.content;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.norletor.commonframework.SMARTUserHandle;

/**
 * /brief This class provides methods to classify packages by installer and type
 */
public final class SMARTPackageManagerUtils {
    private static final String     TAG                                         = "SMARTPackageMngUtils";
    private static final boolean    DEBUG                                       = true;
    private static final String     SCREENCAST_TIME_STAMP_CRASH                 = "screencast_time_stamp_crash";
    private static final String     SCREENCAST_MAIN_CLASS                       = "com.norletor.smartscreencast.MainActivity";
    /**
     * Measured in milliseconds and compared against the time since the last recorded crash.
     */
    private static final int        RESTART_TIME_FOR_SCREENCAST                 = 30000;        // 30 sec
    
    /** 
     *  /brief Return true if package use radix Package Installer
     */
    public static boolean isRadixPackageInstaller (String installerPackage) {
        return "com.usc.scmanager.v73".equals(installerPackage);
    }

    /**
     * /brief Return true if is installed by smart intaller
     */
    public static boolean isSmartPackageInstaller(String installerPackage) {
        return "com.norletor.appsmanager".equals(installerPackage);
    }

    /**
     * /brief Return true if package use android package installer
     * */
    public static boolean isAndroidPackageInstaller(String installerPackage) {
        return  "com.android.packageinstaller".equals(installerPackage);
    }

    /** 
     *  /brief Return true if package is installed by radix application manager
     */
    public static boolean    installedByRadix (Context context, String packageName)  {
        try {
            // Any exception, including an unknown package, yields false instead of propagating.
            return isRadixPackageInstaller(context.getPackageManager().getInstallerPackageName(packageName));
        } catch (Exception ex) {
            return false;
        }
    }
    /**
     * /brief Return true if the package is forced to be visible for users, example: camera, calculator, gallery3d..
     */
    public static boolean canBeVisibleForUsers(String packageName) {
                   // Exact string matches only; a null packageName returns false.
                   return "com.android.camera2".equals(packageName)
                       || "com.android.calculator2".equals(packageName)
                       || "com.android.gallery".equals(packageName)
                       || "com.android.gallery3d".equals(packageName)
                       || "com.android.music".equals(packageName);
    }

    /**
     * /brief Return true if the package is forced to be visible for users, example: camera, calculator, gallery3d..
     */
    public static boolean canBeVisibleForUsers(ApplicationInfo applicationInfo){
        return canBeVisibleForUsers(applicationInfo.packageName);
    }

    /** 
     *  /brief Return true if package is Smart Widget Provider
     */
    public static boolean isSmartWidgetApp(String packageName) {
        // packageName must not be null, since startsWith is called on it.
        return packageName.startsWith("com.smart.widget.");
    }

    /**
     *  /brief Return true if package is Smart Application
     */
    public static boolean isSmartApp(String packageName){
        return packageName.startsWith("com.norletor.");
    }
    
    /** 
     * /brief Check if is system app
     */
    public static boolean isSystemApp(Context context, String packageName) {
        try {
            // An unknown package counts as non-system rather than throwing.
            return isSystemApp(context.getPackageManager().getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * /brief Check if is system app
     */
    public static boolean isSystemApp(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * /brief return true if Smart Installer (radix, appManager, packageInstaller)
     */
    public static boolean isSmartInstaller(PackageManager packageManager , ApplicationInfo applicationInfo) {
        // A null installer matches none of the three checks, so the result is false. The stock
        // Android package installer also counts here.
        String installer = packageManager.getInstallerPackageName(applicationInfo.packageName );
        return isRadixPackageInstaller(installer) || isAndroidPackageInstaller(installer) || isSmartPackageInstaller(installer) ;
    }

    public static boolean isCoreSmartApp(String packageName)  {
        return     "com.norletor.enw.kapp".equals(packageName)
                || "org.chromium.chrome".equals(packageName)
                || "com.norletor.notebookplayer".equals(packageName)
                || "com.norletor.smartscreencast".equals(packageName)
                || "com.norletor.newchanges".equals(packageName)
                || "com.norletor.tips".equals(packageName)
                || "com.norletor.smartsensorsapp".equals(packageName)
                || "com.norletor.smartmirror".equals(packageName)
                || "com.norletor.homescreen".equals(packageName)
                || "com.norletor.smartsignin".equals(packageName)
                || "com.norletor.commonsettings".equals(packageName)
        ;
    }

    public static void restartApplicationOnCrash(Context context, String packageName) {
        // Acts only for the package derived from SCREENCAST_MAIN_CLASS, the text before its last
        // dot: "com.norletor.smartscreencast.MainActivity" gives "com.norletor.smartscreencast".
        // Calls for any other package do nothing.
        if(SCREENCAST_MAIN_CLASS.substring(0, SCREENCAST_MAIN_CLASS.lastIndexOf(".")).equals(packageName)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(SCREENCAST_MAIN_CLASS.substring(0, SCREENCAST_MAIN_CLASS.lastIndexOf(".")));
            long last_crash = Settings.Global.getLong(context.getContentResolver(), SCREENCAST_TIME_STAMP_CRASH, Long.MAX_VALUE);
            // Long.MAX_VALUE is the "no crash recorded" value, also used when the setting is
            // absent. It returns early without touching the setting.
            if( last_crash == Long.MAX_VALUE ) {
                if(DEBUG) {
                    Log.d(TAG, "RestartScreenCastOnCrash was cancelled because Time was set to max value");
                }
                return;
            }
            
            // The stored value is a wall-clock time in milliseconds, so the difference is
            // milliseconds since the recorded crash.
            long timeSinceLastCrash = System.currentTimeMillis() - last_crash;
            //reset
            Settings.Global.putLong(context.getContentResolver(), SCREENCAST_TIME_STAMP_CRASH, Long.MAX_VALUE);
            
            // The stamp has already been reset at this point, whether or not a restart follows, so
            // each recorded stamp allows at most one restart. A stamp 10000 ms old is under 30000
            // and is dropped, not retried. A package with no launch intent is also not restarted.
            if( intent != null && timeSinceLastCrash > RESTART_TIME_FOR_SCREENCAST ) {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                mainIntent.setComponent(new ComponentName(SCREENCAST_MAIN_CLASS.substring(0, SCREENCAST_MAIN_CLASS.lastIndexOf(".")), SCREENCAST_MAIN_CLASS));
                // Starting an activity from a non-activity Context requires FLAG_ACTIVITY_NEW_TASK
                // on Android.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SMARTContext.startActivityAsUser(context, mainIntent, SMARTUserHandle.CURRENT);
            if(DEBUG) {
                Log.d(TAG, "RestartScreenCastOnCrash, previous crash was :" + timeSinceLastCrash);
            }
            }else {
                // This message is logged even when DEBUG is false.
                Log.d(TAG, "RestartScreenCastOnCrash was cancelled,  previous crash was: " + timeSinceLastCrash);
            }
        }
    }


}
