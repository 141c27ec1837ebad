package android.os;

import android.graphics.Rect;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the board's video-input (IO control) system service interface (AIDL). No such
 * service exists here, so asInterface only finds a local implementation.
 */
public interface ISMARTIOControlBSqService extends IInterface {
    void registerListener(ISMARTIOControlBsqListener listener) throws RemoteException;

    void unregisterListener(ISMARTIOControlBsqListener listener) throws RemoteException;

    int getCurrentVideoInput() throws RemoteException;

    int getIqVideoInput() throws RemoteException;

    void selectVideoInput(int input) throws RemoteException;

    void reportVideoInputsStatus(int action, Map inputs) throws RemoteException;

    void reportVideoTransitionRects(int orientation, List<Rect> screenRects) throws RemoteException;

    void setAudioMute(boolean mute) throws RemoteException;

    boolean getAudioMute() throws RemoteException;

    void setFreezeFrameState(boolean freeze) throws RemoteException;

    void setHomeButtonState(boolean on, String packageName) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this has no onTransact, and asInterface gives null rather
     * than a proxy for another process's binder.
     */
    abstract class Stub extends Binder implements ISMARTIOControlBSqService {
        private static final String DESCRIPTOR = "android.os.ISMARTIOControlBSqService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTIOControlBSqService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ISMARTIOControlBSqService ? (ISMARTIOControlBSqService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
