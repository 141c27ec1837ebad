package com.norletor.enw.kapp.navigation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

/**
 * Clears the navigation thumbnails whenever a connection-state broadcast arrives.
 */
public class ConnectionChangedEventReceiver extends BroadcastReceiver
{
  static final String TAG = "whiteboard";
  private NavigationControlView _navigationControlView;

  public ConnectionChangedEventReceiver(NavigationControlView navigationControlView)
  {
    _navigationControlView = navigationControlView;
  }

  /**
   * The caller owns the returned receiver and must unregister it from the same activity.
   */
  public static ConnectionChangedEventReceiver register(Activity activity, NavigationControlView navigationControlView)
  {
    final IntentFilter connectionChangedFilter = new IntentFilter("com.norletor.intent.action.KBS_CONNECTION_STATE_CHANGED");

    ConnectionChangedEventReceiver connectionChangedEventReceiver = new ConnectionChangedEventReceiver(navigationControlView);
    activity.registerReceiver(connectionChangedEventReceiver, connectionChangedFilter);

    return connectionChangedEventReceiver;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Just in case there's some odd extra that comes back here, enforce some
    // state to make sure we're receiving the message we think we are.
    Bundle extras = intent.getExtras();
    // Broadcasts without extras are ignored and leave the thumbnails as they are.
    if (extras != null)
    {
      // Connection state change.
      Log.d(TAG, "NavigationControlThumbnailUpdater: Received INTENT_CONNECT_STATE_CHANGED broadcast: " + intent.getIntExtra("STATE_INFO", 0));

      // Defaults to 0 when the extra is absent. The thumbnails are cleared whatever this value
      // holds.
      int state = intent.getIntExtra("STATE_INFO", 0);

      // Every time connection status changes just clear the entire thumbnail. This ensures that out-of-date
      // thumbnails aren't displayed.
      if (_navigationControlView != null)
      {
        _navigationControlView.clearThumbnails();
      }
      else
      {
        // Nothing is cleared in this case, and the broadcast is only logged.
        Log.d(TAG, "NavigationControlThumbnailUpdater - _navigationControlView is null");
      }
    }
  }
}
