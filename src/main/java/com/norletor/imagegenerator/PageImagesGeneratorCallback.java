/*
 * Binder interface that carries page-image results back to a caller. Stub.asInterface turns a
 * received binder into a callable object. Its Proxy writes each call into a Parcel, interface
 * token first and then the arguments in declared order, and sends it one-way. The receiver must
 * read the same transaction codes and the same field order.
 */
package com.norletor.imagegenerator;

/**
 * Receives the result of ImageGenerator.generatePageImages: the page count, the index of the
 * first page sent and one image file a page, or an error message. Both calls are one-way.
 */
public interface PageImagesGeneratorCallback extends android.os.IInterface
{
  /** Hands the service the callback behind a caller's binder. */
  public static abstract class Stub extends android.os.Binder implements PageImagesGeneratorCallback
  {
    private static final String DESCRIPTOR = "com.norletor.imagegenerator.PageImagesGeneratorCallback";
    /**
     * Cast an IBinder object into an com.norletor.imagegenerator.PageImagesGeneratorCallback
     * interface, generating a proxy if needed.
     */
    public static PageImagesGeneratorCallback asInterface(android.os.IBinder obj)
    {
      // A null binder yields null rather than a Proxy that would fail on its first call.
      if ((obj==null)) {
        return null;
      }
      // A binder from this same process returns its own object, so calls skip parceling; a remote
      // binder gets a Proxy.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof PageImagesGeneratorCallback))) {
        return ((PageImagesGeneratorCallback)iin);
      }
      return new Proxy(obj);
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
      @Override public void onImagesGenerated(int pageCount, int startIndex, android.os.ParcelFileDescriptor[] images) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pageCount);
          _data.writeInt(startIndex);
          // writeTypedArray writes the length and then each descriptor, and a null array is
          // written as length -1, so the receiver can tell no array from an empty one.
          _data.writeTypedArray(images, 0);
          // FLAG_ONEWAY returns once the transaction is queued, which is why no reply parcel is
          // passed and nothing comes back from the receiver.
          mRemote.transact(Stub.TRANSACTION_onImagesGenerated, _data, null, android.os.IBinder.FLAG_ONEWAY);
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
          mRemote.transact(Stub.TRANSACTION_onError, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
    }
    /**
     * Codes start at FIRST_CALL_TRANSACTION and follow declaration order, and both sides must
     * agree on them.
     */
    static final int TRANSACTION_onImagesGenerated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
  }
  public void onImagesGenerated(int pageCount, int startIndex, android.os.ParcelFileDescriptor[] images) throws android.os.RemoteException;
  public void onError(java.lang.String message) throws android.os.RemoteException;
}
