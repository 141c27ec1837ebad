package com.norletor.imagegenerator;

/**
 * Receives the result of ImageGenerator.generatePreviewImage: the preview file, or an error
 * message. Both calls are one-way.
 */
public interface PreviewImageGeneratorCallback extends android.os.IInterface
{
  /** Default implementation for PreviewImageGeneratorCallback. */
  public static class Default implements com.norletor.imagegenerator.PreviewImageGeneratorCallback
  {
    @Override public void onFilePreviewGenerated(android.os.ParcelFileDescriptor preview) throws android.os.RemoteException
    {
    }
    @Override public void onError(java.lang.String message) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements PreviewImageGeneratorCallback
  {
    private static final String DESCRIPTOR = "com.norletor.imagegenerator.PreviewImageGeneratorCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.norletor.imagegenerator.PreviewImageGeneratorCallback
     * interface, generating a proxy if needed.
     */
    public static PreviewImageGeneratorCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof PreviewImageGeneratorCallback))) {
        return ((PreviewImageGeneratorCallback)iin);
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
        case TRANSACTION_onFilePreviewGenerated:
        {
          data.enforceInterface(DESCRIPTOR);
          android.os.ParcelFileDescriptor _arg0;
          if ((0!=data.readInt())) {
            _arg0 = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.onFilePreviewGenerated(_arg0);
          return true;
        }
        case TRANSACTION_onError:
        {
          data.enforceInterface(DESCRIPTOR);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.onError(_arg0);
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements PreviewImageGeneratorCallback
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
      @Override public void onFilePreviewGenerated(android.os.ParcelFileDescriptor preview) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((preview!=null)) {
            _data.writeInt(1);
            preview.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_onFilePreviewGenerated, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onFilePreviewGenerated(preview);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onError(java.lang.String message) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(message);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onError, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onError(message);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      public static PreviewImageGeneratorCallback sDefaultImpl;
    }
    static final int TRANSACTION_onFilePreviewGenerated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    public static boolean setDefaultImpl(PreviewImageGeneratorCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static PreviewImageGeneratorCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onFilePreviewGenerated(android.os.ParcelFileDescriptor preview) throws android.os.RemoteException;
  public void onError(java.lang.String message) throws android.os.RemoteException;
}
