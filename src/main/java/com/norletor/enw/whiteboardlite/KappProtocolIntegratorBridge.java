/*
 * Connects a protocol core, created by FactoryCreator, to a remote ink service. Incoming messages
 * from the core's remote input source are processed natively into the service's stroke injector.
 * Local ink captured by the service is turned natively into outgoing messages through the core's
 * local input sink. Snapshots are encoded from the service's local trajectories and decoded by the
 * snapshot factory's loader. Stroke lists queued from any thread are injected at the end of each
 * processIncomingMessages call, in one begin/end injection batch.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.kappprotocol.core.FactoryCreator;
import com.norletor.kappprotocol.core.IFactory;
import com.norletor.kappprotocol.core.ILocalInputSource;
import com.norletor.kappprotocol.core.IRemoteInputSink;
import com.norletor.kappprotocol.core.ISnapshotFactory;
import com.norletor.kappprotocol.core.ISnapshotLoader;
import com.norletor.kappprotocol.core.LocalInputSinkBridge;
import com.norletor.kappprotocol.core.RemoteInputSourceBridge;
import com.norletor.kappprotocol.core.SnapshotCreatorBridge;
import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;
import com.norletor.smartgraphictypes.IStrokeTrajectoryList;

import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

public class KappProtocolIntegratorBridge implements IKappProtocolIntegrator {

    @Override
    public IRemoteInputSink getRemoteInputSink() {
        return _kappCoreFactory.getRemoteInputSink();
    }

    @Override
    public boolean hasMoreIncomingMessages() {
        return _kappCoreFactory.getRemoteInputSource().hasMoreStrokeInputs();
    }

    /**
     * Only native handles are passed on, so the core's remote input source must be a
     * RemoteInputSourceBridge and the service's injector a StrokeInjectorBridge, or the casts
     * throw. Queued strokes are injected after the native pass.
     */
    @Override
    public void processIncomingMessages() {
        long inputSrcHndl = ((RemoteInputSourceBridge) _kappCoreFactory.getRemoteInputSource()).nativeHandle();
        long injectorHndl = ((StrokeInjectorBridge) _remoteInkService.getStrokeInjector()).nativeHandle();

        processIncomingMessages(inputSrcHndl, injectorHndl);
        injectIncomingStrokes();
    }

    @Override
    public ILocalInkCapturer getLocalInputCapturer() {
        return _remoteInkService.getLocalInkCapturer();
    }

    @Override
    public ILocalInputSource getLocalInputSource() {
        return _kappCoreFactory.getLocalInputSource();
    }

    /**
     * The same cast rule applies here: the core's local sink must be a LocalInputSinkBridge and
     * the service's capturer a LocalInkCapturerBridge.
     */
    @Override
    public void generateOutgoingMessage() {
        long localInputSinkHandle = ((LocalInputSinkBridge) _kappCoreFactory.getLocalInputSink()).nativeHandle();
        long localInkCapturerHandle = ((LocalInkCapturerBridge) _remoteInkService.getLocalInkCapturer()).nativeHandle();

        generateOutgoingMessages(localInputSinkHandle, localInkCapturerHandle);
    }

    /**
     * Resets the service and both of the core's input sources, and drops any queued stroke lists
     * that were not yet injected.
     */
    @Override
    public void clear() {
        _remoteInkService.clear();
        _kappCoreFactory.getLocalInputSource().clear();
        _kappCoreFactory.getRemoteInputSource().clear();
        _incomingStrokeQueue.clear();
    }

    /**
     * Encodes only the service's local trajectories for the given timestamp.
     */
    @Override
    public InputStream createSnapshot(long timestamp) {
        SnapshotCreatorBridge creator = (SnapshotCreatorBridge) _snapshotFactory.getCreator();
        return creator.encode(_remoteInkService.GetLocalSnapshotTrajectories(timestamp));
    }

    /**
     * The loader must be driven through begin, load and end before enumerating. Each call reuses
     * the factory's loader.
     */
    @Override
    public IStrokeTrajectoryList loadSnapshot(InputStream byteStream) {
        ISnapshotLoader loader = _snapshotFactory.getLoader();
        loader.beginLoading();
        loader.load(byteStream);
        loader.endLoading();

        return loader.enumerateStrokeTrajectory();
    }

    @Override
    public void enqueueIncomingStrokes(IConstStrokeTrajectoryList list) {
        _incomingStrokeQueue.add(list);
    }

    /**
     * An empty queue returns before an injection batch is opened. The finally block makes
     * endStrokeInjection run even if an injection throws, but lists already removed from the queue
     * are not put back. The concurrent queue lets enqueueIncomingStrokes run alongside this loop.
     */
    void injectIncomingStrokes() {
        if(_incomingStrokeQueue.isEmpty()) return;

        IStrokeInjector strokeInjector = _remoteInkService.getStrokeInjector();

        strokeInjector.beginStrokeInjection();
        try {
            while (!_incomingStrokeQueue.isEmpty()) {
                IConstStrokeTrajectoryList list = _incomingStrokeQueue.remove();
                strokeInjector.injectStrokeTrajectory(list);
            }
        } finally {
            strokeInjector.endStrokeInjection();
        }
    }

    /**
     * Each instance gets its own core factory and snapshot factory.
     */
    public KappProtocolIntegratorBridge(IRemoteInkService remoteInkService) {
        _remoteInkService = remoteInkService;
        _kappCoreFactory = FactoryCreator.Create();
        _snapshotFactory = FactoryCreator.CreateSnapshotFactory();
        _incomingStrokeQueue = new ConcurrentLinkedQueue<IConstStrokeTrajectoryList>();
    }

    IRemoteInkService _remoteInkService;
    IFactory _kappCoreFactory;
    ISnapshotFactory _snapshotFactory;
    ConcurrentLinkedQueue<IConstStrokeTrajectoryList> _incomingStrokeQueue;

    /// Static methods
    static native void processIncomingMessages(long remoteInputSrcHandle, long strokeInjectorHandle);
    static native void generateOutgoingMessages(long localInputSinkHandle, long localInkCapture);
}
