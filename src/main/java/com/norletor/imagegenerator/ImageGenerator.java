/*
 * Defines a Binder IPC interface that asks a service to render images from a PDF path. One call
 * produces a preview image and the other produces page images at a given width and height. Each
 * call reports through a callback binder and returns an ImageGeneratorTask handle. Stub runs on
 * the serving side and turns each transaction code into a call on the local implementation,
 * reading arguments in the order Proxy writes them on the client side. asInterface returns the
 * local object when client and service share a process. A static default implementation answers
 * calls that a remote does not handle.
 */
package com.norletor.imagegenerator;

public interface ImageGenerator extends android.os.IInterface
{
  /** Default implementation for ImageGenerator. */
  public static class Default implements com.norletor.imagegenerator.ImageGenerator
  {
    /**
     * Default returns null tasks and a null binder without doing any work; it can be registered
     * through setDefaultImpl as the fallback.
     */
    @Override public com.norletor.imagegenerator.ImageGeneratorTask generatePreviewImage(java.lang.String pdfPath, com.norletor.imagegenerator.PreviewImageGeneratorCallback callback) throws android.os.RemoteException
    {
      return null;
    }
    @Override public com.norletor.imagegenerator.ImageGeneratorTask generatePageImages(java.lang.String pdfPath, int imageWidth, int imageHeight, com.norletor.imagegenerator.PageImagesGeneratorCallback callback) throws android.os.RemoteException
    {
      return null;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements ImageGenerator
  {
    /**
     * Proxy writes this token and onTransact checks it with enforceInterface, so both sides must
     * use the same string or calls are rejected.
     */
    private static final String DESCRIPTOR = "com.norletor.imagegenerator.ImageGenerator";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering under DESCRIPTOR is what lets queryLocalInterface find this object for callers
      // in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.norletor.imagegenerator.ImageGenerator interface,
     * generating a proxy if needed.
     */
    public static ImageGenerator asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A matching local interface means the binder lives in this process, so calls go straight to
      // it without parcels; otherwise a Proxy wraps the remote binder.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof ImageGenerator))) {
        return ((ImageGenerator)iin);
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
        case TRANSACTION_generatePreviewImage:
        {
          // Arguments are read in the exact order Proxy writes them, path then callback binder;
          // any other order would misread the parcel.
          data.enforceInterface(DESCRIPTOR);
          java.lang.String _arg0;
          _arg0 = data.readString();
          com.norletor.imagegenerator.PreviewImageGeneratorCallback _arg1;
          _arg1 = com.norletor.imagegenerator.PreviewImageGeneratorCallback.Stub.asInterface(data.readStrongBinder());
          com.norletor.imagegenerator.ImageGeneratorTask _result = this.generatePreviewImage(_arg0, _arg1);
          reply.writeNoException();
          // A null task is sent as a null binder, which the client's asInterface turns back into
          // null.
          reply.writeStrongBinder((((_result!=null))?(_result.asBinder()):(null)));
          return true;
        }
        case TRANSACTION_generatePageImages:
        {
          // The order here is path, width, height, callback, matching Proxy.generatePageImages.
          data.enforceInterface(DESCRIPTOR);
          java.lang.String _arg0;
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          com.norletor.imagegenerator.PageImagesGeneratorCallback _arg3;
          _arg3 = com.norletor.imagegenerator.PageImagesGeneratorCallback.Stub.asInterface(data.readStrongBinder());
          com.norletor.imagegenerator.ImageGeneratorTask _result = this.generatePageImages(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeStrongBinder((((_result!=null))?(_result.asBinder()):(null)));
          return true;
        }
      }
      // Codes not listed here fall through to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements ImageGenerator
    {
      /**
       * Every call is sent through this binder, and asBinder also returns it.
       */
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
      @Override public com.norletor.imagegenerator.ImageGeneratorTask generatePreviewImage(java.lang.String pdfPath, com.norletor.imagegenerator.PreviewImageGeneratorCallback callback) throws android.os.RemoteException
      {
        // Both parcels come from the shared pool and are recycled in finally on every path,
        // including the early return to the default implementation.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.norletor.imagegenerator.ImageGeneratorTask _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(pdfPath);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          // Flags 0 make this a blocking two-way call. A false status means the remote did not
          // handle the code, and then a registered default implementation answers instead.
          boolean _status = mRemote.transact(Stub.TRANSACTION_generatePreviewImage, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().generatePreviewImage(pdfPath, callback);
          }
          // Throws here if the service recorded an exception in the reply; otherwise the task
          // binder follows.
          _reply.readException();
          _result = com.norletor.imagegenerator.ImageGeneratorTask.Stub.asInterface(_reply.readStrongBinder());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.norletor.imagegenerator.ImageGeneratorTask generatePageImages(java.lang.String pdfPath, int imageWidth, int imageHeight, com.norletor.imagegenerator.PageImagesGeneratorCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.norletor.imagegenerator.ImageGeneratorTask _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(pdfPath);
          _data.writeInt(imageWidth);
          _data.writeInt(imageHeight);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_generatePageImages, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().generatePageImages(pdfPath, imageWidth, imageHeight, callback);
          }
          _reply.readException();
          _result = com.norletor.imagegenerator.ImageGeneratorTask.Stub.asInterface(_reply.readStrongBinder());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Process-wide fallback, set at most once through Stub.setDefaultImpl.
       */
      public static ImageGenerator sDefaultImpl;
    }
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION in method order, and client and service must
     * agree on them, so reordering the methods changes the protocol.
     */
    static final int TRANSACTION_generatePreviewImage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_generatePageImages = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    /**
     * Stores only the first non-null implementation; a later call or a null argument returns false
     * and leaves the stored one unchanged.
     */
    public static boolean setDefaultImpl(ImageGenerator impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static ImageGenerator getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public com.norletor.imagegenerator.ImageGeneratorTask generatePreviewImage(java.lang.String pdfPath, com.norletor.imagegenerator.PreviewImageGeneratorCallback callback) throws android.os.RemoteException;
  public com.norletor.imagegenerator.ImageGeneratorTask generatePageImages(java.lang.String pdfPath, int imageWidth, int imageHeight, com.norletor.imagegenerator.PageImagesGeneratorCallback callback) throws android.os.RemoteException;
}
