/*
 * Routes probe broadcasts to test code: register() attaches a receiver for the DISPATCH_TESTPROBE
 * action to the activity, and each received intent is checked and turned into an id, a name and a
 * parameter string. Handlers registered in AutomatedTestProbes get the first chance at a probe,
 * and any name they do not claim is forwarded to the workspace view's own test probes.
 */
package com.norletor.enw.kapp.testing;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.norletor.enw.whiteboardlite.WorkspaceView;

public class DispatchTestProbeEventReceiver extends BroadcastReceiver {
    WorkspaceView _workspaceView;
    AutomatedTestProbes _automatedTestProbes;

    DispatchTestProbeEventReceiver(WorkspaceView workspaceView, AutomatedTestProbes automatedProbes) {
        _workspaceView = workspaceView;
        _automatedTestProbes = automatedProbes;
    }

    public static DispatchTestProbeEventReceiver register(Activity activity, WorkspaceView workspaceView, AutomatedTestProbes automatedProbes) {
        IntentFilter filter = new IntentFilter("com.norletor.enw.androidwhiteboard.intent.DISPATCH_TESTPROBE");

        DispatchTestProbeEventReceiver receiver = new DispatchTestProbeEventReceiver(workspaceView, automatedProbes);
        // Test hook: only a sender holding DUMP, such as the adb shell, reaches it.
        activity.registerReceiver(receiver, filter, Manifest.permission.DUMP, null);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.e("Whiteboard", "DispatchTestProbeEventReceiver.onReceive:  No extras found, need 'Id' and 'Name' extras");
            return;
        }

        // The Id arrives as a string extra and defaults to "0" when absent; "42" becomes probe id
        // 42, while a value such as "abc" ends the broadcast here.
        String strId = extras.getString("Id", "0");
        int id;
        try {
            id = Integer.parseInt(strId);
        } catch (NumberFormatException e) {
            Log.e("Whiteboard", "DispatchTestProbeEventReceiver.onReceive:  'Id' extra must be an integer");
            return;
        }
        String name = extras.getString("Name");
        if (name == null || name.isEmpty()) {
            Log.e("Whiteboard", "DispatchTestProbeEventReceiver.onReceive:  'Name' extra must be specify and it cannot be empty");
            return;
        }

        // Parameters are optional; a missing extra becomes the empty string, so handlers called
        // from here never get null.
        String parameters = extras.getString("Parameters");
        if (parameters == null) {
            parameters = "";
        }
        boolean probeHandled = _automatedTestProbes.probe(id, name, parameters);

        // False means no AutomatedTestProbes handler is registered under this name, so the
        // whiteboard's probe dispatcher gets the same id, name and parameters.
        if (!probeHandled) {
            Log.e("Whiteboard", "DispatchTestProbeEventReceiver.onReceive:  received -> dispatchTo whiteboard");
            _workspaceView.getTestProbes().dispatchProbe(id, name, parameters);
        }
    }
}
