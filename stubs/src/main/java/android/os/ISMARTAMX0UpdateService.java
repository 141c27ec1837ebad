package android.os;

import com.norletor.commonframework.SMARTPendingIntent;

/**
 * Stand-in for the board's update, alarm and wake-lock system service interface (AIDL). No such
 * service exists here, so asInterface only finds a local implementation.
 */
public interface ISMARTAMX0UpdateService extends IInterface {
    boolean sendPendingUpdate() throws RemoteException;

    boolean sendPendingUserUpdate() throws RemoteException;

    boolean sendUpdateCompleted(boolean async) throws RemoteException;

    boolean sendUpdateProceed(boolean allowed) throws RemoteException;

    boolean sendBsqFirmwareUpdate(String firmware) throws RemoteException;

    boolean isBootUpdatesCompleted() throws RemoteException;

    void setAutoSendBootUpdatesOnCrash(IBinder client, boolean autoSend) throws RemoteException;

    void sendBootUpdatesCompleted(IBinder client) throws RemoteException;

    boolean isUpdatePowerState() throws RemoteException;

    boolean isWakeLockHeld(int level) throws RemoteException;

    void setWakeLockChangeAlarm(ISMARTAlarmListener listener) throws RemoteException;

    void cancelWakeLockChangeAlarm(ISMARTAlarmListener listener) throws RemoteException;

    void setAlarmListener(int type, long atTime, ISMARTAlarmListener listener, String tag, String packageName) throws RemoteException;

    void cancelAlarmListener(ISMARTAlarmListener listener) throws RemoteException;

    void setAlarmOperation(int type, long atTime, SMARTPendingIntent operation, String tag, String packageName) throws RemoteException;

    void cancelAlarmOperation(SMARTPendingIntent operation) throws RemoteException;

    long getAlarmScheduledTime(SMARTPendingIntent operation) throws RemoteException;

    void onBeforeSleep() throws RemoteException;

    void triggerUserActivity(int activity) throws RemoteException;

    void acquireWakeLock(IBinder token, int flags, String tag, String packageName) throws RemoteException;

    void releaseWakeLock(IBinder token) throws RemoteException;

    /**
     * Unlike a Stub that AIDL generates, this one has no onTransact, so calls arriving from
     * another process never reach these methods.
     */
    abstract class Stub extends Binder implements ISMARTAMX0UpdateService {
        private static final String DESCRIPTOR = "android.os.ISMARTAMX0UpdateService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Where queryLocalInterface finds nothing, this returns null, while AIDL-generated code
         * would wrap the binder in a proxy.
         */
        public static ISMARTAMX0UpdateService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ISMARTAMX0UpdateService ? (ISMARTAMX0UpdateService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
