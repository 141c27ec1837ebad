/*
 * Defines a binder interface for reading persisted device capability flags, the module type and
 * the system update channel id, and for writing that channel id. A caller gets an instance from
 * Stub.asInterface. In the same process this returns the implementing Stub itself; otherwise it
 * wraps the binder in a Proxy. Each Proxy method writes the interface token and any argument into
 * a parcel, sends it under a fixed transaction code, then reads back an exception header and the
 * result. Stub.onTransact reverses this: it checks the token, calls the matching method on the
 * implementation and writes the result in the same layout, so both sides must agree on codes and
 * field order.
 */
package com.norletor.commonframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a Proxy call crosses into another process and can
 * fail in transit.
 */
public interface ISMARTPersistenceStorageService extends IInterface {
    ModuleType getModuleType() throws RemoteException;

    int getSystemUpdateChannelId() throws RemoteException;

    boolean isBluetoothRadioEnabled() throws RemoteException;

    boolean isEthernetEnabled() throws RemoteException;

    boolean isIqDisabled() throws RemoteException;

    boolean isMicArrayEnabled() throws RemoteException;

    boolean isUsbMassStorageEnabled() throws RemoteException;

    boolean isWifiRadioEnabled() throws RemoteException;

    /**
     * This is the only method that sends an argument; the boolean it returns is whatever the
     * implementation reports.
     */
    boolean setSystemUpdateChannelId(int i) throws RemoteException;

    /**
     * Server side of the interface: a concrete subclass supplies the nine methods, and this class
     * handles unpacking incoming transactions and packing replies.
     */
    public static abstract class Stub extends Binder implements ISMARTPersistenceStorageService {
        /**
         * The same string is written as the token by every proxy call, checked by onTransact, and
         * used as the lookup key in asInterface, so peers built separately must use the identical
         * value.
         */
        private static final String DESCRIPTOR = "com.norletor.commonframework.ISMARTPersistenceStorageService";
        /**
         * These codes are the wire contract and do not follow declaration order; for example
         * setSystemUpdateChannelId is 3 and isIqDisabled is 4. Renumbering any of them breaks
         * calls between processes built with different numbers.
         */
        static final int TRANSACTION_getModuleType = 1;
        static final int TRANSACTION_getSystemUpdateChannelId = 2;
        static final int TRANSACTION_isBluetoothRadioEnabled = 6;
        static final int TRANSACTION_isEthernetEnabled = 8;
        static final int TRANSACTION_isIqDisabled = 4;
        static final int TRANSACTION_isMicArrayEnabled = 9;
        static final int TRANSACTION_isUsbMassStorageEnabled = 5;
        static final int TRANSACTION_isWifiRadioEnabled = 7;
        static final int TRANSACTION_setSystemUpdateChannelId = 3;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
            // object when caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local implementation when one is attached under
         * DESCRIPTOR, and otherwise a new Proxy on each call.
         */
        public static ISMARTPersistenceStorageService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn != null && (iIn instanceof ISMARTPersistenceStorageService)) {
                return (ISMARTPersistenceStorageService) iIn;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The interface-descriptor query is answered with DESCRIPTOR alone, without a token
            // check, so a peer can learn which interface this binder carries.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_getModuleType:
                        // Rejects the call with an exception when the caller's token does not
                        // match DESCRIPTOR; it must run before any argument is read.
                        data.enforceInterface(DESCRIPTOR);
                        ModuleType moduleType = getModuleType();
                        reply.writeNoException();
                        // A nullable object travels as an int presence flag followed by its
                        // fields: 1 then the module type's data, or just 0 for null.
                        // Proxy.getModuleType reads the flag first in the same order.
                        if (moduleType != null) {
                            reply.writeInt(1);
                            // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the
                            // object as a return value.
                            moduleType.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_getSystemUpdateChannelId:
                        data.enforceInterface(DESCRIPTOR);
                        int channelId = getSystemUpdateChannelId();
                        reply.writeNoException();
                        reply.writeInt(channelId);
                        return true;
                    case TRANSACTION_setSystemUpdateChannelId:
                        data.enforceInterface(DESCRIPTOR);
                        boolean channelIdSet = setSystemUpdateChannelId(data.readInt());
                        reply.writeNoException();
                        // Booleans are sent as ints, 1 for true and 0 for false; the proxy treats
                        // any nonzero value as true.
                        reply.writeInt(channelIdSet ? 1 : 0);
                        return true;
                    case TRANSACTION_isIqDisabled:
                        data.enforceInterface(DESCRIPTOR);
                        boolean iqDisabled = isIqDisabled();
                        reply.writeNoException();
                        reply.writeInt(iqDisabled ? 1 : 0);
                        return true;
                    case TRANSACTION_isUsbMassStorageEnabled:
                        data.enforceInterface(DESCRIPTOR);
                        boolean usbMassStorageEnabled = isUsbMassStorageEnabled();
                        reply.writeNoException();
                        reply.writeInt(usbMassStorageEnabled ? 1 : 0);
                        return true;
                    case TRANSACTION_isBluetoothRadioEnabled:
                        data.enforceInterface(DESCRIPTOR);
                        boolean bluetoothRadioEnabled = isBluetoothRadioEnabled();
                        reply.writeNoException();
                        reply.writeInt(bluetoothRadioEnabled ? 1 : 0);
                        return true;
                    case TRANSACTION_isWifiRadioEnabled:
                        data.enforceInterface(DESCRIPTOR);
                        boolean wifiRadioEnabled = isWifiRadioEnabled();
                        reply.writeNoException();
                        reply.writeInt(wifiRadioEnabled ? 1 : 0);
                        return true;
                    case TRANSACTION_isEthernetEnabled:
                        data.enforceInterface(DESCRIPTOR);
                        boolean ethernetEnabled = isEthernetEnabled();
                        reply.writeNoException();
                        reply.writeInt(ethernetEnabled ? 1 : 0);
                        return true;
                    case TRANSACTION_isMicArrayEnabled:
                        data.enforceInterface(DESCRIPTOR);
                        boolean micArrayEnabled = isMicArrayEnabled();
                        reply.writeNoException();
                        reply.writeInt(micArrayEnabled ? 1 : 0);
                        return true;
                    default:
                        // Codes outside 1 to 9 fall through to Binder's default handling.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Client side: holds the remote binder and turns each interface call into one synchronous
         * transact with flags 0, which blocks until the reply arrives.
         */
        private static class Proxy implements ISMARTPersistenceStorageService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Exposes the same token the stub checks.
             */
            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public ModuleType getModuleType() throws RemoteException {
                // Parcels come from a shared pool and must be recycled exactly once, which the
                // finally block does even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getModuleType, _data, _reply, 0);
                    // Rethrows on this side any exception the service wrote in place of the
                    // no-exception header, before any result field is read.
                    _reply.readException();
                    // Mirrors the stub's presence flag: 0 gives null, and any other value makes
                    // the module type's CREATOR read the object's fields.
                    return _reply.readInt() != 0 ? ModuleType.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getSystemUpdateChannelId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getSystemUpdateChannelId, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setSystemUpdateChannelId(int channelId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The argument must follow the interface token, because the stub checks the
                    // token before reading the int.
                    _data.writeInt(channelId);
                    this.mRemote.transact(Stub.TRANSACTION_setSystemUpdateChannelId, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = false;
                    // A reply of 1 gives true and 0 gives false; any other nonzero int also gives
                    // true.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isIqDisabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isIqDisabled, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = false;
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isUsbMassStorageEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isUsbMassStorageEnabled, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = false;
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isBluetoothRadioEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isBluetoothRadioEnabled, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = false;
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isWifiRadioEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isWifiRadioEnabled, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = false;
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isEthernetEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isEthernetEnabled, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = false;
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isMicArrayEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isMicArrayEnabled, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = false;
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
