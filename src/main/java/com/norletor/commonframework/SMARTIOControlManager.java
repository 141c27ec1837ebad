/*
 * Wraps a system binder service for video input selection, input tile reporting, transition rects,
 * audio mute, freeze frame and the home button. The constructor looks up the service once. Every
 * method checks it for null and then does nothing or returns a default. Remote failures are logged
 * rather than thrown, so callers see only defaults on error. Service callbacks reach an
 * EventListener subclass through its binder stub, which re-posts each event to the listener's
 * Handler and converts raw input ints to VideoInput before the overridable method runs.
 */
package com.norletor.commonframework;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.ISMARTIOControlBSqService;
import android.os.ISMARTIOControlBsqListener;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SMARTIOControlManager {
    /**
     * Action codes sent as the first argument of reportVideoInputsStatus; the add, update, remove
     * and disconnect helpers below pass the matching literals 1 to 4.
     */
    public static final int ACTION_TYPE_ADD_TILE = 1;
    public static final int ACTION_TYPE_DISCONNECT_TILE = 4;
    public static final int ACTION_TYPE_INITIATE_TILE = 0;
    public static final int ACTION_TYPE_REMOVE_TILE = 3;
    public static final int ACTION_TYPE_UPDATE_TILE = 2;
    private static final String TAG = "SMARTIOControlManager";
    /**
     * Tile types passed as map values alongside an action code.
     */
    public static final int TILE_TYPE_FAVORITE = 0;
    public static final int TILE_TYPE_FAVORITE_AND_RECENT = 2;
    public static final int TILE_TYPE_NONE = 3;
    public static final int TILE_TYPE_RECENT = 1;
    /**
     * Sent with setHomeButtonState so the service is told which package made the request.
     */
    private final String mPackageName;
    private final ISMARTIOControlBSqService mService;

    public SMARTIOControlManager(Context context) {
        // The service is looked up by its registered name. If the lookup yields no interface,
        // mService stays null for the life of this object and every call becomes a no-op.
        this.mService = ISMARTIOControlBSqService.Stub.asInterface((IBinder) context.getSystemService("SMARTIOControlBSqService"));
        this.mPackageName = context.getPackageName();
    }

    /**
     * Subclass and override only the callbacks you need; the base methods do nothing. Register and
     * unregister the same instance, because the service identifies it by its mListener stub
     * object.
     */
    public static class EventListener {
        // Callbacks arrive on a binder thread and are re-posted to the listener's handler.
        final ISMARTIOControlBsqListener mListener = new ISMARTIOControlBsqListener.Stub() {
            @Override
            public void onTransitionRectQueried() {
                EventListener.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventListener.this.onTransitionRectQueried();
                    }
                });
            }

            @Override
            public void onVideoInputSelected(final int input) {
                EventListener.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The raw int is converted on the handler thread, so VideoInput.valueOf
                        // runs there rather than on the binder thread.
                        EventListener.this.onVideoInputSelected(VideoInput.valueOf(input));
                    }
                });
            }

            @Override
            public void onVideoInputStatusQuery() {
                EventListener.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventListener.this.onVideoInputStatusQuery();
                    }
                });
            }

            @Override
            public void onVideoInputStatusReported(final int input, final int action, final int type, final String name, final String preview) {
                EventListener.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventListener.this.onVideoInputStatusReported(VideoInput.valueOf(input), action, type, name, preview);
                    }
                });
            }
        };
        private final Handler mHandler;

        /**
         * Every callback is posted through this handler, so overrides run on that handler's looper
         * thread.
         */
        public EventListener(Handler handler) {
            this.mHandler = handler;
        }

        public void onVideoInputStatusQuery() {
        }

        public void onTransitionRectQueried() {
        }

        public void onVideoInputSelected(VideoInput input) {
        }

        public void onVideoInputStatusReported(VideoInput input, int action, int type, String label, String previewURI) {
        }
    }

    public void registerListener(EventListener listener) {
        ISMARTIOControlBSqService service = this.mService;
        if (service != null) {
            try {
                // A RemoteException here is only logged, so the caller is not told that the
                // listener was never registered.
                service.registerListener(listener.mListener);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed register listener", e);
            }
        }
    }

    public void unregisterListener(EventListener listener) {
        ISMARTIOControlBSqService service = this.mService;
        if (service != null) {
            try {
                service.unregisterListener(listener.mListener);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed unregister listener", e);
            }
        }
    }

    /**
     * Returns VideoInput.NONE both when the service is absent and when the remote call fails, so
     * NONE does not separate "no input" from "unreachable".
     */
    public VideoInput getCurrentVideoInput() {
        ISMARTIOControlBSqService service = this.mService;
        if (service != null) {
            try {
                return VideoInput.valueOf(service.getCurrentVideoInput());
            } catch (RemoteException e) {
                Log.e(TAG, "Failed get current video input", e);
                return VideoInput.NONE;
            }
        }
        return VideoInput.NONE;
    }

    public VideoInput getIqVideoInput() {
        ISMARTIOControlBSqService service = this.mService;
        if (service != null) {
            try {
                return VideoInput.valueOf(service.getIqVideoInput());
            } catch (RemoteException e) {
                Log.e(TAG, "Failed get iq video input", e);
                return VideoInput.NONE;
            }
        }
        return VideoInput.NONE;
    }

    public void selectVideoInput(VideoInput input) {
        ISMARTIOControlBSqService service = this.mService;
        if (service != null) {
            try {
                service.selectVideoInput(input.getValue());
            } catch (RemoteException e) {
                Log.e(TAG, "Failed select video input", e);
            }
        }
    }

    /**
     * Re-keys the map by each input's int value and sends it with ACTION_TYPE_INITIATE_TILE. For
     * example, an entry for some input mapped to TILE_TYPE_RECENT becomes that input's getValue()
     * mapped to 1. An empty map is sent as an empty map. A null map throws NullPointerException,
     * which the RemoteException handler does not catch.
     */
    public void initiateVideoInputTiles(Map<VideoInput, Integer> map) {
        if (this.mService != null) {
            try {
                Map<Integer, Integer> newMap = new HashMap<>(map.size());
                for (Map.Entry<VideoInput, Integer> entry : map.entrySet()) {
                    newMap.put(entry.getKey().getValue(), entry.getValue());
                }
                this.mService.reportVideoInputsStatus(ACTION_TYPE_INITIATE_TILE, newMap);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed report video input tile state: ", e);
            }
        }
    }

    public void addVideoInputTile(VideoInput input, int tileType) {
        // The literal 1 equals ACTION_TYPE_ADD_TILE, and 2, 3 and 4 in the helpers below equal
        // UPDATE, REMOVE and DISCONNECT.
        reportVideoInputTileState(input, 1, tileType);
    }

    public void updateVideoInputTile(VideoInput input, int tileType) {
        reportVideoInputTileState(input, 2, tileType);
    }

    public void removeVideoInputTile(VideoInput input, int tileType) {
        reportVideoInputTileState(input, 3, tileType);
    }

    public void disconnectVideoInputTile(VideoInput input, int tileType) {
        reportVideoInputTileState(input, 4, tileType);
    }

    public void reportVideoTransitionRects(int orientation, List<Rect> screenRects) {
        ISMARTIOControlBSqService service = this.mService;
        if (service != null) {
            try {
                // The orientation value and the rect list go to the service unchanged, with no
                // checks on this side.
                service.reportVideoTransitionRects(orientation, screenRects);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed report video transition rects: ", e);
            }
        }
    }

    public void setAudioMute(boolean mute) {
        ISMARTIOControlBSqService service = this.mService;
        if (service != null) {
            try {
                service.setAudioMute(mute);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to change audio mute: ", e);
            }
        }
    }

    /**
     * Returns false when the service is absent or the call fails, which a caller cannot tell apart
     * from "not muted".
     */
    public boolean getAudioMute() {
        ISMARTIOControlBSqService service = this.mService;
        if (service != null) {
            try {
                return service.getAudioMute();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to get audio mute: ", e);
                return false;
            }
        }
        return false;
    }

    public void setFreezeFrameState(boolean freeze) {
        ISMARTIOControlBSqService service = this.mService;
        if (service != null) {
            try {
                service.setFreezeFrameState(freeze);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to change freeze frame state: ", e);
            }
        }
    }

    /**
     * Sends a single-entry map through the same service call that initiateVideoInputTiles uses;
     * only the action code differs.
     */
    private void reportVideoInputTileState(VideoInput input, int action, int tileType) {
        if (this.mService != null) {
            try {
                Map<Integer, Integer> map = new HashMap<>();
                map.put(input.getValue(), Integer.valueOf(tileType));
                this.mService.reportVideoInputsStatus(action, map);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed report video input tile state: ", e);
            }
        }
    }

    public void setHomeButtonState(boolean on) {
        ISMARTIOControlBSqService service = this.mService;
        if (service != null) {
            try {
                // Sends the caller's package name with the requested state.
                service.setHomeButtonState(on, this.mPackageName);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to light home button", e);
            }
        }
    }
}
