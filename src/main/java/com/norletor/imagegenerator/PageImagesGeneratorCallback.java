package com.norletor.imagegenerator;

/**
 * Receives the result of ImageGenerator.generatePageImages: the page count, the index of the
 * first page sent and one image file a page, or an error message. Both calls are one-way.
 */
public interface PageImagesGeneratorCallback extends android.os.IInterface
{
  /** Default implementation for PageImagesGeneratorCallback. */
  public static class Default implements com.norletor.imagegenerator.PageImagesGeneratorCallback
  {
    @Override public void onImagesGenerated(int pageCount, int startIndex, android.os.ParcelFileDescriptor[] images) throws android.os.RemoteException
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
  public static abstract class Stub extends android.os.Binder implements PageImagesGeneratorCallback
  {
    private static final String DESCRIPTOR = "com.norletor.imagegenerator.PageImagesGeneratorCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.norletor.imagegenerator.PageImagesGeneratorCallback
     * interface, generating a proxy if needed.
     */
    public static PageImagesGeneratorCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof PageImagesGeneratorCallback))) {
        return ((PageImagesGeneratorCallback)iin);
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
        case TRANSACTION_onImagesGenerated:
        {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          android.os.ParcelFileDescriptor[] _arg2;
          _arg2 = data.createTypedArray(android.os.ParcelFileDescriptor.CREATOR);
          this.onImagesGenerated(_arg0, _arg1, _arg2);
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
    private static class Proxy implements PageImagesGeneratorCallback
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
      @Override public void onImagesGenerated(int pageCount, int startIndex, android.os.ParcelFileDescriptor[] images) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pageCount);
          _data.writeInt(startIndex);
          _data.writeTypedArray(images, 0);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onImagesGenerated, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onImagesGenerated(pageCount, startIndex, images);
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
      public static PageImagesGeneratorCallback sDefaultImpl;
    }
    static final int TRANSACTION_onImagesGenerated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    public static boolean setDefaultImpl(PageImagesGeneratorCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static PageImagesGeneratorCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onImagesGenerated(int pageCount, int startIndex, android.os.ParcelFileDescriptor[] images) throws android.os.RemoteException;
  public void onError(java.lang.String message) throws android.os.RemoteException;
}
