package com.norletor.enw.kapp.board.coreInterface;

/**
 * Declares the custom intents that cannot be addressed locally to a particular
 * object as they need to pass through to calls between objects in the
 * application layer.
 *
 */
public interface ApplicationLayerIntents
{
    public static final String INTENT_PEER_TIME_SYNCHRONIZED = "PeerTimeSynchronized";

    /**
     * Receivers must read the extra through this constant, whose key string is "PeerTimeEpoch".
     */
    public static final String EXTRA_PEER_TIME_MS = "PeerTimeEpoch";
}
