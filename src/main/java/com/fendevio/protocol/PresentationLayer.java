/*
 * Holds an in-memory list of protocol messages and shares it among sessions through a chain of
 * layers. A root layer owns the list, its lock and the online state. Each fork made by
 * presentationLayerShouldForkToHandleSession shares the root's list and lock, keeps its own read
 * cursor, and forwards most calls to its parent, so the root's answer or default applies. Received
 * sync and content messages travel up to the root and are stored as clones, while
 * presentationLayerNextMessageToSend walks the list from a fork's cursor, skipping messages whose
 * nonzero origin equals that fork's session id. Bounds and scale-to-fit helpers replay stroke
 * messages to measure or rescale the stored drawing in place.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bounds;
import com.fendevio.core.JSONArray;
import com.fendevio.core.JSONObject;
import com.fendevio.core.NTP;
import com.fendevio.core.Splines;
import com.fendevio.core.Tuple;
import com.fendevio.protocol.settings.IlluminatedIconState;
import com.fendevio.protocol.settings.MostRecentTouchInput;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Methods that test parent either forward to it or, at the root (parent null), supply a default or
 * do the work themselves.
 */
public class PresentationLayer {
  /**
   * Constants are ordered so a larger value is a later stage; the transition methods rely on that
   * order to move only forward.
   */
  public static class OnlineState {
    public static final int STARTING=0;
    public static final int DISCOVERING=1;
    public static final int CONNECTING=2;
    public static final int ONLINE=3;

    public static String toString(int v) {
      switch(v) {
        case STARTING: return "STARTING";
        case DISCOVERING: return "DISCOVERING";
        case CONNECTING: return "CONNECTING";
        case ONLINE: return "ONLINE";
        default: break;
      }
      // Masking with 0xffffffffL prints the value as unsigned 32 bits, so -1 becomes
      // UNKNOWN_ONLINE_STATE_0xffffffff.
      return String.format(Locale.ROOT, "UNKNOWN_ONLINE_STATE_0x%08x", (v&0xffffffffL));
    }
  }

  /**
   * Lock shared by the root and every fork made from it; content access in this class synchronizes
   * on it.
   */
  protected Object synchronizingObject;
  protected PresentationLayer parent;
  /**
   * Shared by reference with forks, so an add, remove or in-place rescale through any layer is
   * seen by all of them.
   */
  protected ArrayList<Message> content;
  protected CopyOnWriteArrayList<EventListener> listeners=new CopyOnWriteArrayList<>();
  protected DeviceInformation device;

  /**
   * Held weakly, so this layer does not keep the session alive; once it is collected, sessionLayer
   * returns null and the origin becomes 0.
   */
  private WeakReference<SessionLayer> session;
  /**
   * Only the root's value is read or changed, because forks forward both the query and the
   * transition.
   */
  private int state=OnlineState.STARTING;
  /**
   * This layer's own cursor into the shared list for presentationLayerNextMessageToSend.
   */
  private int index;

  public static interface PromptToAcceptSyncCallback {
    public void presentationLayerDidPromptToAcceptSync(PresentationLayer sender, boolean cancel, boolean rememberDecision);
  }

  protected PresentationLayer() {
    this(null,null);
  }

  /**
   * With no parent this becomes a root with a fresh lock and list; otherwise it borrows the
   * parent's lock and list and takes a clone of the parent's device info, if any.
   */
  protected PresentationLayer(SessionLayer session, PresentationLayer parent) {
    this.parent=parent;
    this.session=(session!=null ? new WeakReference<SessionLayer>(session) : null);
    if(this.parent==null) {
      this.synchronizingObject=new Object();
      this.content=new ArrayList<>();
    }
    else {
      this.synchronizingObject=this.parent.synchronizingObject;
      this.content=this.parent.content;
      if(this.parent.device!=null) {
        this.device=this.parent.device.clone();
      }
    }
  }

  /**
   * Stores a clone rather than the caller's object and returns that clone; removal matches by
   * identity, so callers must remove using the returned reference.
   */
  protected Message presentationLayerAddContent(Message o) {
    synchronized(synchronizingObject) {
      Message onew=o.clone();
      content.add(onew);
      return onew;
    }
  }

  /**
   * Searches from the end and removes the last entry identical (==) to the argument; returns its
   * former index, or -1 when it is absent, since the loop counts down past zero.
   */
  protected int presentationLayerRemoveContent(Message message) {
    synchronized(synchronizingObject) {
      int index=content.size();
      while(--index>=0) {
        if(content.get(index)==message) {
          break;
        }
      }
      if(index>=0) {
        content.remove(index);
      }
      return index;
    }
  }

  /**
   * Returns the first position at or after index whose message has origin 0 or an origin other
   * than this layer's; for example, with origin 7 and origins [7,7,0], starting at 0 gives 2. An
   * index at or past the end yields the list size.
   */
  protected int seek(int index) {
    synchronized(synchronizingObject) {
      int total=content.size();
      for(long origin=presentationLayerOrigin(); index<total; ++index) {
        Message m=content.get(index);
        if(m.origin==0 || m.origin!=origin) {
          return index;
        }
      }
      // If we exceed the total, we have no more good elements.
      return total;
    }
  }

  /**
   * Origin 0 never causes a skip in seek, because messages with origin 0 stop the scan.
   */
  public long presentationLayerOrigin() {
    SessionLayer session=sessionLayer();
    return (session!=null ? session.sessionUniqueId() : 0);
  }

  public SessionLayer sessionLayer() {
    return (session!=null ? session.get() : null);
  }

  public void addEventListener(EventListener listener) {
    listeners.add(listener);
  }

  protected void onPresentationLayerDidRequestRestartWithModel(String model, Bounds bounds) {
    for(EventListener listener : listeners) {
      listener.presentationLayerDidRequestRestartWithModel(this, model, bounds);
    }
  }

  protected void onPresentationLayerDidRequestGuiAction(JSONObject messageBody, Object[] args) {
    for(EventListener listener : listeners) {
      listener.presentationLayerDidRequestGuiAction(this, messageBody, args);
    }
  }

  protected void onPresentationLayerDidRequestForceDisconnection() {
    for(EventListener listener : listeners) {
      listener.presentationLayerDidRequestForceDisconnection(this);
    }
  }

  /**
   * Asks listeners in order and stops at the first refusal, so later listeners are not consulted;
   * with no listeners the reset is approved.
   */
  protected boolean onPresentationLayerDidRequestReset(DeviceReset reset) {
    for(EventListener listener : listeners) {
      if(!listener.presentationLayerDidRequestReset(this, reset))
        return false;
    }
    return true;
  }

  protected void onPresentationLayerDidRequestPauseResumeUsbKeyCheck(boolean enable) {
    for(EventListener listener : listeners) {
      listener.presentationLayerDidRequestPauseResumeUsbKeyCheck(this, enable);
    }
  }

  /**
   * Smallest non-NaN answer among listeners; for example, NaN, 3.0, 1.5 gives 1.5, while no
   * listeners or all-NaN answers give NaN.
   */
  protected double onPresentationLayerDidRequestSnapshot() {
    double result = Double.NaN;
    for(EventListener listener : listeners) {
      double d=listener.presentationLayerDidRequestSnapshot(this);
      if(!Double.isNaN(d)) {
        if(Double.isNaN(result)) {
          result=d;
        }
        else {
          result=Math.min(result,d);
        }
      }
    }
    return result;
  }

  /**
   * Same combining rule as the snapshot request: the minimum of non-NaN listener answers, else
   * NaN.
   */
  protected double onPresentationLayerDidRequestStorage() {
    double result = Double.NaN;
    for(EventListener listener : listeners) {
      double d=listener.presentationLayerDidRequestStorage(this);
      if(!Double.isNaN(d)) {
        if(Double.isNaN(result)) {
          result=d;
        }
        else {
          result=Math.min(result,d);
        }
      }
    }
    return result;
  }

  /**
   * At the root this chain ends in false; the matching send query below ends in true.
   */
  public boolean presentationLayerCanReceive() {
    return(parent!=null ? parent.presentationLayerCanReceive() : false);
  }

  public boolean presentationLayerCanSend() {
    return(parent!=null ? parent.presentationLayerCanSend() : true);
  }

  /**
   * Received sync and content messages travel up to the root, which appends a clone to the shared
   * list.
   */
  public void presentationLayerDidBeginReceivingSync(SyncBegin message) throws IOException {
    if(parent!=null) {
      parent.presentationLayerDidBeginReceivingSync(message);
    }
    else {
      presentationLayerAddContent(message);
    }
  }

  public void presentationLayerDidEndReceivingSync(SyncEnd message) throws IOException {
    if(parent!=null) {
      // HACK: Force the index to the end.
      index=parent.content.size();
      parent.presentationLayerDidEndReceivingSync(message);
    }
    else {
      presentationLayerAddContent(message);
    }
  }

  public void presentationLayerDidReceiveContentMessage(Message message) throws IOException {
    if(parent!=null) {
      parent.presentationLayerDidReceiveContentMessage(message);
    }
    else {
      presentationLayerAddContent(message);
    }
  }

  public boolean presentationLayerInteractiveIlluminatedIconState(IlluminatedIconState state) {
    return(parent!=null ? parent.presentationLayerInteractiveIlluminatedIconState(state) : false);
  }

  public boolean presentationLayerInteractiveMostRecentTouchInput(MostRecentTouchInput input) {
    return(parent!=null ? parent.presentationLayerInteractiveMostRecentTouchInput(input) : false);
  }

  public boolean presentationLayerCanReceiveBeyondSyncEnd() {
    return(parent!=null ? parent.presentationLayerCanReceiveBeyondSyncEnd() : false);
  }

  public boolean presentationLayerCanSendBeyondSyncEnd() {
    return(parent!=null ? parent.presentationLayerCanSendBeyondSyncEnd() : false);
  }

  /**
   * Returns the message at this layer's cursor after seek and advances the cursor. At the end, it
   * retries the whole lookup when the chain asks for more content, returns NULL_MESSAGE when
   * sending past the sync end is allowed, and otherwise returns null.
   */
  public Message presentationLayerNextMessageToSend() throws IOException {
    synchronized(synchronizingObject) {
      Message result=null;
      index=seek(index); // Skip elements with a relevant origin
      int total=content.size();
      if(index<total) {
        result=content.get(index++);
      }
      else if(index==total){
        if(presentationLayerShouldPullMoreContent()) {
          // The recursive call re-reads the list size, so anything added by the pull is picked up;
          // the monitor is reentrant, so holding the lock again is allowed.
          result=presentationLayerNextMessageToSend();
        }
        else if(presentationLayerCanSendBeyondSyncEnd()) {
          result=NullMessage.NULL_MESSAGE;
        }
      }
      return result;
    }
  }

  /**
   * Smallest t among STROKE_BEGIN messages, or 0 if there are none; t is replaced while it is
   * still unset (-1) or when a smaller value appears. For example, t values 30, 10, 20 give 10.
   */
  public long presentationLayerCurrentOldestTimestamp() {
    if(parent!=null) {
      return parent.presentationLayerCurrentOldestTimestamp();
    }
    long t=-1;
    for(Message m : content) {
      if(m.isType(MessageType.STROKE_BEGIN)) {
        StrokeBegin cm=(StrokeBegin)m;
        if(!(t>=0 && t<=cm.t())) {
          t=cm.t();
        }
      }
    }
    return (t<0 ? 0 : t);
  }

  /**
   * Mirror of the oldest lookup with the comparison reversed: the largest STROKE_BEGIN t, 30 for
   * the same example, or 0 when there is none.
   */
  public long presentationLayerCurrentNewestTimestamp() {
    if(parent!=null) {
      return parent.presentationLayerCurrentNewestTimestamp();
    }
    long t=-1;
    for(Message m : content) {
      if(m.isType(MessageType.STROKE_BEGIN)) {
        StrokeBegin cm=(StrokeBegin)m;
        if(!(t>=0 && t>=cm.t())) {
          t=cm.t();
        }
      }
    }
    return (t<0 ? 0 : t);
  }

  public boolean presentationLayerShouldPullMoreContent() throws IOException {
    return(parent!=null ? parent.presentationLayerShouldPullMoreContent() : false);
  }

  /**
   * Drops only this layer's links; the list object itself stays referenced by the parent and by
   * other forks.
   */
  public void presentationLayerShouldClose() throws IOException {
    parent=null;
    content=null;
    session=null;
  }

  public void presentationLayerShouldPerformInteractiveActions(JSONArray actions) {
    if(parent!=null) {
      parent.presentationLayerShouldPerformInteractiveActions(actions);
    }
  }

  /**
   * Each layer keeps its own clone of the device info, or null, before passing the original
   * argument up the chain.
   */
  public void presentationLayerShouldFormatContentForDevice(DeviceInformation device, boolean retainObjects, int segmentSize, SyncBegin destination) throws IOException {
    this.device=(device==null ? null : device.clone());
    if(parent!=null) {
      parent.presentationLayerShouldFormatContentForDevice(device,retainObjects,segmentSize,destination);
    }
  }

  public String presentationLayerShouldSaveSnapshot(String path, String namePrefix, DeviceInformation device) {
    if(parent!=null) {
      return parent.presentationLayerShouldSaveSnapshot(path,namePrefix,device);
    }
    return null;
  }

  public void presentationLayerShouldSetInteractiveIlluminatedIconState(IlluminatedIconState state) {
    if(parent!=null) {
      parent.presentationLayerShouldSetInteractiveIlluminatedIconState(state);
    }
  }

  public boolean presentationLayerShouldSetInteractivePersistedSyncData(File file, boolean purge) {
    return(parent!=null ? parent.presentationLayerShouldSetInteractivePersistedSyncData(file,purge) : false);
  }

  public void presentationLayerShouldShowInteractiveDeviceStatus(DeviceStatus status) {
    if(parent!=null) {
      parent.presentationLayerShouldShowInteractiveDeviceStatus(status);
    }
  }

  /**
   * Replaces only this layer's copy; the call is not forwarded to the parent.
   */
  public void presentationLayerShouldUpdateInteractiveDeviceInformation(DeviceInformation device) {
    this.device=device.clone();
  }

  /**
   * Removes the first element equal to listener; the list is copy-on-write, so listener loops
   * already running keep iterating their snapshot.
   */
  public void removeEventListener(EventListener listener) {
    int index=listeners.indexOf(listener);
    if(index>=0) {
      listeners.remove(index);
    }
  }

  /**
   * The fork shares this layer's list and lock but starts with its cursor at 0.
   */
  public PresentationLayer presentationLayerShouldForkToHandleSession(SessionLayer newSession) throws IOException {
    return new PresentationLayer(newSession,this);
  }

  /**
   * Clearing happens at the root, which also rewinds the root's own cursor.
   */
  public void presentationLayerShouldResetContent() {
    if(parent!=null) {
      parent.presentationLayerShouldResetContent();
    }
    else synchronized(synchronizingObject) {
      content.clear();
      index=0;
    }
  }

  /**
   * Root answers FALSE; the callback is only passed up the chain and is not invoked in this class.
   */
  public Boolean presentationLayerShouldPromptToAcceptSync(PromptToAcceptSyncCallback callback) {
    return(parent!=null ? parent.presentationLayerShouldPromptToAcceptSync(callback) : Boolean.FALSE);
  }

  public void presentationLayerRemoteBoardRequiresRestartToInstallFirmware(NewFirmwareMetadata info, RequestRemoteBoardRestartCallback callback) {
    if(parent!=null) {
      parent.presentationLayerRemoteBoardRequiresRestartToInstallFirmware(info,callback);
    }
  }

  public static interface RequestRemoteBoardRestartCallback {
    public void presentationLayerShouldResetRemoteBoard(PresentationLayer sender, boolean restart);
  }

  /**
   * True as soon as one STROKE_BEGIN has a pen object kind; other message types do not count.
   */
  public boolean presentationLayerHasContent() {
    synchronized(synchronizingObject) {
      for(Message message : content) {
        if(message.isType(MessageType.STROKE_BEGIN)) {
          StrokeBegin beginMessage=(StrokeBegin)message;
          if(StrokeBegin.ObjectKind.isPen(beginMessage.objectKind())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public String presentationLayerTitle() {
    return(parent!=null ? parent.presentationLayerTitle() : null);
  }

  public UUID presentationLayerConversation() {
    return(parent!=null ? parent.presentationLayerConversation() : null);
  }

  /**
   * Prepares the target with the device info and segment size 0, then replays the first sync into
   * it: messages before the first SYNC_BEGIN are skipped, each SYNC_BEGIN is forwarded, later
   * messages go over as content, and the walk stops at the first SYNC_END, which is forwarded only
   * if a begin was seen.
   */
  public PresentationLayer presentationLayerShouldCopyContent(DeviceInformation toDevice, PresentationLayer to) throws IOException {
    to.presentationLayerShouldFormatContentForDevice(toDevice,false,0,null);
    synchronized(synchronizingObject) {
      int index=0;
      SyncBegin begin=null;
      SyncEnd end=null;
      // At the end of the list, the loop continues only if the chain asks for more content; if
      // nothing was added, message is null and the loop breaks.
      for(; index<content.size() || presentationLayerShouldPullMoreContent(); ) {
        Message message=(index<content.size() ? content.get(index++) : null);
        if(message==null) {
          break;
        }
        else if(message.isType(MessageType.SYNC_BEGIN)) {
          begin=(SyncBegin)message;
          to.presentationLayerDidBeginReceivingSync(begin);
        }
        else if(message.isType(MessageType.SYNC_END)) {
          end=(SyncEnd)message;
          break;
        }
        else if(begin!=null) {
          to.presentationLayerDidReceiveContentMessage(message);
        }
      }
      if(begin!=null && end!=null) {
        to.presentationLayerDidEndReceivingSync(end);
      }
    }
    return to;
  }

  public int presentationLayerOnlineState() {
    return(parent!=null ? parent.presentationLayerOnlineState() : state);
  }

  /**
   * Only forward moves apply at the root; for example, from ONLINE (3) a request for DISCOVERING
   * (1) is ignored.
   */
  public void presentationLayerShouldTransitionToOnlineState(int newState) {
    if(parent!=null) {
      parent.presentationLayerShouldTransitionToOnlineState(newState);
    }
    else if(newState>state) {
      state=newState;
    }
  }

  /**
   * Same forward-only rule; the pairing info is only passed up the chain and is not stored at the
   * root.
   */
  public void presentationLayerShouldTransitionToOnlineState(int newState, PairingUrl pairingInfo) {
    if(parent!=null) {
      parent.presentationLayerShouldTransitionToOnlineState(newState,pairingInfo);
    }
    else if(newState>state) {
      state=newState;
    }
  }

  /**
   * No-op in this class, consistent with presentationLayerWantsClockConfiguration returning false.
   */
  public void presentationLayerShouldConfigureClock(NTP.Configurator config) {
  }

  public boolean presentationLayerWantsClockConfiguration() {
    return false;
  }

  /**
   * No-op here; nothing is written to the stream.
   */
  public void presentationLayerShouldWriteReceivedContentToOutputStream(OutputStream out) {
  }

  /**
   * Appends clones, so the caller can change the target's messages without touching stored
   * content; the root always reports true.
   */
  public boolean presentationLayerDumpContent(List<Message> target) {
    if(parent!=null) {
      return parent.presentationLayerDumpContent(target);
    }
    synchronized(synchronizingObject) {
      for(Message m : content) {
        target.add(m.clone());
      }
    }
    return true;
  }

  public void presentationLayerDidBeginReceiveSyncPush(SyncBegin begin, SyncBegin first, DeviceInformation device) {
    if(parent!=null) {
      parent.presentationLayerDidBeginReceiveSyncPush(begin,first,device);
    }
  }

  /**
   * Replays strokes to find the drawing's extent. STROKE_BEGIN records an absolute pen position
   * per contact number, LINE_PATH and CURVE_PATH move it by relative deltas, and STROKE_END
   * forgets it, so paths for an unknown contact are ignored. Returns {minx,miny,maxx,maxy}, or
   * null when the extent is empty on either axis.
   */
  public int[] presentationLayerContentBounds() {
    if(parent!=null) {
      return parent.presentationLayerContentBounds();
    }
    int[] result=null;
    HashMap<Integer,Tuple<Integer,Integer>> nibs=new HashMap<>();
    // Starts inverted so the first point sets both ends; with no strokes, max stays below min and
    // the result is null.
    int minx=2047;
    int miny=2047;
    int maxx=-2048;
    int maxy=-2048;
    synchronized(synchronizingObject) {
    for(Message m : content) {
      switch(m.type()) {
        case STROKE_BEGIN: {
          StrokeBegin sb=(StrokeBegin)m;
          int contactNumber=sb.contactNumber();
          int x=sb.x();
          int y=sb.y();
          nibs.put(contactNumber,new Tuple<>(x,y));
          minx=Math.min(minx,x);
          maxx=Math.max(maxx,x);
          miny=Math.min(miny,y);
          maxy=Math.max(maxy,y);
          break;
        }
        case STROKE_END: {
          StrokeEnd se=(StrokeEnd)m;
          int contactNumber=se.contactNumber();
          nibs.remove(contactNumber);
          break;
        }
        case LINE_PATH: {
          LinePath lp=(LinePath)m;
          int contactNumber=lp.contactNumber();
          Tuple<Integer,Integer> xy=nibs.get(contactNumber);
          if(xy!=null) {
            // The tuple is updated in place in the map, so the next path continues from here; for
            // example, a begin at (100,50) followed by dx 10, dy -5 gives (110,45) and bounds
            // {100,45,110,50}.
            int x=xy.first+lp.dx();
            int y=xy.second+lp.dy();
            xy.first=x;
            xy.second=y;
            minx=Math.min(minx,x);
            maxx=Math.max(maxx,x);
            miny=Math.min(miny,y);
            maxy=Math.max(maxy,y);
          }
          break;
        }
        case CURVE_PATH: {
          CurvePath cp=(CurvePath)m;
          int contactNumber=cp.contactNumber();
          Tuple<Integer,Integer> xy=nibs.get(contactNumber);
          if(xy!=null) {
            // Control points are offsets from the segment start p0, while the end point comes from
            // the accumulated dx and dy; the box that Splines.bounds returns for all four points
            // widens the bounds, rounded outward.
            Splines.Point2 p0=new Splines.Point2(xy.first,xy.second);
            Splines.Point2 p1=new Splines.Point2(p0.x+cp.cpx1(),p0.y+cp.cpy1());
            Splines.Point2 p2=new Splines.Point2(p0.x+cp.cpx2(),p0.y+cp.cpy2());
            xy.first=xy.first+cp.dx();
            xy.second=xy.second+cp.dy();
            Splines.Point2 pn=new Splines.Point2(xy.first,xy.second);
            Tuple<Splines.Point2,Splines.Point2> bounds=Splines.bounds(p0,p1,p2,pn,40);
            minx=Math.min(minx,(int)Math.floor(bounds.first.x));
            maxx=Math.max(maxx,(int)Math.ceil(bounds.second.x));
            miny=Math.min(miny,(int)Math.floor(bounds.first.y));
            maxy=Math.max(maxy,(int)Math.ceil(bounds.second.y));
          }
          break;
        }
        default:
          break;
      }
    }
    }
    // A single point, or a purely horizontal or vertical stroke, gives zero width or height and
    // therefore null.
    if(maxx>minx && maxy>miny) {
      result=new int[]{minx,miny,maxx,maxy};
    }
    return result;
  }

  public Tuple<Double,Splines.Point2> presentationLayerScaleContentToFit(int targetWidth, int targetHeight, int... margin) {
    return presentationLayerScaleContentToFit(targetWidth,targetHeight,margin,null,null);
  }

  /**
   * Without both model dimensions, the drawing's extent picks a board model by physical size and
   * that model's whole area is used; otherwise the given size is used. Scaling happens only when
   * that area exceeds the target in either direction: stored messages are then rewritten and the
   * scale with the top-left offset is returned; otherwise null.
   */
  public Tuple<Double,Splines.Point2> presentationLayerScaleContentToFit(int targetWidth, int targetHeight, int[] margin, Integer modelWidth, Integer modelHeight) {
    Tuple<Double,Splines.Point2> result=null;
    int bounds[];
    if(modelWidth==null || modelHeight==null) {
      bounds=presentationLayerContentBounds();
      if(bounds==null) {
        return null;
      }
      // Only the extent's width and height are passed, so its offsets are dropped and the area is
      // anchored at (0,0).
      KappBoardModelInfo model=KappBoardModelInfo.modelByPhysicalDimensions(bounds[2]-bounds[0],bounds[3]-bounds[1]);
      bounds=new int[4];
      bounds[0]=0;
      bounds[1]=0;
      bounds[2]=model.physicalWidth;
      bounds[3]=model.physicalHeight;
    }
    else {
      bounds=new int[]{0,0,modelWidth,modelHeight};
    }
    int minx=bounds[0];
    int miny=bounds[1];
    int maxx=bounds[2];
    int maxy=bounds[3];
    if(maxx>minx && maxy>miny && (maxx>targetWidth || maxy>targetHeight)) {
      int lmargin;
      int tmargin;
      int rmargin;
      int bmargin;
      // Margins follow top/right/bottom/left order: one value for all sides, two for vertical then
      // horizontal, three for top, horizontal, bottom, and four for each side; other lengths mean
      // no margin.
      if(margin==null) {
        lmargin=tmargin=rmargin=bmargin=0;
      }
      else switch(margin.length) {
        case 1:
          lmargin=tmargin=rmargin=bmargin=margin[0];
          break;
        case 2:
          tmargin=bmargin=margin[0];
          lmargin=rmargin=margin[1];
          break;
        case 3:
          tmargin=margin[0];
          lmargin=rmargin=margin[1];
          bmargin=margin[2];
          break;
        case 4:
          tmargin=margin[0];
          rmargin=margin[1];
          bmargin=margin[2];
          lmargin=margin[3];
          break;
        default:
          lmargin=tmargin=rmargin=bmargin=0;
          break;
      }
      double contentWidth=(double)(maxx-minx);
      double contentHeight=(double)(maxy-miny);
      double pageWidth=(double)(targetWidth-lmargin-rmargin);
      double pageHeight=(double)(targetHeight-tmargin-bmargin);
      // A uniform scale keeps the aspect ratio; for example, target 1000x500, margin {10} and area
      // 2000x1000 give a 980x480 page, scale min(0.49,0.48)=0.48, px=max(10,20)=20 and
      // py=max(10,10)=10.
      double scale=Math.min(pageWidth/contentWidth,pageHeight/contentHeight);
      double px=Math.max((double)lmargin,(targetWidth-contentWidth*scale)/2);
      double py=Math.max((double)tmargin,(targetHeight-contentHeight*scale)/2);
      // Messages are changed in place in the shared list, so every layer sharing it sees the
      // rescaled drawing.
      synchronized(synchronizingObject) {
      for(Message m : content) {
        switch(m.type()) {
          case STROKE_BEGIN: {
            StrokeBegin message=(StrokeBegin)m;
            // Only STROKE_BEGIN carries absolute coordinates, so only it is shifted by px and py;
            // with the numbers above, (500,250) becomes (260,130), while the deltas below are only
            // scaled.
            int x=(int)Math.round((double)(message.x()-minx)*scale+px);
            int y=(int)Math.round((double)(message.y()-miny)*scale+py);
            message.setX(x);
            message.setY(y);
            if(StrokeBegin.ObjectKind.isPen(message.objectKind())) {
              // Clamped to at least 1 so a small scale cannot round a pen nib down to 0.
              message.setNibSize(Math.max(1,(int)Math.round((double)message.nibSize()*scale)));
            }
            break;
          }
          case LINE_PATH: {
            LinePath message=(LinePath)m;
            message.setDx((int)Math.round((double)message.dx()*scale));
            message.setDy((int)Math.round((double)message.dy()*scale));
            break;
          }
          case CURVE_PATH: {
            CurvePath message=(CurvePath)m;
            message.setCpx1((int)Math.round((double)message.cpx1()*scale));
            message.setCpy1((int)Math.round((double)message.cpy1()*scale));
            message.setCpx2((int)Math.round((double)message.cpx2()*scale));
            message.setCpy2((int)Math.round((double)message.cpy2()*scale));
            message.setDx((int)Math.round((double)message.dx()*scale));
            message.setDy((int)Math.round((double)message.dy()*scale));
            break;
          }
          case CIRCLE_SHAPE: {
            CircleShape message=(CircleShape)m;
            message.setRadius((int)Math.round((double)message.radius()*scale));
            break;
          }
          default:
            break;
        }
      }
      }
      result=new Tuple<>(scale,new Splines.Point2(px,py));
    }
    return result;
  }

  /**
   * Callbacks raised through the on-prefixed fan-out methods; reset answers act as a veto, and
   * snapshot and storage answers are combined by taking the minimum, with NaN meaning no answer.
   */
  public static interface EventListener {
    public boolean presentationLayerDidRequestReset(PresentationLayer sender, DeviceReset reset);
    public void presentationLayerDidRequestGuiAction(PresentationLayer sender, JSONObject messageBody, Object[] args);
    public void presentationLayerDidRequestForceDisconnection(PresentationLayer sender);
    public void presentationLayerDidRequestRestartWithModel(PresentationLayer sender, String model, Bounds bounds);
    public void presentationLayerDidRequestPauseResumeUsbKeyCheck(PresentationLayer sender, boolean enable);
    public double presentationLayerDidRequestSnapshot(PresentationLayer sender);
    public double presentationLayerDidRequestStorage(PresentationLayer sender);
  }

  /**
   * Root default for this and the following queries: bounds are not expanded, no minimum is
   * indicated, and remote sharing is not disabled.
   */
  public boolean presentationLayerShouldExpandWorkspaceBounds(Bounds result) {
    return(parent!=null ? parent.presentationLayerShouldExpandWorkspaceBounds(result) : false);
  }

  public Bounds presentationLayerShouldIndicateMinimumWorkspaceBounds() {
    return(parent!=null ? parent.presentationLayerShouldIndicateMinimumWorkspaceBounds() : null);
  }

  public boolean presentationLayerRemoteShouldDisableRemoteSharing() {
    return(parent!=null ? parent.presentationLayerRemoteShouldDisableRemoteSharing(): false);
  }
}
