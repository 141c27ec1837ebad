/*
 * Drives the cleanup-in-progress screen for a view that implements ICleanUpProcessFragment. bind
 * stores the fragment, builds a CleanUpModel from its activity and binds to KappBoardService, and
 * the connection callback then asks that service to disconnect all peers. updateUI hides the row
 * for each disabled step and shortens the model's progress timer by one item duration per hidden
 * row. cleanUp sends broadcasts for the whiteboard, browser and other-app steps under the same
 * conditions, and showHomeScreen ends the flow. bind must run before the other methods because
 * they read model, view or context, and unbind clears those fields again.
 */
package com.norletor.kappiq.ui.cleunupui.presenter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norletor.enw.kapp.board.service.IKappService;
import com.norletor.enw.kapp.board.service.KappBoardService;
import com.norletor.kappiq.ui.cleunupui.model.CleanUpModel;
import com.norletor.kappiq.ui.cleunupui.ui.CleanUPProcessFragment;
import com.norletor.kappiq.ui.cleunupui.ui.ICleanUpProcessFragment;
import com.norletor.kappiq.ui.common.utils.Utils;

import java.util.ArrayList;

public class CleanUpProcessPresenter {
    private static final String TAG = "CleanUpProcessPresenter";
    public static final String ALARM_ACTION = "com.norletor.kappiq.ui.approachexperience.receivers.CLEAN_AND_PUSH_TO_THE_LIB";
    private static final String PACKAGES_KEY = "clean_packages_key";
    private static final String PICKER_HEIGHT_KEY = "picker_height";
    private static final String AFTER_CLEANUP_EXTRA = "afterCleanUp";
    private static final float PICKER_HEIGHT = 183f;
    /**
     * Milliseconds taken off the progress timer for each hidden step; the timer ends up as the
     * progress animator's duration.
     */
    private static final int ONE_ITEM_DURATION = 1500;

    private CleanUpModel model;
    private ICleanUpProcessFragment view;
    /**
     * The service reference lives only inside this callback; it is used once on connect and
     * cleared on disconnect.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        private IKappService mKappService;

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the binder is a KappBoardService.LocalBinder, which holds only when
            // the service runs in this process; any other binder type throws ClassCastException
            // here.
            mKappService = ((KappBoardService.LocalBinder) iBinder).getService();
            if (null != mKappService) {
                Log.d(TAG, "disconnect all peers");
                mKappService.disconnectAllPeers();
            } else {
                Log.e(TAG, "Connected to service, but unable to get KappService reference via binder");
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mKappService = null;
        }
    };

    private static final String CLEANUP_MESSAGE_FOR_OTHER_APP = "com.norletor.kappiq.ui.cleunupui.CLEANUP";
    private static final String KAPP_OPEN_WHITEBOARD = "com.norletor.enw.kapp.OPEN_WHITEBOARD";
    private static final String EXPAND_PICKER_ACTION = "com.android.systemui.channels.EXPAND_PICKER";
    private Context context;

    public void bind(CleanUPProcessFragment view) {
        Log.d(TAG, "bind");
        this.view = view;
        model = new CleanUpModel(view.getActivity());
        context = view.getActivity();
        Intent intent = new Intent(context, KappBoardService.class);
        // With BIND_AUTO_CREATE the service is created if it is not running, and
        // onServiceConnected arrives asynchronously, so peers are disconnected some time after
        // bind returns.
        context.bindService( intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    public void unbind() {
        Log.d(TAG, "unbind");
        view = null;
        model = null;
        // unbindService must get the same connection object that was passed to bindService in
        // bind.
        context.unbindService(mServiceConnection);
        context = null;
    }

    /**
     * A step's row is hidden when its reset flag is off; the browser row is also hidden when Utils
     * reports the browser disabled. Example: with both steps hidden, the timer drops by 2 × 1500 =
     * 3000 ms.
     */
    public void updateUI() {
        if (!model.isBrowserResetEnabled() || !Utils.isBrowserEnabled(context)) {
            view.hideBrowserCleanAp();
            model.setProgressBarTimer(model.getProgressBarTimer() - ONE_ITEM_DURATION);
        }
        if (!model.isOtherAppResetEnabled()) {
            view.hideOtherAppCleanAp();
            model.setProgressBarTimer(model.getProgressBarTimer()-ONE_ITEM_DURATION);
        }
    }
    public void cleanUp() {
        cleanWb();
        // This is the exact opposite of the hiding condition in updateUI, so a hidden row always
        // matches a skipped broadcast.
        if (model.isBrowserResetEnabled() && Utils.isBrowserEnabled(context)) {
            cleanBrowser();
        }
        if (model.isOtherAppResetEnabled()) {
            cleanOtherApp(model.getPackagesForClean());
        }
    }

    private void cleanBrowser() {
        Intent browserCleanupIntent = new Intent("com.norletor.cleanup.chromium.STORE_BOOKMARKS");
        context.sendBroadcast(browserCleanupIntent);
    }

    private void cleanWb() {
        Log.d(TAG, "clean wb");
        Intent cleanIntent = new Intent(ALARM_ACTION);

        // An ordered broadcast with no required permission is delivered to matching receivers one
        // at a time, in priority order.
        context.sendOrderedBroadcast(cleanIntent, null);
    }

    private void cleanOtherApp(ArrayList<String> listPackages) {
        Log.d(TAG, "Clean up other app: " + listPackages.toString());
        if (context != null) {
            Intent intent = new Intent(CLEANUP_MESSAGE_FOR_OTHER_APP);
            // Receivers of the other-app cleanup action read the package list from the
            // PACKAGES_KEY extra.
            intent.putStringArrayListExtra(PACKAGES_KEY, listPackages);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Finishes the cleanup activity, or shows the home screen when other apps are cleaned as well.
     */
    public void showHomeScreen() {
        if(null != context) {
            // The activity is finished only when the context is an Activity and other-app reset is
            // off; in any other case the launcher home intent is started, with the afterCleanUp
            // extra set to true.
            if (context instanceof Activity && !model.isOtherAppResetEnabled()) {
                final Activity activity = (Activity) context;
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            } else {
                context.startActivity(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME).addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AFTER_CLEANUP_EXTRA, true));
            }
        }
    }

    /**
     * Call this after updateUI, so that the view gets the timer with the hidden steps already
     * subtracted.
     */
    public void updateProgressTimer() {
        view.updateProgressTime(model.getProgressBarTimer());
    }
}
