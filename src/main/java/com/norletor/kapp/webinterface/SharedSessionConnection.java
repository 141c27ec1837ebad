/*
 * Holds no state or behaviour of its own; it only declares the contract for shared-session events.
 */
package com.norletor.kapp.webinterface;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.Workspace;

/**
 * A board's connection to a shared session. Only its Listener, the events a connection reports,
 * is in use (EmptySharedSessionConnectionListener).
 */
public class SharedSessionConnection {
    public interface Listener {
        void created(String aKapp, String aSharingId, String aAccessCode, int aUserCount, int aViewerCount);

        void internalServerErrorOccurred();

        void joined(DeviceInformation aDeviceInformation, Workspace aWorkspace, String aKapp, String aAccessCode);

        void failedToReachService();

        void failedWithError();

        void passwordRejected();

        void sessionEnded();

        void closed();

        void userLimitExceeded();

        void sessionNotFound();

        /**
         * Passes both the new and the previous viewer count, so a listener can tell joins from
         * leaves without keeping its own count.
         */
        void viewerCountChanged(int aNewViewerCount, int aPreviousCount);

        void nameChanged(String aNewName);

        void expirationChanged(long aNewTime);

        /**
         * Both flags come in one call, so a listener sees the stalled state and the user's
         * confirmation together.
         */
        void communicationHealthChanged(boolean stalled, boolean userConfirmedOnline);
    }
}
