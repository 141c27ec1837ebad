/*
 * Closes the main activity when this package's home-screen component becomes disabled. register
 * installs one static receiver for package-changed broadcasts, and only when the activity was
 * launched with the HOME category. If the component is already disabled at that moment, it exits
 * at once and raises a flag that isPendingExit reports. The activity is held through a weak
 * reference, so the receiver does not keep it alive.
 */
package com.norletor.enw.kapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;

public class PackageChangedBroadcastReceiver extends BroadcastReceiver
{
	private static final String TAG = "PackageReceiver";
	private static final String HOME_COMPONENT = "com.norletor.enw.kapp.HomeScreen";

	private static PackageChangedBroadcastReceiver receiver;
	private static boolean pendingExit;
	protected static WeakReference<MainActivity> mainActivity;

	public static void register(MainActivity activity)
	{
		// Cleared on every call, so a flag from an earlier launch never survives.
		pendingExit = false;

		// Only one receiver exists at a time. A later register keeps the earlier activity
		// reference.
		if (receiver != null)
		{
			Log.w(TAG, "Already registered");
			return;
		}

		Intent activityIntent = activity.getIntent();
		if (activityIntent == null || activityIntent.getCategories() == null || !activityIntent.getCategories().contains(Intent.CATEGORY_HOME))
		{
			Log.d(TAG, "Not started as home - skipped");
			return;
		}

		if (isComponentDisabled(activity))
		{
			Log.d(TAG, "Exit right now!");
			pendingExit = true;
			exitKapp(activity);
			return;
		}

		Log.d(TAG, "register");
		IntentFilter packageFilter = new IntentFilter();
		// Package-changed broadcasts carry a "package:" data URI, so the filter needs this scheme
		// to match them.
		packageFilter.addDataScheme("package");
		packageFilter.addCategory(Intent.CATEGORY_DEFAULT);
		packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		receiver = new PackageChangedBroadcastReceiver();
		PackageChangedBroadcastReceiver.mainActivity = new WeakReference<>(activity);
		activity.registerReceiver(receiver, packageFilter);
	}

	public static void unregister(Context ctx)
	{
		if (receiver == null)
		{
			Log.w(TAG, "Already unregistered");
			return;
		}

		Log.d(TAG, "unregister");
		// Must be called with the same context that registered, the activity; the receiver field
		// is cleared so register can run again.
		ctx.unregisterReceiver(receiver);
		receiver = null;
	}

	public static boolean isPendingExit()
	{
		return pendingExit;
	}

	private static boolean isComponentDisabled(Context context)
	{
		ComponentName componentName = new ComponentName(context.getPackageName(), HOME_COMPONENT);
		int componentState = context.getPackageManager().getComponentEnabledSetting(componentName);
		// Only the explicit DISABLED state counts; default, enabled and user-disabled states
		// return false.
		return componentState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		MainActivity activity = mainActivity.get();
		String data = intent.getDataString();
		// The package check is a substring test on a data string such as "package:" followed by
		// the name.
		if (activity == null || data == null || !data.contains(context.getPackageName()))
		{
			Log.d(TAG, "onReceive skipped");
			return;
		}

		String[] componentNames = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);

		// The loop stops at the first matching name, so exitKapp runs at most once per broadcast.
		for (String name : componentNames)
		{
			if (name.equals(HOME_COMPONENT) && isComponentDisabled(context))
			{
				exitKapp(activity);
				break;
			}
		}
	}

	private static void exitKapp(Activity activity)
	{
		// Prevents finishing an activity that is already closing or gone.
		if (!activity.isFinishing() && !activity.isDestroyed())
		{
			Log.d(TAG, "EXIT KAPP: Component disabled, so close the kapp");
			// Below Lollipop the whole process is ended; on later versions only the activity is
			// finished.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				System.exit(0);
			else
				activity.finish();
		}
	}
}
