package android.os;

/**
 * Stand-in for the board's video-input event callback interface (AIDL) that the IO control
 * service calls.
 */
public interface ISMARTIOControlBsqListener extends IInterface {
    void onTransitionRectQueried() throws RemoteException;

    void onVideoInputSelected(int input) throws RemoteException;

    void onVideoInputStatusQuery() throws RemoteException;

    void onVideoInputStatusReported(int input, int action, int type, String name, String preview) throws RemoteException;

    /**
     * Unlike AIDL-generated stubs, there is no onTransact, so remote calls never arrive.
     */
    abstract class Stub extends Binder implements ISMARTIOControlBsqListener {
        private static final String DESCRIPTOR = "android.os.ISMARTIOControlBsqListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
