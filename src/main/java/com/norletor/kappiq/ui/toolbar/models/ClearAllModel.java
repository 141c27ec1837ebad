/*
 * Backs the clear-all toolbar button. It clears the whiteboard through the whiteboard callbacks,
 * either when clearAll is called directly or when a clean-and-push broadcast arrives. It also
 * keeps the presenter told of the board's empty state and the connection state. onCreate and
 * onDestroy add and remove the broadcast receiver, and onResume starts a main-thread poll of
 * emptiness every 500 ms that onPause stops. registerPresenter must come before resume, the first
 * poll or any connection change, because those paths use the presenter without a null check.
 */
package com.norletor.kappiq.ui.toolbar.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.norletor.enw.kapp.board.service.IKappService;
import com.norletor.kappiq.ui.callbacks.IWhiteboardStateCallbacks;
import com.norletor.kappiq.ui.common.factories.IKBSWrapper;
import com.norletor.kappiq.ui.common.listeners.IConnectionStateChangedListener;
import com.norletor.kappiq.ui.toolbar.presenters.IClearAllButtonPresenter;

import java.util.concurrent.ExecutionException;

public class ClearAllModel implements IClearAllModel, IConnectionStateChangedListener {
    private static final String TAG = "kappiq:ClearModel";
    private Context _context;

    private IKBSWrapper _kbsWrapper;
    private IClearAllButtonPresenter _presenter;
    /**
     * A priority of 100 places this receiver ahead of lower-priority receivers when the broadcast
     * is sent as an ordered broadcast.
     */
    private static final int BROADCAST_PRIORITY = 100;
    private static final long CHECK_EMPTY_PERIOD_MS = 500;

    private final IWhiteboardStateCallbacks _callbacks;
    private final Handler _uiThreadHandler;
    /**
     * The last empty state reported to the presenter. It starts as true, so the first poll calls
     * setEmpty only when the board has content, and null makes the next successful poll report
     * whatever it finds.
     */
    Boolean empty = true;

    public ClearAllModel(Context context, IKBSWrapper kbsWrapper, IWhiteboardStateCallbacks callbacks) {
        _context = context;
        _kbsWrapper = kbsWrapper;
        _callbacks = callbacks;
        _uiThreadHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void clearAll() {
        Log.d(TAG, "clearAll");
        // Without callbacks the request is ignored.
        if (_callbacks != null) {
            _callbacks.clearAll(true);
        }
    }

    private BroadcastReceiver _alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "got alarm event in clearall model");
            clearAll();
        }
    };

    private Runnable emptyCheckRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // get() blocks until the task finishes, and this runs on the main looper, so the
                // UI thread waits for the result.
                boolean currentEmpty = _callbacks.isEmptyTask().get();
                // The null check comes first so the comparison never unboxes null. Example: empty
                // is true and strokes appear, so currentEmpty is false, setEmpty(false) is sent
                // and empty becomes false; later polls send nothing until the state flips again.
                if (empty == null || currentEmpty != empty) {
                    Log.d(TAG, "Empty state changed to " + (currentEmpty ? "empty" : "not empty"));
                    _presenter.setEmpty(currentEmpty);
                    empty = currentEmpty;
                }
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "Empty check interrupted", e);
                empty = null;
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException e)
            {
                Log.e(TAG, "Empty check failed", e);
                empty = null;
            }
            // The runnable reposts itself after every run, including failed ones, so polling
            // continues until onPause removes the pending post.
            _uiThreadHandler.postDelayed(emptyCheckRunnable, CHECK_EMPTY_PERIOD_MS);
        }
    };

    @Override
    public void registerPresenter(IClearAllButtonPresenter clearPresenter) {
        _presenter = clearPresenter;
    }

    @Override
    public int getCurrentConnectionState() {
        IKappService kappService = _kbsWrapper.getKappService();
        // Reports 0 when no service is available.
        return kappService == null ? 0 : kappService.getConnectedState();
    }

    @Override
    public void onPause() {

        Log.d(TAG, "got on pause");
        // Removing the pending post breaks the self-reposting chain started in onResume.
        _uiThreadHandler.removeCallbacks(emptyCheckRunnable);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "Got onResume()");
        // Start polling the empty state
        _uiThreadHandler.postDelayed(emptyCheckRunnable, CHECK_EMPTY_PERIOD_MS);

        // _kbsWrapper or its service may not be available yet
        if (_kbsWrapper == null) {
            Log.e(TAG, "onResume() _kbsWrapper is null!");
            return;
        } else if (_kbsWrapper.getKappService() == null) {
            Log.e(TAG, "onResume() _kbsWrapper.getKappService() is null!");
            return;
        }

        // Change the button state
        int connectionState = _kbsWrapper.getKappService().getConnectedState();
        // Reached only when the service exists; the polling above was started either way.
        _presenter.changeButtonImage(connectionState);
    }
    @Override
    public void onCreate(){
        IntentFilter handlerFilter = new IntentFilter("com.norletor.kappiq.ui.approachexperience.receivers.CLEAN_AND_PUSH_TO_THE_LIB");
        handlerFilter.setPriority(BROADCAST_PRIORITY);
        // The receiver is registered as not exported, so broadcasts from other apps are not
        // delivered to it; before API 33 ContextCompat guards it with the app's own permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            _context.registerReceiver(_alarmReceiver, handlerFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(_context, _alarmReceiver, handlerFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }
    @Override
    public void onDestroy(){
        // Must follow onCreate, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        _context.unregisterReceiver(_alarmReceiver);
    }

    @Override
    public void onConnectionStateChanged(int newState) {
        Log.d(TAG, "onConnectionStateChanged() state: " + newState);
        // The raw state number is passed on unchanged.
        _presenter.changeButtonImage(newState);
    }


}
