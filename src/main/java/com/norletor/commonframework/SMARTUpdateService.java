package com.norletor.commonframework;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ISMARTAMX0UpdateService;
import android.os.ISMARTAlarmListener;
import android.os.RemoteException;
import android.util.Log;

/**
 *
 * This class gives access to those functions which aren't a part of Android.
 */
public final class SMARTUpdateService {
    private static final String TAG = "SMARTUpdateService";


    /**
     * Wake lock level: partial wake lock.
     */
    public static final int PARTIAL_WAKE_LOCK = 0x00000001;
    /**
     * Wake lock level: full wake lock.
     */
    public static final int FULL_WAKE_LOCK = 0x000000ff;

    /**
     * Flag indicates that alarm ISN'T relevant for any activity.
     */
    public static final int NONE_RESPONSE_CODE = 0x00000000;
    /**
     * Flag indicates that alarm is relevant for touch activity.
     */
    public static final int TOUCH_ACTIVITY = 0x00000001;
    /**
     * Flag indicates that alarm is relevant for key press activity.
     */
    public static final int KEY_PRESS_ACTIVITY = 0x00000002;
    /**
     * Flag indicates that alarm is relevant for tool pen activity.
     */
    public static final int TOOL_PEN_ACTIVITY = 0x00000004;

    /**
     * Flag indicates that alarm is relevant for proximity sensor activity.
     */
    public static final int PROXIMITY_ACTIVITY = 0x00000008;

    /**
     * Flag indicates that alarm is relevant for wake up packet activity.
     */
    public static final int WAKEUP_RESPONSE_CODE = 0x00000001;

    /**
     * Alarm type for RTC (Real Time Clock) based alarms.
     */
    public static final int RTC_ALARM = 0x00000000;

    /**
     * Alarm type for ELAPSED_REALTIME (Real Time since last boot) based alarms.
     */
    public static final int ELAPSED_REALTIME_ALARM = 0x00000001;

    /**
     * Alarm type for inactivity timeout alarms.
     */
    public static final int INACTIVITY_ALARM = 0x00000002;

    /**
     * Alarm type flag for wake up alarms.
     */
    public static final int WAKEUP_ALARM = 0x00000100;


    private final Context mContext;
    private final ISMARTAMX0UpdateService mService;

    /**
     * One token per wrapper instance is sent with both setAutoSendBootUpdatesOnCrash and
     * sendBootUpdatesCompleted. The two calls from one instance carry the same identity, and
     * another instance's calls carry a different one.
     */
    private final Binder mClientBinder = new Binder();

    /**
     * Constructor for the update service wrapper. Prefer {@link #create(Context)}.
     *
     * @param context The application context to be saved inside the created object
     * @param service The update service implementation
     */
    public SMARTUpdateService(Context context, ISMARTAMX0UpdateService service) {
        // The context is kept for its package name, which setAlarm and newWakeLock pass to the
        // service.
        mContext = context;
        mService = service;
    }

    /**
     * Requests the update service to send pending updates.
     *
     * @return true if the request was accepted, false otherwise or on failure.
     */
    public boolean sendPendingUpdate() {
        try {
            // A false result means either that the service declined or that the call failed; only
            // the log tells them apart. The other boolean calls below follow the same rule.
            return mService.sendPendingUpdate();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed sendPendingUpdate: ", e);
            return false;
        }
    }

    /**
     * Requests the update service to send pending updates related to user.
     *
     * @return true if the request was accepted, false otherwise or on failure.
     */
    public boolean sendPendingUserUpdate() {
        try {
            return mService.sendPendingUserUpdate();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed sendPendingUserUpdate: ", e);
            return false;
        }
    }

    /**
     * Notifies the update service that the application has completed updating.
     *
     * @param async whether the update service handles the completion asynchronously.
     * @return true if update service acknowledges the call, false otherwise or on failure.
     */
    public boolean sendUpdateCompleted(boolean async) {
        try {
            return mService.sendUpdateCompleted(async);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed sendUpdateCompleted: ", e);
            return false;
        }
    }

    /**
     * Sends the application's response whether the pending update may proceed.
     *
     * @param allowed true to accept the update, false to reject it for now.
     * @return true if it's handled, false otherwise or on failure.
     */
    public boolean sendUpdateProceed(boolean allowed) {
        try {
            return mService.sendUpdateProceed(allowed);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed sendUpdateProceed: ", e);
            return false;
        }
    }

    /**
     * Sends a BSQ firmware update request.
     */
    public boolean sendBsqFirmwareUpdate(String firmware) {
        try {
            return mService.sendBsqFirmwareUpdate(firmware);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed sendBsqFirmwareUpdate: ", e);
            return false;
        }
    }

    /**
     * Returns TRUE if all boot updates are completed
     */
    public boolean isBootUpdatesCompleted() {
        try {
            return mService.isBootUpdatesCompleted();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed isBootUpdatesCompleted: ", e);
            return false;
        }
    }


    /**
     * Automatically sends BootUpdatesCompleted if SystemServer crashes.
     */
    public void setAutoSendBootUpdatesOnCrash(boolean autoSend) {
        try {
            mService.setAutoSendBootUpdatesOnCrash(mClientBinder, autoSend);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed setAutoSendBootUpdatesOnCrash: ", e);
        }
    }

    /**
     * Tells UpdateService that the boot updates have completed.
     */
    public void sendBootUpdatesCompleted() {
        try {
            mService.sendBootUpdatesCompleted(mClientBinder);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed sendBootUpdatesCompleted: ", e);
        }
    }

    /**
     * Returns true if the system is in the update power state, false otherwise or on failure.
     */
    public boolean isUpdatePowerState() {
        try {
            return mService.isUpdatePowerState();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed isUpdatePowerState: ", e);
            return false;
        }
    }

    /**
     * Creates a new wake lock instance
     */
    public WakeLock newWakeLock(int flags, String tag) {
        // Each call makes an independent lock with its own token and count, even for an equal tag.
        // flags are passed to the service unchecked.
        return new WakeLock(mService, flags, tag, mContext.getPackageName());
    }

    /**
     * Returns whether a wake lock of the given level is held by system.
     *
     * @param level The wake lock level to check.
     */
    public boolean isWakeLockHeld(int level) {
        try {
            return mService.isWakeLockHeld(level);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed isWakeLockHeld: ", e);
            return false;
        }
    }


    /**
     * Set the alarm to fire when wake lock state is changed.
     *
     * @param listener The Listener which will be notified about wake lock changes
     */
    public void setWakeLockChangeAlarm(AlarmListener listener) {
        try {
            // The service sees the listener's inner stub, and cancelling with the same
            // AlarmListener sends the same stub. A null listener throws NullPointerException,
            // which the RemoteException handler does not catch.
            mService.setWakeLockChangeAlarm(listener.mListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed set wake lock alarm: ", e);
        }
    }


    /**
     * Cancel wake lock change alarm.
     *
     * @param listener Specify listener
     */
    public void cancelWakeLockChangeAlarm(AlarmListener listener) {
        try {
            mService.cancelWakeLockChangeAlarm(listener.mListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed set wake lock alarm: ", e);
        }
    }


    /**
     * Schedule a alarm.
     *
     * @param type     The alarm type
     * @param atTime   time in milliseconds that the alarm should go off,
     *                 using the appropriate clock (depending on the value of type).
     * @param tag      The alarm tag
     * @param listener The listener notified when the alarm fires
     */
    public void setAlarm(int type, long atTime, String tag, AlarmListener listener) {
        try {
            // type goes to the service unchanged. WAKEUP_ALARM (0x100) does not overlap the base
            // types 0 to 2, so ELAPSED_REALTIME_ALARM | WAKEUP_ALARM is 0x101. The caller's
            // package name is attached.
            mService.setAlarmListener(type, atTime, listener.mListener, tag,
                    mContext.getPackageName());

        } catch (RemoteException e) {
            Log.e(TAG, "Failed set alarm: ", e);
        }
    }

    /**
     * Cancel an alarm.
     *
     * @param listener Specify listener
     */
    public void cancelAlarm(AlarmListener listener) {
        try {
            mService.cancelAlarmListener(listener.mListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed cancel alarm: ", e);
        }
    }

    /**
     * Schedule a alarm.
     *
     * @param type    The alarm type
     * @param atTime  time in milliseconds that the alarm should go off,
     *                using the appropriate clock (depending on the value of type).
     * @param tag     The alarm tag
     * @param trigger The pending intent sent when the alarm fires
     */
    public void setAlarm(int type, long atTime, String tag, SMARTPendingIntent trigger) {
        try {
            mService.setAlarmOperation(type, atTime, trigger, tag,
                    mContext.getPackageName());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed set alarm: ", e);
        }

    }


    /**
     * Remove alarm from alarm manager.
     * {@link #setAlarm(int, long, String, SMARTPendingIntent)} can be used to reschedule it.
     *
     * @param trigger Specify the trigger
     */
    public void cancelAlarm(SMARTPendingIntent trigger) {
        try {
            mService.cancelAlarmOperation(trigger);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed cancel alarm: ", e);
        }

    }

    /**
     * Get wake system time when the alarm expires.
     */
    public long getAlarmScheduledTime(SMARTPendingIntent trigger) {
        try {
            return mService.getAlarmScheduledTime(trigger);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed cancel alarm: ", e);
            // -1 is what a failed remote call returns.
            return -1;
        }
    }

    /**
     * Call before sending  the system to sleep.
     */
    public void onBeforeSleep() {
        try {
            mService.onBeforeSleep();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed handle before sleep: ", e);
        }
    }

    /**
     * Call to notify power service that the user has triggered an activity.
     */
    public void triggerUserActivity(int activity) {
        try {
            mService.triggerUserActivity(activity);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed trigger user activity: ", e);
        }
    }

    /**
     * Creates instance of the class on demand instead of calling constructor directly
     *
     * @param context The application context
     * @return Instance of the class or null if the update service is not available
     */
    public static SMARTUpdateService create(Context context) {
        // As with the persistence storage wrapper, a null binder from getSystemService makes
        // create return null instead of throwing.
        final ISMARTAMX0UpdateService service = ISMARTAMX0UpdateService.Stub.asInterface(
                (IBinder) context.getSystemService("SMARTAMX0UpdateService"));
        if (service != null) {
            return new SMARTUpdateService(context, service);
        }
        return null;
    }

    /**
     * Listener interface for receiving alarm events.
     *
     * @see SMARTUpdateService#setAlarm(int, long, String,
     * SMARTUpdateService.AlarmListener)
     */
    public static abstract class AlarmListener {
        /**
         * The service calls onAlarm on a binder thread, and posting the runnable moves the
         * subclass's onAlarm onto the handler's thread. The handler is read only when the alarm
         * fires, so a null handler fails then, not at construction.
         */
        private final ISMARTAlarmListener.Stub mListener = new ISMARTAlarmListener.Stub() {
            @Override
            public final void onAlarm() {
                mHandler.post(mAlarmRunnable);
            }
        };
        /**
         * One runnable is reused. Alarms that arrive before it runs each queue a separate run, and
         * each run calls onAlarm once.
         */
        private final Runnable mAlarmRunnable = new Runnable() {
            @Override
            public void run() {
                onAlarm();
            }
        };
        private final Handler mHandler;

        /**
         * Create listener which handler.
         *
         * @param handler Handler on which {@link #onAlarm()} is run.
         */
        public AlarmListener(Handler handler) {
            mHandler = handler;
        }

        /**
         * Called when the alarm has expired.
         */
        public abstract void onAlarm();
    }

    /**
     * WakeLocks are used to keep the device up while the application needs the power manager to be
     * on.
     */
    public static final class WakeLock {
        /**
         * mToken identifies this lock to the service and is also the monitor guarding mCount,
         * mHeld and mHandler.
         */
        private final IBinder mToken;
        private final String mTag;
        private final String mPackageName;
        private final int mFlags;

        /**
         * Reference count of acquire calls. The service is contacted only on the change from 0 to
         * 1 and from 1 to 0.
         */
        private int mCount;
        private boolean mHeld;
        private Handler mHandler;
        private final Runnable mReleaseRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread and takes the same mToken monitor as every other
                // caller.
                release();
            }
        };

        private final ISMARTAMX0UpdateService mService;

        private WakeLock(ISMARTAMX0UpdateService service, int flags, String tag,
                         String pkg) {
            mToken = new Binder();
            mService = service;
            mFlags = flags;
            mTag = tag;
            mPackageName = pkg;
        }

        /**
         * This drops the service-side lock if the object is garbage collected while still held.
         * The runtime ignores an exception thrown from finalize, so a failed remote release here
         * goes unreported.
         */
        @Override
        protected void finalize() {
            synchronized (mToken) {
                if (mHeld) {
                    Log.wtf(TAG, "WakeLock finalized while still held: " + mTag);
                    try {
                        mService.releaseWakeLock(mToken);
                    } catch (RemoteException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }

        /**
         * Acquires the wake lock.
         * <p/>
         * Call #release when you are done.
         */
        public void acquire() {
            synchronized (mToken) {
                acquireLocked();
            }
        }

        /**
         * Acquires the wake lock and sets a timer to automatically release it
         * after a planned timeout.
         *
         * @param handler The handler on which to release the wake lock
         * @param timeout The timeout in milliseconds
         */
        public void acquire(Handler handler, long timeout) {
            // Each timed acquire adds one to mCount, but only the latest release runnable stays
            // posted. Two timed acquires give mCount 2 and one pending release, which leaves
            // mCount at 1 when it fires.
            synchronized (mToken) {
                acquireLocked();
                if (mHandler != null) {
                    mHandler.removeCallbacks(mReleaseRunnable);
                }
                mHandler = handler;
                // handler must not be null, because the count has already been raised by the time
                // it is dereferenced.
                mHandler.postDelayed(mReleaseRunnable, timeout);
            }
        }

        /**
         * Releases the wake lock.
         * <p/>
         * Each call to acquire must be balanced by a call to release; releasing more
         * often than acquired throws a RuntimeException.
         */
        public void release() {
            synchronized (mToken) {
                if (--mCount == 0) {
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mReleaseRunnable);
                    }
                    // mHeld guards the remote release, because after a failed acquire the count
                    // can still reach zero here with nothing held on the service side.
                    if (mHeld) {
                        try {
                            mService.releaseWakeLock(mToken);
                        } catch (RemoteException e) {
                            throw new RuntimeException(e);
                        }
                        mHeld = false;
                    }
                }
                // This is checked after the decrement. One release too many drops mCount to -1 and
                // throws, and the zero branch above has already been skipped.
                if (mCount < 0) {
                    throw new RuntimeException("WakeLock under-locked " + mTag);
                }
            }
        }

        /**
         * Returns true if the wake lock is currently held by the application
         * and false otherwise.
         *
         * @return True if held.
         */
        public boolean isHeld() {
            synchronized (mToken) {
                return mHeld;
            }
        }

        private void acquireLocked() {
            // Only the first acquire (count 0 to 1) reaches the service; nested acquires only
            // count. The increment happens before the remote call, so a failed acquire leaves
            // mCount at 1 with mHeld still false.
            if (mCount++ == 0) {
                // Cancel any pending timed release before acquiring again
                if (mHandler != null) {
                    mHandler.removeCallbacks(mReleaseRunnable);
                }
                try {
                    mService.acquireWakeLock(mToken, mFlags, mTag, mPackageName);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
                // Set only after the service call succeeded, so isHeld never reports a lock whose
                // acquire call failed.
                mHeld = true;
            }
        }
    }
}
