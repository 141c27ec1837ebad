/*
 * Binder interface that carries a preview-image result back to a caller. Default is a local no-op
 * implementation. Stub.asInterface wraps a received binder, and its Proxy parcels each call with
 * the interface token first and sends it one-way. The preview descriptor is written behind a
 * presence flag, so the receiving side must read that flag before the file.
 */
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
      // With a null binder, a Default cannot be sent across Binder; it only stands in locally as a
      // callback that does nothing.
      return null;
    }
  }
  /** Hands the service the callback behind a caller's binder. */
  public static abstract class Stub extends android.os.Binder implements PreviewImageGeneratorCallback
  {
    private static final String DESCRIPTOR = "com.norletor.imagegenerator.PreviewImageGeneratorCallback";
    /**
     * Cast an IBinder object into an com.norletor.imagegenerator.PreviewImageGeneratorCallback
     * interface, generating a proxy if needed.
     */
    public static PreviewImageGeneratorCallback asInterface(android.os.IBinder obj)
    {
      // A null binder yields null.
      if ((obj==null)) {
        return null;
      }
      // A local binder returns its own object directly; only a remote one is wrapped in a Proxy.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof PreviewImageGeneratorCallback))) {
        return ((PreviewImageGeneratorCallback)iin);
      }
      return new Proxy(obj);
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
      @Override public void onFilePreviewGenerated(android.os.ParcelFileDescriptor preview) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A leading int marks presence: 1 followed by the descriptor, or 0 alone for null.
          if ((preview!=null)) {
            _data.writeInt(1);
            // Flags of 0 leave the descriptor open on this side after writing;
            // PARCELABLE_WRITE_RETURN_VALUE would close it.
            preview.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // One-way: the call returns without waiting for the receiver and passes no reply parcel.
          mRemote.transact(Stub.TRANSACTION_onFilePreviewGenerated, _data, null, android.os.IBinder.FLAG_ONEWAY);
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
          // writeString accepts a null message, which the receiver reads back as null.
          _data.writeString(message);
          mRemote.transact(Stub.TRANSACTION_onError, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
    }
    /**
     * Codes follow declaration order from FIRST_CALL_TRANSACTION and must match on both sides.
     */
    static final int TRANSACTION_onFilePreviewGenerated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
  }
  public void onFilePreviewGenerated(android.os.ParcelFileDescriptor preview) throws android.os.RemoteException;
  public void onError(java.lang.String message) throws android.os.RemoteException;
}
