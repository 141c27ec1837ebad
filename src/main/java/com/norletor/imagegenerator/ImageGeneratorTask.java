/*
 * Defines a Binder IPC handle for a running image-generation job, whose only operation is cancel.
 * Stub passes the cancel transaction to the local implementation. Proxy sends it as a one-way
 * call, so the client does not wait and gets no reply or exception from the service.
 */
package com.norletor.imagegenerator;

public interface ImageGeneratorTask extends android.os.IInterface
{
  /** Default implementation for ImageGeneratorTask. */
  public static class Default implements com.norletor.imagegenerator.ImageGeneratorTask
  {
    /**
     * Default's cancel does nothing, so it can be registered through setDefaultImpl as the
     * fallback.
     */
    @Override public void cancel() throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements ImageGeneratorTask
  {
    private static final String DESCRIPTOR = "com.norletor.imagegenerator.ImageGeneratorTask";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.norletor.imagegenerator.ImageGeneratorTask interface,
     * generating a proxy if needed.
     */
    public static ImageGeneratorTask asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A binder in the same process is returned as it is, and a remote one is wrapped in a Proxy.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof ImageGeneratorTask))) {
        return ((ImageGeneratorTask)iin);
      }
      return new Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_cancel:
        {
          // No reply is written, which matches the one-way send from Proxy; Proxy passes a null
          // reply parcel.
          data.enforceInterface(DESCRIPTOR);
          this.cancel();
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements ImageGeneratorTask
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void cancel() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // FLAG_ONEWAY returns without waiting for the service, and a false status sends the call
          // to the registered default implementation.
          boolean _status = mRemote.transact(Stub.TRANSACTION_cancel, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().cancel();
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      /**
       * Process-wide fallback, set at most once through Stub.setDefaultImpl.
       */
      public static ImageGeneratorTask sDefaultImpl;
    }
    /**
     * The only transaction code, so client and service must agree on it.
     */
    static final int TRANSACTION_cancel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    /**
     * Stores only the first non-null implementation; later calls return false.
     */
    public static boolean setDefaultImpl(ImageGeneratorTask impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static ImageGeneratorTask getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void cancel() throws android.os.RemoteException;
}
