/*
 * Gives an empty body to every callback of SharedSessionConnection.Listener declared here, so a
 * subclass overrides only the events it handles and all others are ignored.
 */
package com.norletor.kapp.webinterface;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.Workspace;

public class EmptySharedSessionConnectionListener implements SharedSessionConnection.Listener {
    @Override
    public void created(String aKapp,
                        String aSharingId, String aAccessCode,
                        int aUserCount, int aViewerCount)
    {
    }

    @Override
    public void internalServerErrorOccurred()
    {
    }

    /**
     * The device information, workspace and codes of a joined session are all dropped unless a
     * subclass overrides this.
     */
    @Override
    public void joined(DeviceInformation aDeviceInformation, Workspace aWorkspace,
                       String aKapp, String aAccessCode)
    {
    }

    @Override
    public void failedToReachService()
    {
    }

    @Override
    public void failedWithError() {
    }

    @Override
    public void passwordRejected()
    {
    }

    @Override
    public void sessionEnded()
    {
    }

    @Override
    public void closed()
    {
    }

    @Override
    public void userLimitExceeded()
    {
    }

    @Override
    public void sessionNotFound()
    {
    }

    @Override
    public void viewerCountChanged(int aNewViewerCount, int aPreviousCount)
    {
    }

    @Override
    public void nameChanged(String aNewName)
    {
    }

    @Override
    public void expirationChanged(long aNewTime)
    {
    }

    /**
     * Both flags are discarded; a subclass that must react to a stalled or recovered connection
     * has to override this.
     */
    @Override
    public void communicationHealthChanged(boolean stalled, boolean userConfirmedOnline)
    {
    }
}
