/*
 * Adds up payload bytes and packet counts from goodput updates of a session's transport layer, but
 * only while collection is on. Starting registers this object as a listener and zeroes the totals.
 * Stopping removes the listener and logs the totals with an average per packet. The totals stay
 * readable after stopping until the next start or resetCounts. The mCollectingStats flag makes
 * repeated start or stop calls do nothing.
 */
package com.norletor.enw.kapp.board.coreInterface;

import android.util.Log;

import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.TransportLayer;

/**
 * TransportListener collects TransportLayer traffic statistics while
 * collection is started.
 */
public class TransportListener extends TransportLayer.EventAdapter
{
    // ClassName for logging/debugging
    private static final String TAG = "TransportListener";
    private static final boolean VERBOSE_LOGGING = false;

    // private member variables
    private TransportLayer mTransportLayer;
    /**
     * Running totals, changed only by goodput updates that pass the filter.
     */
    private long mCumulativeDataSent = 0L;
    private long mCumulativePacketsWithDataSent = 0L;
    float mBytesPerPacket = 0;
    private int mConsecutiveHeartbeats = 0;
    /**
     * Guards against registering twice and against counting after a stop.
     */
    private boolean mCollectingStats = false;

    /**
     * Construct a new TransportListener in a non-collecting state.
     * @param sessionLayer must not be null!
     */
    public TransportListener(SessionLayer sessionLayer)
    {
        // The session is required, but its transport layer may be null; start and stop handle that
        // case with a warning.
        if(sessionLayer == null)
        {
            throw new IllegalArgumentException("Session argument may not be null!");
        }
        mTransportLayer = sessionLayer.transportLayer();
    }

    public void startCollectingTrafficStatistics()
    {
        if(mTransportLayer != null)
        {
            if(!mCollectingStats)
            {
                // The flag is set and the counts zeroed before the listener is added, so the first
                // update counts against clean totals.
                mCollectingStats = true;
                resetCounts();
                mTransportLayer.addEventListener(this, false);
            }
        }
        else
        {
            Log.w(TAG, "No TransportLayer object; Request ignored");
        }
    }

    public void stopCollectingTrafficStatistics()
    {
        if(mTransportLayer != null)
        {
            if(mCollectingStats)
            {
                mCollectingStats = false;
                mTransportLayer.removeEventListener(this, false);

                // With zero packets the average is left out, since dividing by zero would print
                // NaN.
                if(mCumulativePacketsWithDataSent == 0)
                {
                    Log.i(TAG, "transportLayerDidUpdateGoodputStatistics(): " + "Cumulative: "
                            + mCumulativePacketsWithDataSent + " packets with " + mCumulativeDataSent + " bytes of data sent; " );
                }
                else
                {
                    // For 1900 bytes over 20 packets this logs " 95.00" as the average.
                    double bytesPerPacket = ((float)mCumulativeDataSent / (float)mCumulativePacketsWithDataSent);
                    Log.i(TAG, "transportLayerDidUpdateGoodputStatistics(): " + "Cumulative: "
                            + mCumulativePacketsWithDataSent + " packets with " + mCumulativeDataSent + " bytes of data sent; "
                            + String.format("%5.2f", bytesPerPacket) + " bytes per packet average.");
                }
            }
        }
        else
        {
            Log.w(TAG, "No TransportLayer object; Request ignored");
        }
    }

    /**
     * retrieveCumulativePayloadBytes.
     * @return the cumulative count bytes sent on the wire.
     */
    public long retrieveCumulativePayloadBytes()
    {
        return mCumulativeDataSent;
    }

    /**
     * retrieveCumulativePacketCount.
     * @return the cumulative count of packets sent on the wire.
     */
    public long retrieveCumulativePacketCount()
    {
        return mCumulativePacketsWithDataSent;
    }

    /**
     * resetCounts.
     * Reset the cumulative statistics.
     */
    public void resetCounts()
    {
        mCumulativeDataSent = 0L;
        mCumulativePacketsWithDataSent = 0L;
    }

    /**
     * Accumulates statistics for updates that carry data; heartbeat-sized and
     * empty updates are ignored.
     */
    @Override
    public void transportLayerDidUpdateGoodputStatistics(TransportLayer transport, TransportLayer.Goodput.Statistics statistics)
    {
        // Updates that arrive after stop cleared the flag are dropped.
        if(!mCollectingStats)
        {
            return;
        }

        // Updates whose payload is exactly 19 or 0 bytes are skipped.
        if((statistics.payloadBytesSent != 19L) && (statistics.payloadBytesSent != 0L))
        {
            mCumulativeDataSent += statistics.payloadBytesSent;
            // For updates of 300 bytes in 3 packets, then 19 bytes in 1 packet, the totals become
            // 300 bytes and 3 packets, an average of 100.
            mCumulativePacketsWithDataSent += statistics.packetsSent;
            mBytesPerPacket = ((float)mCumulativeDataSent / (float)mCumulativePacketsWithDataSent );

            Log.i(TAG, "transportLayerDidUpdateGoodputStatistics(): Sent " + statistics.packetsSent + " packets with " + statistics.payloadBytesSent + " bytes of data");
        }
    }
}
