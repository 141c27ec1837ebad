/*
 * Wraps a native document handle and caches one gateway bridge per CWB record version, so repeated
 * requests for a version return the same object. dispose frees every cached gateway before the
 * document's own native handle, and finalize calls dispose as a fallback. Zeroing the handle keeps
 * a second dispose from freeing it again.
 */
package com.norletor.bindings.whiteboard.document;

import com.norletor.bindings.whiteboard.ImageAssetRepository;
import com.norletor.enw.whiteboardlite.IWhiteboardMethodRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the native document and one gateway per CWB record version, created on first request. The
 * gateways share one image loader that serves images from the asset repository.
 */
public class DocumentBridge implements IDocument
{
	private long _nativeHandle;
	private ImageAssetLoader _imageAssetLoader;
	private IWhiteboardMethodRunner _whiteboardMethodRunner;
	/**
	 * Keyed by CWB record version; emptied by dispose.
	 */
	private Map<Integer, DocumentGatewayBridge> _documentGateways = new HashMap<>();

	public DocumentBridge(long nativeHandle, ImageAssetRepository imageAssetRepository, IWhiteboardMethodRunner whiteboardMethodRunner)
	{
		_nativeHandle = nativeHandle;
		_imageAssetLoader = new ImageAssetLoader(imageAssetRepository);
		_whiteboardMethodRunner = whiteboardMethodRunner;
	}

	@Override
	protected void finalize() throws Throwable { super.finalize(); dispose();}

	public void dispose()
	{
		for (DocumentGatewayBridge gateway : _documentGateways.values())
		{
			gateway.dispose();
		}
		_documentGateways.clear();
		if (_nativeHandle != 0)
		{
			freeNativeHandle(_nativeHandle);
			_nativeHandle = 0;
		}
	}

	@Override
	public IDocumentGateway getDocumentGateway(int cwbRecordVersion)
	{
		DocumentGatewayBridge gateway = _documentGateways.get(cwbRecordVersion);
		if (gateway == null)
		{
			// On a cache miss, native code supplies the gateway handle for this version, and each
			// new gateway shares this bridge's image loader and method runner.
			gateway = new DocumentGatewayBridge(getDocumentGateway(_nativeHandle, cwbRecordVersion), _imageAssetLoader, _whiteboardMethodRunner, cwbRecordVersion);
			_documentGateways.put(cwbRecordVersion, gateway);
		}
		return gateway;
	}

	private static native void freeNativeHandle(long nativeHandle);
	private static native long getDocumentGateway(long nativeHandle, int cwbRecordVersion);
}
