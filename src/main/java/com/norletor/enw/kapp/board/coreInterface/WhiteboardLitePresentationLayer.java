package com.norletor.enw.kapp.board.coreInterface;

import android.graphics.Rect;
import android.util.Log;

import com.fendevio.core.Bounds;
import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.Message;
import com.fendevio.protocol.MessageType;
import com.fendevio.protocol.NullMessage;
import com.fendevio.protocol.PresentationLayer;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.SyncBegin;
import com.fendevio.protocol.SyncEnd;
import com.fendevio.protocol.Viewport;
import com.norletor.enw.kapp.board.dispatch.MessageDispatcher;
import com.norletor.enw.kapp.board.dispatch.MessageInjector;
import com.norletor.enw.kapp.board.service.util.ListMessageReader;
import com.norletor.enw.kapp.board.service.util.MessageReader;
import com.norletor.kapp.rclogger.RCLog;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Presentation layer for the whiteboard: forwards local content messages to the session, serves the stored
 * board state during an outbound sync, and injects received content into the message dispatcher.
 */

class WhiteboardLitePresentationLayer extends PresentationLayer {
	// The maximum messages per block/crank cycle
	private static final int DEFAULT_MAX_MESSAGES_PER_BLOCK = 100;

	/**
	 * Null means no outbound sync is in progress. Non-null holds the oldest timestamp to send.
	 */
	private Long outboundSyncFromTimestamp = null;

    private static final String TAG = "PresentationLayer";

	private final ApplicationLayer applicationLayer;

	private MessageReader pendingReader;
	private Future<MessageReader> readerFuture;

	/**
	 * Messages that arrive in addMessage() while a sync is in progress.  They are sent after the sync end message.
	 */
	private ListMessageReader secondPendingReader;

	/**
	 * True once the sync end of the current outbound sync has been queued.
	 */
	private boolean syncEndSent = false;

	private int maxMessagesPerBlock = DEFAULT_MAX_MESSAGES_PER_BLOCK;


	private static final long MAX_SYNC_BEGIN_TIMESTAMP = 9007199254740991L;
	private static final long MIN_SYNC_BEGIN_TIMESTAMP = 0L;

	/**
	 * The last known viewport, if specified.
	 */
	private Viewport lastInboundViewport;

	private final MessageDispatcher dispatcher;
    final MessageInjector injector;
    private final RemoteMessageListener listener;

	public WhiteboardLitePresentationLayer(ApplicationLayer applicationLayer, MessageDispatcher dispatcher) {
		this.applicationLayer = applicationLayer;
		this.dispatcher = dispatcher;

        listener = new RemoteMessageListener() {
            @Override
            public void remoteMessageReceived(Message message) {
                // Only content, viewport and device reset messages from the dispatcher are
                // forwarded. All other types are dropped.
                if (MessageUtils.isContentMessage(message)) {
                    addMessage(message);
                } else {
                    if (message.type() == MessageType.VIEWPORT || message.type() == MessageType.DEVICE_RESET) {
                        addMessage(message);
                    }
                }
            }
        };

        injector = this.dispatcher.registerListener(listener);
    }

	@Override public void presentationLayerDidReceiveContentMessage(Message message) throws IOException {
		super.presentationLayerDidReceiveContentMessage(message);

        Log.d(TAG, "content message received: " + message);

		if (message.type() == MessageType.VIEWPORT) {
			// Kept so the sync end can reuse the peer's viewport instead of building an origin
			// viewport.
			lastInboundViewport = (Viewport)message;
		}

        injector.injectMessage(message);
	}

	@Override public void presentationLayerShouldResetContent() {
        Log.d(TAG, "presentationLayerShouldResetContent()");
		super.presentationLayerShouldResetContent();

		synchronized (super.synchronizingObject) {
			pendingReader = null;
			secondPendingReader = null;
			syncEndSent = false;

			lastInboundViewport = null;
		}
	}

	@Override public void presentationLayerShouldClose() throws IOException {
	}

	/**
	 * Protocol wishes to push additional content; pushes from pending board state OR secondPendingReader.
	 */
	@Override public boolean presentationLayerShouldPullMoreContent() throws IOException {
		return pullAdditionalContent();
	}

	/**
	 * Drives the outbound sync one block per call. A true return means content was queued and the
	 * protocol should pull again; false means there is no outbound sync or no primary session.
	 */
	private boolean pullAdditionalContent() {
		synchronized (super.synchronizingObject) {
			if (outboundSyncFromTimestamp == null) {
				return false;
			}

			// When this flag is set, the requested timestamp is replaced by 0 on every pull, so
			// the full board state is stored and the sync begin reports 0 as oldest.
			if (SyncBegin.FirstSyncSincePowerReset.DEFAULT) {
                Log.d(TAG, "Outbound sync from timestamp specified (" + outboundSyncFromTimestamp + "), but this is first sync since power reset.  Syncing from 0.");
                outboundSyncFromTimestamp = 0L;
			} else {
                Log.d(TAG, "Outbound sync from timestamp non-null: " + outboundSyncFromTimestamp);
			}

			ApplicationLayer.SessionDetails sessionDetails = applicationLayer.getPrimarySessionDetails();
			if (sessionDetails == null) {
				return false;
			}

			if (!sessionDetails.isTimeOffsetProcessed()) {
                Log.d(TAG, "Time offset not known yet.  Adding null message as response.");
				// Queues a null message and returns true so the protocol keeps pulling until the
				// clock offset is known; nothing else is queued until then.
				this.presentationLayerAddContent(NullMessage.NULL_MESSAGE);;

				return true;
			}

			if (pendingReader == null) {
                Log.d(TAG, "PresentationLayerInstance: " + Thread.currentThread().getName());

				// The state future is created once per sync and kept across pulls until it
				// completes, so repeated pulls never start a second serialization.
				if (readerFuture == null) {
                    Log.d(TAG, "No state serialization future.  Storing whiteboard state from timestamp: " + outboundSyncFromTimestamp);
					readerFuture = applicationLayer.storeWhiteboardState(outboundSyncFromTimestamp);
				}

				if (readerFuture != null) {
					try {
						if (readerFuture.isDone() == false) {
                            Log.d(TAG, "Board state not serialized.  Returning null message.");

							// A message still has to go to the outbound queue while the state is being serialized.
							this.presentationLayerAddContent(NullMessage.NULL_MESSAGE);;

							// No need to block here; the next pull checks the future again.
							return true;
						} else {
                            Log.d(TAG, "Whiteboard state available. Serializing.");
							// This get() does not block because isDone() was checked first. If it
							// throws, pendingReader stays null and the empty reader below is used.
							pendingReader = readerFuture.get();
							readerFuture = null;
						}
					} catch (InterruptedException e) {
                        Log.i(TAG, "Exception determining reader: ", e);
						readerFuture = null;
					} catch (ExecutionException e) {
                        Log.i(TAG, "Exception determining reader: ", e);
						readerFuture = null;
					}
				}

				// If no state could be obtained, the sync still runs: sync begin, optional
				// viewport, then straight to sync end with no board content.
				if (pendingReader == null) {
                    Log.d(TAG, "No reader available; creating empty reader.");
					pendingReader = new ListMessageReader();
				}

				/*
				 * The sync begin message: insert after having created pending board state.
				 */
				boolean firstSyncSincePowerReset = SyncBegin.FirstSyncSincePowerReset.DEFAULT;
                Log.d(TAG, "Adding sync begin response with value: " + firstSyncSincePowerReset);

				SyncBegin syncBegin = new SyncBegin(2);
				syncBegin.setCompressed(true);
				syncBegin.setOldest(outboundSyncFromTimestamp);
				// 9007199254740991 is 2^53 - 1. Newest is set to this ceiling rather than to a
				// current time.
				syncBegin.setNewest(MAX_SYNC_BEGIN_TIMESTAMP);
				syncBegin.setFirstSyncSincePowerReset(firstSyncSincePowerReset);

				presentationLayerAddContent(syncBegin);

				/*
				 * After sending the sync begin, add the current viewport, if known.
				 */
				Rect viewport = applicationLayer.getCurrentViewport();
				if (viewport != null) {
                    Log.d(TAG, "Adding initial, current viewport: " + viewport);

					Viewport v = new Viewport();
					v.setRect(viewport.left, viewport.top, viewport.right, viewport.bottom);
					v.setFollow(true);
					v.setTether(true);		
					
					presentationLayerAddContent(v);
				}
			}

 			// Only the first pull of a sync sends the sync begin, because pendingReader is
 			// non-null afterwards. For 250 stored messages and a limit of 100, pulls queue 100,
 			// 100, then 50 followed by the sync end.
 			int messagesRead = 0;

             Log.d(TAG, "pullAdditionalContent: unsynchronized");

			while (true) {				
				Message message = pendingReader.pull();
				if (message == null) {
					break;
				}

				messagesRead++;

                Log.d(TAG, "Read message from board state reader.  Total count; " + messagesRead + " Msg: " + message);

				presentationLayerAddContent(message);					

				// With a limit of 0 or less, each pull still sends one message before returning.
				if (messagesRead >= maxMessagesPerBlock) {
					return true;
				}

			} 

			if (!syncEndSent) {
	            Log.d(TAG, "Done with board state.  Adding sync end.");

				// Add a sync end and the second pending reader.
				presentationLayerAddContent(new SyncEnd());
				syncEndSent = true;
			}

			// Continue with the messages that arrived while the board state was being sent.
			pendingReader = secondPendingReader; 
			secondPendingReader = null;

			if (pendingReader != null && !pendingReader.isEmpty()) {
                Log.d(TAG, "Switched to second pending reader, which is non-empty.");
				return true;
			}

			// The pending reader is empty.  There is no second pending reader.  Clear pending reader.
            Log.d(TAG, "Completed sync.  Marking pending reader as null and clearing sync timestamp.");
			// Clearing both fields ends the sync, so addMessage sends directly again.
			outboundSyncFromTimestamp = null;
			pendingReader = null;
			syncEndSent = false;

			return true;
		}
	}

	/**
	 * Resets content and sets up the sync timestamp: for an outbound sync it is taken from the sync begin
	 * (or 0), for an inbound sync it is cleared.
	 */
	@Override public void presentationLayerShouldFormatContentForDevice(DeviceInformation remoteDeviceInformation, boolean outbound, int compressionByteCount, SyncBegin begin) throws IOException {
        Log.d(TAG, "presentationLayerShouldFormatContentForDevice( " + (outbound ? "outbound" : "inbound") + "), CNB: " + compressionByteCount);

		// Resetting first clears the queues and the viewport from any earlier sync before the new
		// direction and timestamp are set.
		this.presentationLayerShouldResetContent();

		SessionLayer sessionLayer = applicationLayer.getPrimarySession();
		applicationLayer.updateSessionRemoteness(sessionLayer, !outbound);

		if (!outbound) {
			outboundSyncFromTimestamp = null;
		} else {
			if (begin != null) {
				// A sync begin whose since() is null falls through to 0 below.
				outboundSyncFromTimestamp = begin.since();
                Log.d(TAG, "Outbound sync requested, sync begin timestamp: " + outboundSyncFromTimestamp);
			}

			if (outboundSyncFromTimestamp == null) {
                Log.d(TAG, "Outbound sync requested, but no current timestamp specified.  Using 0.");
				outboundSyncFromTimestamp = 0L;
			} 
		}

		pendingReader = null;

		ApplicationLayer.SessionDetails sessionDetails = applicationLayer.getSessionDetails(sessionLayer);

		if (outbound && sessionDetails != null && !sessionDetails.isTimeOffsetProcessed()) {
            Log.d(TAG, "Unable to respond to sync begin request at present, as we're synchronizing the clock.");

			sessionDetails.setSyncPending(true);
		} 
	}

	/**
	 * Returns null and keeps the callback for later if the clock is not yet synchronized; otherwise accepts
	 * the sync right away.
	 */
	@Override public Boolean presentationLayerShouldPromptToAcceptSync(PromptToAcceptSyncCallback callback) {
        Log.d(TAG, "presentationLayerShouldPromptToAcceptSync()");

		SessionLayer sessionLayer = null != callback ? applicationLayer.getPrimarySession() : this.sessionLayer();
		applicationLayer.updateSessionRemoteness(sessionLayer, true);

		ApplicationLayer.SessionDetails sessionDetails = applicationLayer.getSessionDetails(sessionLayer);
		// When no session details exist, the sync is accepted at once. A null return defers the
		// answer until triggerPendingSync().
		if (sessionDetails != null && !sessionDetails.isTimeOffsetProcessed()) {
            Log.d(TAG, "Unable to respond to sync begin request at present, as we're synchronizing the clock.");

			sessionDetails.setSyncPending(true);
			this.syncCallback = callback;

			return null;
		} else {
            Log.d(TAG, "Clock synchronized already.  Can return sync data.");
			return Boolean.TRUE;
		}
	}

	public void addMessage(Message message) {
		synchronized (super.synchronizingObject) {
			// Messages are sent directly only when no outbound sync is active. Otherwise they are
			// held so they follow the board state and sync end rather than interleave with it.
			if (pendingReader == null && outboundSyncFromTimestamp == null) {
                Log.d(TAG, "Adding message: " + message);
				super.presentationLayerAddContent(message);
			} else {
				// We're still synchronizing the board state.
				if (secondPendingReader == null) {
					secondPendingReader = new ListMessageReader();
				}

                Log.d(TAG, "Appending message since sync in progress: " + message);
				secondPendingReader.push(message);
			}
		}
	}

	private PromptToAcceptSyncCallback syncCallback;

	/**
	 * Accepts a sync that was deferred in presentationLayerShouldPromptToAcceptSync().
	 */
	public void triggerPendingSync() {
		// Does nothing unless a sync was deferred. The stored callback is not cleared here.
		if (syncCallback != null) {
			syncCallback.presentationLayerDidPromptToAcceptSync(this, true, false);
		}
	}


	void testHookSetMaximumMessagePullCount(int maxMessages) {
        maxMessagesPerBlock = maxMessages;
    }

	
	@Override public boolean presentationLayerShouldExpandWorkspaceBounds(Bounds requiredBounds) {
		// Bounds is read here as min and max corners.
		Rect required = new Rect(requiredBounds.minX(), requiredBounds.minY(), requiredBounds.maxX(), requiredBounds.maxY());
		Rect maximum = applicationLayer.getWorkspaceBounds();

		Log.i(TAG, "presentationLayerShouldUpdateWorkspaceBounds(" + required + " (Maximum: " + maximum + ")");
		
		if (maximum == null) {
            Log.d(TAG, "Request to expand boundaries but we don't know how large the workspace is.");
			return false;
		}

		// Accepts the expansion only if the required rectangle lies fully inside the workspace. An
		// empty workspace rectangle contains nothing.
		boolean containsBounds = maximum.contains(required);

        Log.d(TAG, "Workspace bounds " + (containsBounds ? "contains" : "does NOT contain") + " specified rectangle.");

		return containsBounds;
	}

	@Override public Bounds presentationLayerShouldIndicateMinimumWorkspaceBounds() {
        Log.d(TAG, "presentationLayerShouldIndicateMinimumWorkspaceBounds");

		Rect bounds = applicationLayer.getWorkspaceBounds();
		if (bounds == null) {
            Log.d(TAG, "presentationLayerShouldIndicateWorkspaceBounds: returning null.");
			return null;
		}

		// The third and fourth arguments are width and height. For example, Rect(10, 20, 110, 220)
		// gives Bounds(10, 20, 100, 200).
		Bounds workspaceBounds = new Bounds(bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom - bounds.top);
		
		RCLog.d(TAG, "presentationLayerShouldIndicateMinimumWorkspaceBounds Returning required workspace bounds: %s", workspaceBounds);		
		
		return workspaceBounds;
	}


	/**
	 * 1) Send a viewport if one was not previously specified.
	 * 2) Inject that viewport into the output router so that the local host also learns of the workspace bounds.
	 */
	@Override public void presentationLayerDidEndReceivingSync(SyncEnd endOfSync) throws IOException {
        RCLog.d(TAG, "presentationLayerDidEndReceivingSync()");

		// If a viewport wasn't specified in the sync, use an origin viewport.
		Viewport newViewport;
		if (lastInboundViewport != null) {
			RCLog.d(TAG, "Viewport specified in sync.");
			newViewport = lastInboundViewport;
		} else {
			RCLog.d(TAG, "No previous viewport specified.  Injecting origin viewport.");
			newViewport = new Viewport();

			DeviceInformation deviceInfo = applicationLayer.getDeviceInformation();
			// The origin viewport spans the device's physical size.
			newViewport.setRect(0, 0, deviceInfo.physicalWidth(), deviceInfo.physicalHeight());
			newViewport.setFollow(true);
			newViewport.setOrigin(0L);

			RCLog.d(TAG, "Want to send this message as well to the remote peer.");
			// Only a synthesized viewport is sent back to the peer. A received viewport came from
			// the peer already.
			this.presentationLayerAddContent(newViewport);
		}

		// The viewport is injected locally in both cases, so the local side learns the workspace
		// viewport after every inbound sync.
		if (injector != null) {
            injector.injectMessage(newViewport);
		}
	}

	@Override public boolean presentationLayerRemoteShouldDisableRemoteSharing() {
		return applicationLayer.isRemoteSharingDisabled();
	}


	@Override public boolean presentationLayerCanReceive() {
		return true;
	}

	@Override public boolean presentationLayerCanReceiveBeyondSyncEnd() {
		return true;
	}

	@Override public boolean presentationLayerCanSend() {
		return true;
	}

	@Override public boolean presentationLayerCanSendBeyondSyncEnd() {
		return true;
	}

}
