package android.os;

/**
 * Stand-in for the board's activity-manager system service interface (AIDL). No such service
 * exists here, so asInterface only finds a local implementation.
 */
public interface ISMARTActivityManager extends IInterface {
    void clearCache(String packageName) throws RemoteException;

    void moveToForeground(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTActivityManager {
        private static final String DESCRIPTOR = "android.os.ISMARTActivityManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTActivityManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ISMARTActivityManager ? (ISMARTActivityManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
