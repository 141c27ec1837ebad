package com.norletor.enw.kapp.navigation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * A BroadcastReceiver used to handle the KBS viewport tethering intent.
 */
public class FollowHostEventReceiver extends BroadcastReceiver {
    private static final String TAG = "FollowHostEventReceiver";
    private FollowHostPresenter _followHostPresenter;

    /**
     * Package-private; outside code obtains instances through register.
     */
    FollowHostEventReceiver(FollowHostPresenter followHostPresenter) {
        _followHostPresenter = followHostPresenter;
    }

    /**
     * Creates a new FollowHostEventReceiver and registers it with the given activity.
     * @param context The activity to register this receiver with.
     * @param followHostPresenter The presenter to trigger follow host actions
     * @return The registered instance of the FollowHostEventReceiver
     */
    public static FollowHostEventReceiver register(Activity context, FollowHostPresenter followHostPresenter) {
        final IntentFilter connectionChangedFilter = new IntentFilter("com.norletor.intent.action.KBS_VIEWPORT_TETHERING_CHANGED");

        FollowHostEventReceiver followHostEventReceiver = new FollowHostEventReceiver(followHostPresenter);
        // The caller owns the returned receiver and must unregister it from the same activity.
        context.registerReceiver(followHostEventReceiver, connectionChangedFilter);

        return followHostEventReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0. 1 starts following, 2 stops and shows the Follow button, 0
        // stops and hides it.
        Integer state = intent.getIntExtra("STATE_INFO", 0);
        if(state == 1)
        {
            _followHostPresenter.startFollowingHost();
        }
        else if (state == 2)
        {
            _followHostPresenter.stopFollowingHost(true);
        }
        else if (state == 0)
        {
            _followHostPresenter.stopFollowingHost(false);
        }
        else {
            // Any other value is treated like 0, so following stops and the button stays hidden.
            Log.e(TAG, "Received INTENT_VIEWPORT_TETHERING_CHANGED. Unrecognized tethering parameter.");
            _followHostPresenter.stopFollowingHost(false);
        }
    }
}
