/*
 * Sets up crash reporting, a background file I/O thread and a content observer when the process
 * starts. The observer watches every URI under the whiteboard provider and reacts only to
 * thumbnail changes. For each one it reads the lobby entry named in the URI, then writes an
 * ".Acetate" meta-file in that entry's cached directory on the I/O thread. It broadcasts the entry
 * data only when that file is new. The file migration is queued on the same thread before any
 * meta-file work, so it runs first.
 */
package com.norletor.enw.kapp;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norletor.commonframework.SMARTPersistenceStorage;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.enw.kapp.board.util.KappApplication;
import com.norletor.enw.kapp.utils.Utils;
import com.norletor.kappiq.analytics.MixPanelFormatter;
import com.norletor.kappiq.shareusagedata.BoardConfiguration;
import com.norletor.sharedlobby.Lobby;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.db.CachedEntryDirs;
import com.norletor.sharedlobby.db.MetaFileHelper;
import com.norletor.sharedlobby.db.WBFilesMigration;

import java.io.File;
import java.util.List;

public class KappWhiteboardApplication extends KappApplication
{
	private static final Uri BASE_URI = Uri.parse("content://com.norletor.enw.kapp.whiteboard");

	private HandlerThread handlerThread;
	private Handler handler;

	@Override
	public void onCreate()
	{
		super.onCreate();

		initReporting();

		// One looper thread handles all file work, so posted tasks run one at a time in the order
		// they were posted.
		handlerThread = new HandlerThread("KappFileIOThread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());

		handler.post(() -> WBFilesMigration.migrate(this));

		// Create content provider observer that writes meta-files for new thumbnails
		final ContentObserver observer = new ContentObserver(new Handler())
		{
			@Override
			public void onChange(boolean selfChange, Uri uri)
			{
				List<String> paths = uri.getPathSegments();
				// Only changes whose URI contains "thumbnail" are handled
				if (!uri.toString().contains("thumbnail"))
				{
					return;
				}

				// The entry id is the second-to-last path segment; for a URI ending
				// ".../42/thumbnail" it is 42. A segment that is not a number throws
				// NumberFormatException.
				long entryId = Long.parseLong(paths.get(paths.size() - 2));
				// The lobby query runs on the thread of the observer's handler, the one that ran
				// onCreate; only the disk work below is deferred.
				Lobby lobbyMgr = new LobbyManager.LobbyFactory().createLobby(getApplicationContext(), null);
				final LobbyEntry entry = lobbyMgr.queryEntry(entryId);
				final String descriptionWithPrefix = entry.getDescriptionWithPrefix(true);

				handler.post(() -> {
					File dir = CachedEntryDirs.getInstance().findDirForEntry(entryId);
					// Checked before the create call, so a meta-file that was only rewritten does
					// not count as new.
					boolean existed = new File(dir, ".Acetate").exists();
					// The create call always runs because it is on the left of &&. The result is
					// true only if it succeeds and the file was absent before.
					boolean result = MetaFileHelper.createAcetateMetaFile(dir.getPath(), descriptionWithPrefix) && !existed;
					if (result)
					{
						Utils.sendIntentWithEntryData(KappWhiteboardApplication.this, entry.getID(), descriptionWithPrefix,
								"Acetate", dir.getPath());
					}
					// The "already exists" text is also logged when creation failed.
					Log.d(TAG, "Meta-file " + dir.getPath() + " " + (result ? " was created." : "already exists."));
				});
			}
		};

		// Passing true also delivers changes to descendant URIs, which is how thumbnail paths
		// below the base reach onChange.
		getContentResolver().registerContentObserver(BASE_URI, true, observer);
	}

	@Override
	public void onTerminate()
	{
		// quitSafely lets messages already due finish before the looper stops.
		handlerThread.quitSafely();

		super.onTerminate();
	}

	private void initReporting()
	{
		try
		{
			Log.d(TAG, "Initializing default FirebaseApp");
			FirebaseApp.initializeApp(this);
			// Collection is turned on or off explicitly in both branches, so the setting decides
			// each launch.
			if (AdvancedSettings.isShareDataUsageEnabled(this, true))
			{
				Log.d(TAG, "Enabling Crashlytics");
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

				crashlytics.setCrashlyticsCollectionEnabled(true);
				String deviceId = BoardConfiguration.getHashedBuildNumber(getApplicationContext());
				crashlytics.setUserId(deviceId);

				crashlytics.setCustomKey("boardConfiguration",
						MixPanelFormatter.formatModuleType(SMARTPersistenceStorage.getModuleType(this)));
				// For a Build.TYPE of "user", the key value is "userBuild".
				crashlytics.setCustomKey("buildType", Build.TYPE + "Build");
				crashlytics.setCustomKey("deviceType", Build.BOARD);

				Log.d(TAG, "Crashlytics was initialized for kappWhiteboard");

			}
			else
			{
				Log.d(TAG, "Crashlytics was not initialized for kappWhiteboard - Disabling Crashlytics");
				FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and swallowed so application startup continues without
			// reporting.
			Log.e(TAG, "initCrashReporting failed", e);
		}
	}
}
