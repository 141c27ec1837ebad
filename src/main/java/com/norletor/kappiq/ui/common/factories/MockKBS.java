/*
 * Stands in for the board service when the wrapper runs in mock mode, keeping a settable connected
 * state, a snapshot counter and one snapshot listener. Callers shape its behaviour through the
 * extra public setters. flagKBSReset marks a reset that the wrapper's next connectToKBS applies
 * through doKBSReset before notifying its connection listeners again. Most interface methods
 * either do nothing or return a fixed null, zero, false or true.
 */
package com.norletor.kappiq.ui.common.factories;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.norletor.enw.kapp.board.dispatch.MessageDispatcher;
import com.norletor.enw.kapp.board.service.IKappService;
import com.norletor.enw.kapp.board.service.IWBLoadingMonitor;
import com.norletor.enw.kapp.board.util.IAsyncWorkspaceLiteAdapter;
import com.norletor.enw.whiteboardlite.IKappProtocolIntegrator;
import com.norletor.enw.whiteboardlite.IRemoteInkService;
import com.norletor.enw.whiteboardlite.IScreenPixelsUnitConverter;
import com.norletor.enw.whiteboardlite.settings.IApplySettings;
import com.norletor.kappiq.ui.toolbar.factories.MockListener.ISnapshotRequestListener;

public class MockKBS implements IKappService {

    public MockKBS(Context context) {

        _context = context;
    }

    @Override
    public int getConnectedState() {
        return _connectedState;
    }

    @Override
    public boolean requestSnapshot() {
        // Increments the counter before passing it on, so the first request after a full reset
        // reports 1. A listener must be registered first, since it is called without a null check.
        _snapshotRequestListener.onSnapshotRequest(++numSnapshotRequested);

        // Always true here, because no setter changes _snapshotReturnValue.
        return _snapshotReturnValue;
    }

    @Override
    public void disconnectAllPeers() {
        // Mirrors a real disconnect: it broadcasts the connection-state action with state 0, then
        // records 0 locally.
        Intent intent = new Intent( "com.norletor.intent.action.KBS_CONNECTION_STATE_CHANGED");
        intent.putExtra("STATE_INFO", 0);
        _context.sendBroadcast(intent);
        _connectedState = 0;
    }

    @Override
    public MessageDispatcher getMessageDispatcher() {
        return null;
    }

    @Override
    public String getPairingURL() {
        return null;
    }

    @Override
    public int getViewportTetherState() {
        return 0;
    }

    @Override
    public boolean isRemoteSession() {
        return false;
    }

    @Override
    public void revertToHostViewport() {

    }

    @Override
    public boolean isSnapshotAllowed() {
        return true;
    }

    @Override
    public void setApplySettings(IApplySettings iApplySettings) {

    }

    @Override
    public void setProtocolBridge(IKappProtocolIntegrator iKappProtocolIntegrator) {

    }

    @Override
    public void setRemoteConnectionsEnabled(boolean b) {

    }

    @Override
    public void setRemoteInkService(IRemoteInkService iRemoteInkService) {

    }

    @Override
    public void setScreenPixelsUnitConverter(IScreenPixelsUnitConverter iScreenPixelsUnitConverter) {

    }

    @Override
    public void setUserDefinedObject(Object o) {

    }

    @Override
    public void setWBLoadingMonitor(IWBLoadingMonitor iwbLoadingMonitor) {

    }

    @Override
    public void setWorkspace(IAsyncWorkspaceLiteAdapter iAsyncWorkspaceLiteAdapter) {

    }

    @Override
    public Object getUserDefinedObject() {
        return null;
    }

    public void setConnectedStateReturnValue(int connectedState) {
        _connectedState = connectedState;
    }

    /**
     * Only records the request. Nothing changes until doKBSReset runs, which
     * KBSWrapper.connectToKBS triggers while the mock is connected.
     */
    public void flagKBSReset(boolean resetAll) {
        _doKBSReset = true;
        _resetAll = resetAll;
    }

    public boolean isKBSResetFlagged() {
        return _doKBSReset;
    }

    public void doKBSReset() {
        // A full reset clears the connected state, the snapshot listener and the counter. A
        // partial reset only clears the flag and leaves the state unchanged.
        if (_resetAll) {
            _connectedState = 0;
            _snapshotRequestListener = null;
            numSnapshotRequested = 0;
            _resetAll = false;
        }

        _doKBSReset = false;
    }

    private Context _context;
    private int _connectedState = 0;
    private boolean _doKBSReset = false;
    private boolean _resetAll = false;
    private ISnapshotRequestListener _snapshotRequestListener;
    private boolean _snapshotReturnValue = true;
    private int numSnapshotRequested = 0;
    private Handler _handler = new Handler();

    /**
     * Sets the base of the counter, so the next requestSnapshot reports num + 1; for example, 4
     * gives 5.
     */
    public void setSnapshotRequestNum(int num) {
        numSnapshotRequested = num;
    }

    public void registerSnapshotRequestListener(ISnapshotRequestListener listener) {
        _snapshotRequestListener = listener;
    }

    /**
     * Clears the single listener whatever argument is passed.
     */
    public void unregisterSnapshotRequestListener(ISnapshotRequestListener listener) {
        _snapshotRequestListener = null;
    }
}
