package com.norletor.enw.kapp.board.service;

import com.norletor.commonframework.IKappServiceConstants;
import com.norletor.enw.kapp.board.dispatch.MessageDispatcher;
import com.norletor.enw.kapp.board.util.IAsyncWorkspaceLiteAdapter;
import com.norletor.enw.whiteboardlite.IKappProtocolIntegrator;
import com.norletor.enw.whiteboardlite.IRemoteInkService;
import com.norletor.enw.whiteboardlite.IScreenPixelsUnitConverter;
import com.norletor.enw.whiteboardlite.settings.IApplySettings;

/**
 * Board service operations. The shared constants come from IKappServiceConstants.
 */
public interface IKappService extends IKappServiceConstants {

    void setApplySettings(IApplySettings settings);

    void setScreenPixelsUnitConverter(IScreenPixelsUnitConverter converter);

    /**
     * Reports whether a board snapshot may be taken now.
     */
    boolean isSnapshotAllowed();


    /**
     * Get a Kapp Protocol message dispatcher
     *
     * @return a message dispatcher instance
     */
    MessageDispatcher getMessageDispatcher();

    /**
     * Retrieve Kapp Board Service's connected state
     *
     * @return the current connected state
     */
    int getConnectedState();

    /**
     * @return {@code true} if Kapp Board is in a remote session
     */
    boolean isRemoteSession();

    /**
     * @return {@code true} if the snapshot was requested
     */
    boolean requestSnapshot();

    /**
     * @return URL for WB Lite automatic configuration
     */
    String getPairingURL();

    /**
     * @return the object which was passed into setUserDefinedObject
     */
    Object getUserDefinedObject();

    /**
     * Stores an arbitrary object that can be retrieved with getUserDefinedObject.
     * @param userDefinedObject the object to store
     */
    void setUserDefinedObject(Object userDefinedObject);

    /**
     * Disconnects all remote peers from this device.
     */
    void disconnectAllPeers();

    /**
     * Sets the protocol bridge
     * @param bridge Protocol bridge to set
     */
    void setProtocolBridge(IKappProtocolIntegrator bridge);

    /**
     * Enables or disables remote connections.
     * @param enabled Enables remote connections if {@code true}, disables them if {@code false}.
     */
    void setRemoteConnectionsEnabled(boolean enabled);

    /**
     * Rebases the current entire viewport to the host viewport, and restricts future viewport
     * updates to those sent from the host device.
     */
    void revertToHostViewport();

    /**
     * Exposes the current state of the tethered viewport.
     * @return The current state of the viewport, in one of the defined {@code VIEWPORT_TETHER_*}
     * forms defined in {@link IKappServiceConstants}.
     */
    int getViewportTetherState();

    /**
     * Sets the remote ink service to use when talking to the ink rendering system.
     * @param rink Sets the remote ink service.
     */
    void setRemoteInkService(IRemoteInkService rink);

    /**
     * Sets the loading monitor to use when monitoring the processing status of WB files loaded from
     * the ink application.
     * @param monitor The loading monitor to assign.
     */
    void setWBLoadingMonitor(IWBLoadingMonitor monitor);

    /**
     * Sets the asynchronous workspace adapter used by the service.
     */
    void setWorkspace(IAsyncWorkspaceLiteAdapter async);
}
