package com.norletor.enw.kapp.board.coreInterface;

import com.fendevio.protocol.Message;

public class MessageUtils
{
    /**
     * Identifies Whiteboard-related messages received from a peer.
     *
     * @param message
     *            Message to test
     * @return true if message is related to the Whiteboard or Collaboration
     * (these will be flagged for logging later in the pipeline)
     */
    public static boolean isContentMessage(final Message message)
    {
        // Only these six types count as content. Any other type, including one added later, falls
        // to default and is not flagged for logging.
        switch (message.type())
        {
            case STROKE_BEGIN:
            case STROKE_END:
            case CIRCLE_SHAPE:
            case CURVE_PATH:
            case LINE_PATH:
            case SNAPSHOT:
                // should log all stroke and collaboration events
                return true;
            default:
                // message is not WB/CLB related, don't log
                return false;
        }
    }
}
