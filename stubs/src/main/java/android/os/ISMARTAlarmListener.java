package android.os;

/**
 * Stand-in for the board's alarm callback interface (AIDL) that the update service calls.
 */
public interface ISMARTAlarmListener extends IInterface {
    void onAlarm() throws RemoteException;

    abstract class Stub extends Binder implements ISMARTAlarmListener {
        private static final String DESCRIPTOR = "android.os.ISMARTAlarmListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
