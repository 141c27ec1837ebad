/*
 * Client for a remote shared-session service. It builds JSON bodies, sends them over HTTP through
 * the inherited execute and addJson helpers, and maps either the HTTP status code or an execution
 * failure to an OpStatus held in small result classes. Sessions are created, read, updated, joined
 * and deleted through the v2 session URLs, each built from the request's service address. Drawing
 * traffic flows both ways: addMessages turns local stroke, snapshot and viewport messages into
 * JSON, and getMessages turns server JSON back into protocol messages, shifting every timestamp by
 * the request's timeChange. createSession takes the session token from a response header, while
 * joinSession reads an authToken from the body.
 */
package com.norletor.kapp.webinterface;

import android.graphics.Rect;
import android.os.Handler;

import com.fendevio.protocol.CircleShape;
import com.fendevio.protocol.CurvePath;
import com.fendevio.protocol.InkMessage;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.Message;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.fendevio.protocol.Viewport;
import com.norletor.kapp.android.AppInfo;
import com.norletor.kapp.rclogger.RCLog;
import com.norletor.kapp.util.BackgroundHandler;
import com.norletor.kapp.util.KappAssert;
import com.norletor.kapp.util.TimedSnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This web service works in conjunction with the online Shared Session capability.
 */
public class SharedSessionWebService extends AbstractKappWebService {

    /**
     * JSON key "type", shared with PATH_TYPE: on a message it holds one of the integer codes
     * below, and on a path entry it holds one of the path type strings.
     */
    public static final String MSG_TYPE = "type";
    /**
     * Integer message type codes written by addMessages and switched on by getMessages; code 3
     * (clear page) is only read in this class, never written.
     */
    public static final int MESSAGE_TYPE_SNAPSHOT = 0;
    public static final int MESSAGE_TYPE_ERASE_STROKE = 1;
    public static final int MESSAGE_TYPE_INK_STROKE = 2;
    public static final int MESSAGE_TYPE_CLEAR_PAGE = 3;
    public static final int MESSAGE_TYPE_VIEWPORT = 4;
    /**
     * Key for the per-message sequence number; addMessages writes it from WebMessage.sequenceId,
     * and getMessages requires it on every incoming message.
     */
    public static final String STROKE_SEQ_ID = "seqID";
    /**
     * Timestamp key; its values are shifted by the request's timeChange both when sending and when
     * receiving.
     */
    public static final String TIME_ATTR = "time";
    public static final String STROKE_PATHS = "paths";
    public static final String STROKE_START_X = "x";
    public static final String STROKE_START_Y = "y";
    public static final String STROKE_COLOUR = "color";
    public static final String STROKE_NIB_SIZE = "nibSize";
    public static final String PATH_TYPE = "type";
    public static final String PATH_ATTR_DX = "dx";
    public static final String PATH_ATTR_DY = "dy";
    public static final String PATH_ATTR_DT = "dt";
    public static final String PATH_ATTR_CPX1 = "cpx1";
    public static final String PATH_ATTR_CPY1 = "cpy1";
    public static final String PATH_ATTR_CPX2 = "cpx2";
    public static final String PATH_ATTR_CPY2 = "cpy2";
    /**
     * Path type names stored under PATH_TYPE; getMessages throws IllegalArgumentException for any
     * other name.
     */
    public static final String TYPE_LINE_PATH = "line";
    public static final String TYPE_CURVE_PATH = "bez";
    public static final String TYPE_CIRCLE_SHAPE = "cir";
    public static final String CIRCLE_ATTR_RADIUS = "radius";
    public static final String WEB_SERVICE_RED_COLOUR = "#FF0015";
    /**
     * Board model and firmware keys; createSession sends both values as strings via
     * String.valueOf, while joinSession reads them back as numbers with optLong and optInt.
     */
    private static final String BOARD_MAKE_MODEL_PROPERTY = "systemPartNumber";
    private static final String BOARD_FIRMWARE_VERSION_PROPERTY = "firmwareVersion";
    // Constants for extracting values from JSON objects.
    private static final String SESSION_NAME_PROPERTY = "sessionName";
    private static final String PASSWORD_PROPERTY = "password";
    private static final String KAPP_BOARD_PROPERTY = "kappBoard";
    private static final String BOARD_WIDTH_PROPERTY = "width";
    private static final String BOARD_HEIGHT_PROPERTY = "height";
    private static final String BOARD_ID_PROPERTY = "boardId";
    private static final String BOARD_ANALOG_PROPERTY = "analog";
    private static final String SESSION_ID_PROPERTY = "sessionId";
    private static final String USER_NAME_PROPERTY = "userName";
    /**
     * The join response carries the user's token under the key authToken, and it is stored in
     * UserSession.authToken.
     */
    private static final String USER_ID_PROPERTY = "authToken";
    /**
     * Key for the ID in the createReservedSession response body.
     */
    private static final String RESERVED_SESSION_ID_PROPERTY = "id";
    private static final String MESSAGES_PROPERTY = "messages";
    private static final String SEQUENCE_ID_PROPERTY = "seq";
    private static final String WEB_API_VERSION_PROPERTY = "apiVersion";
    private static final String EXPIRY_PROPERTY = "expiry";
    private static final String USER_COUNT_PROPERTY = "userCount";
    private static final String MAX_USER_COUNT_PROPERTY = "maxUserCount";
    private static final String CANVAS_PROPERTY = "canvas";
    /**
     * The canvas and viewport objects each wrap a box object holding left, top, right and bottom
     * integers.
     */
    private static final String VIEWPORT_PROPERTY = "viewPort";
    private static final String BOUND_LEFT = "left";
    private static final String BOUND_TOP = "top";
    private static final String BOUND_RIGHT = "right";
    private static final String BOUND_BOTTOM = "bottom";
    private static final String BOX_PROPERTY = "box";
    /**
     * Header that carries the session token on authenticated calls; for session creation, the new
     * token is read from this header in the response.
     */
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String TAG = SharedSessionWebService.class.getSimpleName();
    private static final String SESSION_BEHAVIOR_PROPERTY = "sessionBehavior";
    /**
     * createSession sends a reference ID under this key, and parseSharedSession reads it back as
     * an optional value.
     */
    private static final String RESERVED_SESSION_REF_ID_PROPERTY = "sessionRefId";
    private static final String PERMISSION_MODE_PROPERTY = "writeMode";
    private static final String CLIENT_PLATFORM_PROPERTY = "clientPlatform";
    /**
     * Fallback boardId used when a join response's board object has no boardId.
     */
    private static final String DEFAULT_BOARD_ID_VALUE_IF_ABSENT = "";
    // Formats for building URLs for web service calls.
    static final String GET_MESSAGES_URL_FORMAT = "%s/v2/session/%s/messages?sequenceId=%s&limit=%s";
    static final String JOIN_SESSION_URL_FORMAT = "%s/v2/session/%s/users";
    /**
     * Singular "user": deleteUser sends DELETE here, while joinSession POSTs to the plural "users"
     * form above.
     */
    static final String DELETE_USER_ENDPOINT_FORMAT = "%s/v2/session/%s/user";
    static final String ADD_MESSAGES_URL_FORMAT = "%s/v2/session/%s/messages";
    static final String CREATE_SESSION_URL_FORMAT = "%s/v2/session";
    static final String SESSION_URL_FORMAT = "%s/v2/session/%s";
    static final String RESERVED_SESSION_URL_FORMAT = "%s/v2/reserved_session";
    // Instance variables.
    private final String HTTP_RESPONSE_HEADER_DATE = "Date";
    /**
     * Supplies the client platform string sent on session creation.
     */
    private AppInfo app;
    /**
     * Turns incoming line and curve paths into protocol messages appended to a list; only
     * getMessages uses it.
     */
    private PathSplitter pathSplitter;

    /**
     * Default wiring uses shared singleton instances and passes a null HttpClient to the
     * superclass.
     */
    public SharedSessionWebService() {
        this(AppInfo.getInstance(), new PathSplitter(), BackgroundHandler.sharedInstance(), null);
    }

    /**
     * Private, so injected collaborators can only be supplied through createForTestOnly.
     */
    private SharedSessionWebService(AppInfo app, PathSplitter pathSplitter, Handler backgroundThread, HttpClient httpClient) {
        super(backgroundThread, httpClient);
        this.app = app;
        this.pathSplitter = pathSplitter;
    }


    // Public methods.

    /**
     * Creates an instance of the web service for unit testing only.
     */
    public static SharedSessionWebService createForTestOnly(AppInfo app, PathSplitter pathSplitter, Handler backgroundThread, HttpClient httpClient) {
        return new SharedSessionWebService(app, pathSplitter, backgroundThread, httpClient);
    }

    /**
     * POSTs the values from sessionCreationRequest to the start session web service and returns
     * the values JSON-encoded in the response as a SharedSession.
     */
    public SharedSession createSession(SessionCreationRequest sessionCreationRequest) {
        // Logging the request goes through SessionCreationRequest.toString, which masks the
        // password.
        RCLog.d(TAG, "createSession: " + sessionCreationRequest);
        String json;
        try {
            JSONObject jsonCreation = new JSONObject();
            jsonCreation.put(CLIENT_PLATFORM_PROPERTY, this.app.getUserAgent());
            jsonCreation.put(SESSION_NAME_PROPERTY, sessionCreationRequest.sessionName);
            jsonCreation.put(RESERVED_SESSION_REF_ID_PROPERTY, sessionCreationRequest.sessionRefId);
            jsonCreation.put(PASSWORD_PROPERTY, sessionCreationRequest.password);
            // apiVersion and sessionBehavior are both sent as the fixed integer 2.
            jsonCreation.put(WEB_API_VERSION_PROPERTY, 2);
            jsonCreation.put(SESSION_BEHAVIOR_PROPERTY, 2);

            // If there are workspace bounds then add them to payload.
            if (sessionCreationRequest.canvas != null && sessionCreationRequest.viewPort != null) {
                JSONObject canvas = new JSONObject();
                JSONObject canvasBox = new JSONObject();
                canvasBox.put(BOUND_LEFT, sessionCreationRequest.canvas.left);
                canvasBox.put(BOUND_TOP, sessionCreationRequest.canvas.top);
                canvasBox.put(BOUND_RIGHT, sessionCreationRequest.canvas.right);
                canvasBox.put(BOUND_BOTTOM, sessionCreationRequest.canvas.bottom);
                canvas.put(BOX_PROPERTY, canvasBox);
                jsonCreation.put(CANVAS_PROPERTY, canvas);

                JSONObject viewPort = new JSONObject();
                JSONObject viewPortBox = new JSONObject();
                viewPortBox.put(BOUND_LEFT, sessionCreationRequest.viewPort.left);
                viewPortBox.put(BOUND_TOP, sessionCreationRequest.viewPort.top);
                viewPortBox.put(BOUND_RIGHT, sessionCreationRequest.viewPort.right);
                viewPortBox.put(BOUND_BOTTOM, sessionCreationRequest.viewPort.bottom);
                viewPort.put(BOX_PROPERTY, viewPortBox);

                jsonCreation.put(VIEWPORT_PROPERTY, viewPort);
            }
            jsonCreation.put(PERMISSION_MODE_PROPERTY, sessionCreationRequest.writeMode);
            JSONObject jsonBoard = new JSONObject();
            // kappBoard must be non-null, because its fields are read directly.
            jsonBoard.put(BOARD_WIDTH_PROPERTY, sessionCreationRequest.kappBoard.width);
            jsonBoard.put(BOARD_HEIGHT_PROPERTY, sessionCreationRequest.kappBoard.height);
            jsonBoard.put(BOARD_ID_PROPERTY, sessionCreationRequest.kappBoard.boardId);
            jsonBoard.put(BOARD_MAKE_MODEL_PROPERTY,String.valueOf(sessionCreationRequest.kappBoard.systemPartNumber));
            jsonBoard.put(BOARD_FIRMWARE_VERSION_PROPERTY,String.valueOf(sessionCreationRequest.kappBoard.firmwareVersion));
            jsonBoard.put(BOARD_ANALOG_PROPERTY, sessionCreationRequest.kappBoard.analog);
            jsonCreation.put(KAPP_BOARD_PROPERTY, jsonBoard);
            json = jsonCreation.toString();
        } catch (JSONException e) {
            // JSONObject.put only throws for a null key or a non-finite number, which these
            // constant keys and int, boolean and String values cannot produce, so the checked
            // exception is rethrown unchecked.
            throw new RuntimeException("Typo!!!", e);
        }
        // No Authorization header is added here; parseSharedSession reads the new token from the
        // response instead.
        String url = String.format(Locale.US, CREATE_SESSION_URL_FORMAT, sessionCreationRequest.serviceAddress);
        HttpPost httpPost = new HttpPost(url);
        addJson(httpPost, json);
        HttpResponse response = null;
        SharedSession result;
        ExecutionException failure = null;

        // Failures are captured rather than thrown, so that parseSharedSession can turn either a
        // response or an exception into a status in one place.
        try {
            response = execute(sessionCreationRequest, httpPost);
        } catch (ExecutionException e) {
            failure = e;
        }

        // A null authorization selects the create-session status mapping, where 404 becomes
        // SERVICE_NOT_FOUND, and makes the parser read the token from the response header.
        result = parseSharedSession(sessionCreationRequest.serviceAddress, null, response, failure);

        // On failure the result carries only a status; all its other fields keep their defaults.
        if (result.status != OpStatus.SUCCESS) {

            RCLog.d(TAG, "createSession result: " + result);
            return result;
        }
        result.serviceAddress = sessionCreationRequest.serviceAddress;

        RCLog.d(TAG, "createSession result: " + result);
        return result;

    }

    /**
     * Uses the given sessionRequest to fetch the shared session with the given id from the service.
     * If successful, parses the JSON-encoded response and returns it as a SharedSession.
     */
    public SharedSession getSession(SessionRequest sessionRequest) {
        RCLog.d(TAG, "getSession: " + sessionRequest);

        // For example, address S and session abc give S/v2/session/abc; the same URL serves get,
        // update (PUT) and delete.
        String url = String.format(Locale.US, SESSION_URL_FORMAT, sessionRequest.serviceAddress, sessionRequest.sessionId);
        HttpUriRequest getRequest = new HttpGet(url);
        getRequest.addHeader(AUTHORIZATION_HEADER, sessionRequest.authorization);

        HttpResponse response = null;
        ExecutionException failure = null;

        try {
            response = execute(sessionRequest, getRequest);
        } catch (ExecutionException e) {
            failure = e;
        }

        // Passing the known authorization selects the plain status mapping and copies that token
        // into the result instead of reading a header.
        SharedSession result = parseSharedSession(sessionRequest.serviceAddress, sessionRequest.authorization, response, failure);
        RCLog.d(TAG, "getSession result: " + result);
        return result;
    }

    /**
     * Updates a session on remote server.
     */
    public SharedSession updateSession(SessionUpdateParameter parameter) {
        RCLog.d(TAG, "updateSession: " + parameter);

        String json;
        JSONObject jsonUpdate = new JSONObject();

        try {
            // Only the name is sent, and only when sessionNameChanged is set; with no change the
            // body is an empty JSON object.
            if (parameter.sessionNameChanged) {
                jsonUpdate.put(SESSION_NAME_PROPERTY, parameter.sessionName);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Typo!!!", e);
        }
        json = jsonUpdate.toString();

        String url = String.format(Locale.US, SESSION_URL_FORMAT, parameter.serviceAddress, parameter.sessionId);
        HttpPut httpPut = new HttpPut(url);
        httpPut.addHeader(AUTHORIZATION_HEADER, parameter.authorization);
        addJson(httpPut, json);
        HttpResponse response = null;
        ExecutionException failure = null;

        try {
            response = execute(parameter, httpPut);
        } catch (ExecutionException e) {
            failure = e;
        }

        // The PUT response goes through the same parser, so a 2xx body that lacks the session
        // fields yields INTERNAL_ERROR.
        SharedSession result = parseSharedSession(parameter.serviceAddress, parameter.authorization, response, failure);
        RCLog.d(TAG, "updateSession result: " + result);
        return result;
    }

    /**
     * Ends a session on the remote server.
     */
    public void deleteSession(SessionRequest sessionRequest) {
        // Returns nothing; the caller learns neither the HTTP status nor whether execution failed.
        RCLog.d(TAG, "deleteSession: " + sessionRequest);

        String url = String.format(Locale.US, SESSION_URL_FORMAT, sessionRequest.serviceAddress, sessionRequest.sessionId);
        HttpDelete deleteRequest = new HttpDelete(url);
        deleteRequest.addHeader(AUTHORIZATION_HEADER, sessionRequest.authorization);


        try {
            // Any ExecutionException is swallowed, and the response, if there is one, is not
            // inspected.
            execute(sessionRequest, deleteRequest);
        } catch (ExecutionException e) {
            // Ignore.
        }

    }

    /**
     * POSTs the values from joinSessionRequest to the join shared session web service and returns
     * the values JSON-encoded in the response as a UserSession.
     */
    public UserSession joinSession(JoinSessionRequestParameter joinSessionRequest) {
        RCLog.d(TAG, "joinSession: " + joinSessionRequest);
        // The join body carries only userName and password; the session is identified by the URL.
        String json = "";
        try {
            JSONObject payload = new JSONObject();
            payload.put(USER_NAME_PROPERTY, joinSessionRequest.userName);
            payload.put(PASSWORD_PROPERTY, joinSessionRequest.password);

            json = payload.toString();
        } catch (JSONException e) {
            throw new RuntimeException("Typo!!!", e);
        }
        String url = String.format(Locale.US, JOIN_SESSION_URL_FORMAT, joinSessionRequest.serviceAddress, joinSessionRequest.sessionId);
        HttpPost httpPost = new HttpPost(url);
        addJson(httpPost, json);
        HttpResponse response = null;
        ExecutionException failure = null;

        try {
            response = execute(joinSessionRequest, httpPost);
        } catch (ExecutionException e) {
            failure = e;
        }

        // The status comes from convertHttpStatusForJoin, so a 401 becomes INVALID_PASSWORD rather
        // than INVALID_AUTH_TOKEN.
        UserSession result = new UserSession();
        if (failure == null) {
            result.status = convertHttpStatusForJoin(response.getStatusLine().getStatusCode());
        } else {
            result.status = convertException(failure);
        }
        // A failed call or a non-2xx status returns here with only the status set.
        if (result.status != OpStatus.SUCCESS) {

            RCLog.d(TAG, "joinSession result: " + result);
            return result;
        }

        // If reading the body throws IOException, the method returns null instead of a
        // UserSession, so callers must handle a null result as well as non-success statuses.
        String content;
        try {
            content = getContent(response);
        } catch (IOException e) {
            RCLog.d(TAG, "joinSession result: " + null);
            return null;
        }
        try {
            JSONObject payload = new JSONObject(content);
            result.serviceAddress = joinSessionRequest.serviceAddress;
            // authToken, sessionId and sessionName are required; a missing one throws
            // JSONException, which sets INTERNAL_ERROR and leaves the later fields unset.
            result.authToken = payload.getString(USER_ID_PROPERTY);
            result.sessionId = payload.getString(SESSION_ID_PROPERTY);
            result.sessionName = payload.getString(SESSION_NAME_PROPERTY);

            // The board is optional. Inside it, width, height and analog are required;
            // firmwareVersion defaults to -1, systemPartNumber to 0 and boardId to the empty
            // fallback.
            JSONObject jsonBoard = payload.optJSONObject(KAPP_BOARD_PROPERTY);
            if (jsonBoard != null) {
                KappBoard board = new KappBoard();
                board.boardId = jsonBoard.optString(BOARD_ID_PROPERTY, DEFAULT_BOARD_ID_VALUE_IF_ABSENT);
                board.width = jsonBoard.getInt(BOARD_WIDTH_PROPERTY);
                board.height = jsonBoard.getInt(BOARD_HEIGHT_PROPERTY);
                board.analog = jsonBoard.getBoolean(BOARD_ANALOG_PROPERTY);
                board.firmwareVersion = jsonBoard.optInt(BOARD_FIRMWARE_VERSION_PROPERTY,-1);
                board.systemPartNumber = jsonBoard.optLong(BOARD_MAKE_MODEL_PROPERTY);
                result.kappBoard = board;
            }

            // The viewport arrives wrapped in a box object; if the outer object exists, the box
            // and all four bounds are required.
            JSONObject jsonInitialViewport = payload.optJSONObject(VIEWPORT_PROPERTY);
                    if (jsonInitialViewport != null) {
                        jsonInitialViewport = jsonInitialViewport.getJSONObject(BOX_PROPERTY);
                        Rect initialViewport = new Rect();
                        initialViewport.left = jsonInitialViewport.getInt(BOUND_LEFT);
                        initialViewport.top = jsonInitialViewport.getInt(BOUND_TOP);
                        initialViewport.right = jsonInitialViewport.getInt(BOUND_RIGHT);
                        initialViewport.bottom = jsonInitialViewport.getInt(BOUND_BOTTOM);
                        result.initialViewport = initialViewport;
                    }

            // With no canvas, the workspace bounds fall back to the board size; for example, a
            // 2000 by 1000 board gives Rect(0, 0, 2000, 1000). With neither canvas nor board,
            // workspaceBounds stays null.
            JSONObject jsonCanvas = payload.optJSONObject(CANVAS_PROPERTY);
            if (jsonCanvas != null) {
                jsonCanvas = jsonCanvas.getJSONObject(BOX_PROPERTY);
                Rect canvas = new Rect();
                canvas.left = jsonCanvas.getInt(BOUND_LEFT);
                canvas.top = jsonCanvas.getInt(BOUND_TOP);
                canvas.right = jsonCanvas.getInt(BOUND_RIGHT);
                canvas.bottom = jsonCanvas.getInt(BOUND_BOTTOM);
                result.workspaceBounds = canvas;
            } else if (result.kappBoard != null) {
                result.workspaceBounds = new Rect(0, 0, result.kappBoard.width, result.kappBoard.height);
            }

        } catch (JSONException e) {
            KappAssert.fail("Failed to parse response JSON", e);
            result.status = OpStatus.INTERNAL_ERROR;
        }
        // A missing or unparsable Date header only reports an assertion failure and leaves
        // serverTime at 0.
        Header dateHeader = response.getFirstHeader(HTTP_RESPONSE_HEADER_DATE);
        if (dateHeader != null) {
            try {
                // DateUtils parses the HTTP date text into a Date, and getTime gives epoch
                // milliseconds.
                result.serverTime = DateUtils.parseDate(dateHeader.getValue()).getTime();
            } catch (DateParseException e) {
                KappAssert.fail("Failed to parse Date header", e);
            }
        } else {
            KappAssert.fail("Failed to find Date header");
        }
        RCLog.d(TAG, "joinSession result: " + result);
        return result;
    }

    /**
     * Removes a user from a session.
     */
    public void deleteUser(SessionRequest sessionRequest) {
        RCLog.d(TAG, "deleteUser: " + sessionRequest);
        // An aborted request returns before any HTTP call is built.
        if (sessionRequest.isAborted()) {
            return;
        }

        String url = String.format(Locale.US, DELETE_USER_ENDPOINT_FORMAT, sessionRequest.serviceAddress, sessionRequest.sessionId);
        HttpDelete deleteRequest = new HttpDelete(url);
        deleteRequest.addHeader(AUTHORIZATION_HEADER, sessionRequest.authorization);


        try {
            execute(sessionRequest, deleteRequest);
        } catch (ExecutionException e) {
            // Ignore.
        }

    }

    /**
     * Serialises each WebMessage into one JSON object chosen by its first message's type, posts
     * the array, and returns only the mapped status; the response body is not read.
     */
    public OpStatus addMessages(AddMessagesRequest addMessagesRequest) {
        RCLog.d(TAG, "addMessages: " + addMessagesRequest);
        String json;
        try {
            // Construct payload array based on message list/
            JSONArray messageList = new JSONArray();
            // Each WebMessage must hold at least one message, since get(0) picks its type. Groups
            // whose first type is not STROKE_BEGIN, SNAPSHOT or VIEWPORT add nothing to the array.
            for (WebMessage message : addMessagesRequest.messages) {
                JSONObject jsonPayload;
                switch (message.messages.get(0).type()) {
                    case STROKE_BEGIN:
                        jsonPayload = new JSONObject();
                        // The literal "seqID" is the same key as STROKE_SEQ_ID.
                        jsonPayload.put("seqID", message.sequenceId);
                        JSONArray jsonPaths = new JSONArray();
                        // The whole list is walked again, including the StrokeBegin at index 0;
                        // message types without a case in this inner switch add nothing to the
                        // JSON.
                        for (Message msg : message.messages) {
                            JSONObject jsonPath;
                            switch (msg.type()) {
                                case STROKE_BEGIN:
                                    StrokeBegin strokeBegin = (StrokeBegin) msg;
                                    // The object kind decides between ink and erase: pens get code
                                    // 2 and anything else gets code 1.
                                    boolean isPen = StrokeBegin.ObjectKind.isPen(strokeBegin.objectKind());
                                    int type = isPen ? MESSAGE_TYPE_INK_STROKE : MESSAGE_TYPE_ERASE_STROKE;
                                    jsonPayload.put(MSG_TYPE, type);
                                    // Sends local time plus timeChange; for example, t 1000 and
                                    // timeChange 250 send 1250. getMessages adds its own
                                    // timeChange to server times.
                                    jsonPayload.put(TIME_ATTR, strokeBegin.t() + addMessagesRequest.timeChange);
                                    jsonPayload.put(STROKE_START_X, strokeBegin.x());
                                    jsonPayload.put(STROKE_START_Y, strokeBegin.y());
                                    // Erase strokes always send nib size 1 and no colour key.
                                    int nibSize = isPen ? strokeBegin.nibSize() : 1;
                                    jsonPayload.put(STROKE_NIB_SIZE, nibSize);
                                    if (isPen) {
                                        // The colour starts as whatever ColourConverter gives for
                                        // the object kind; a non-zero argb overrides it with its
                                        // RGB part, so 0xFF112233 becomes #112233 and the alpha
                                        // byte is dropped.
                                        String colour = ColourConverter.toWebServiceColour(strokeBegin.objectKind());
                                        int argb = strokeBegin.argb();
                                        if (argb != 0) {
                                            colour = String.format("#%06X", 0x00FFFFFF & argb);
                                        }
                                        jsonPayload.put(STROKE_COLOUR, colour);
                                    }
                                    break;
                                case CIRCLE_SHAPE:
                                    CircleShape circleShape = (CircleShape) msg;
                                    jsonPath = new JSONObject();
                                    // Circles carry only a radius, lines carry dx and dy, and
                                    // curves add two control points; paths are appended in message
                                    // order.
                                    jsonPath.put(PATH_TYPE, TYPE_CIRCLE_SHAPE);
                                    jsonPath.put(CIRCLE_ATTR_RADIUS, circleShape.radius());
                                    jsonPaths.put(jsonPath);
                                    break;
                                case LINE_PATH:
                                    LinePath linePath = (LinePath) msg;
                                    jsonPath = new JSONObject();
                                    jsonPath.put(PATH_TYPE, TYPE_LINE_PATH);
                                    jsonPath.put(PATH_ATTR_DX, linePath.dx());
                                    jsonPath.put(PATH_ATTR_DY, linePath.dy());
                                    jsonPaths.put(jsonPath);
                                    break;
                                case CURVE_PATH:
                                    CurvePath curvePath = (CurvePath) msg;
                                    jsonPath = new JSONObject();
                                    jsonPath.put(PATH_ATTR_DX, curvePath.dx());
                                    jsonPath.put(PATH_TYPE, TYPE_CURVE_PATH);
                                    jsonPath.put(PATH_ATTR_DY, curvePath.dy());
                                    jsonPath.put(PATH_ATTR_CPX1, curvePath.cpx1());
                                    jsonPath.put(PATH_ATTR_CPY1, curvePath.cpy1());
                                    jsonPath.put(PATH_ATTR_CPX2, curvePath.cpx2());
                                    jsonPath.put(PATH_ATTR_CPY2, curvePath.cpy2());
                                    jsonPaths.put(jsonPath);
                                    break;
                            }
                        }
                        // The paths array is added even when it is empty.
                        jsonPayload.put(STROKE_PATHS, jsonPaths);
                        messageList.put(jsonPayload);
                        break;
                    case SNAPSHOT:
                        // The first message is cast to TimedSnapshot; a snapshot sends only its
                        // type, shifted time and sequence ID.
                        TimedSnapshot timedSnapshot = (TimedSnapshot) message.messages.get(0);
                        jsonPayload = new JSONObject();
                        jsonPayload.put(MSG_TYPE, MESSAGE_TYPE_SNAPSHOT);
                        jsonPayload.put(TIME_ATTR, timedSnapshot.t() + addMessagesRequest.timeChange);
                        jsonPayload.put(STROKE_SEQ_ID, message.sequenceId);
                        messageList.put(jsonPayload);
                        break;
                    case VIEWPORT:
                        // Viewport bounds are sent as a box object alongside the type, shifted
                        // time and sequence ID.
                        Viewport viewport = (Viewport) message.messages.get(0);
                        jsonPayload = new JSONObject();
                        jsonPayload.put(MSG_TYPE, MESSAGE_TYPE_VIEWPORT);
                        jsonPayload.put(TIME_ATTR, viewport.timestamp() + addMessagesRequest.timeChange);
                        jsonPayload.put(STROKE_SEQ_ID, message.sequenceId);
                        JSONObject jsonBox = new JSONObject();
                        jsonBox.put(BOUND_LEFT, viewport.left() );
                        jsonBox.put(BOUND_TOP, viewport.top() );
                        jsonBox.put(BOUND_RIGHT, viewport.right() );
                        jsonBox.put(BOUND_BOTTOM, viewport.bottom() );
                        jsonPayload.put(BOX_PROPERTY, jsonBox);
                        messageList.put(jsonPayload);
                        break;
                }
            }

            // The payload is a JSON array with one object per serialised WebMessage.
            json = messageList.toString();
        } catch (JSONException e) {
            throw new RuntimeException("Typo!!!", e);
        }

        String url = String.format(Locale.US, ADD_MESSAGES_URL_FORMAT, addMessagesRequest.serviceAddress, addMessagesRequest.sessionId);
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader(AUTHORIZATION_HEADER, addMessagesRequest.authorization);
        addJson(httpPost, json);
        HttpResponse response = null;
        ExecutionException failure = null;
        try {
            response = execute(addMessagesRequest, httpPost);
        } catch (ExecutionException e) {
            failure = e;
        }

        OpStatus status;
        if (failure == null) {
            // Uses the plain mapping: 401 gives INVALID_AUTH_TOKEN, 403 gives USER_LIMIT_EXCEEDED
            // and 404 gives SESSION_NOT_FOUND.
            status = convertHttpStatus(response.getStatusLine().getStatusCode());
        } else {
            status = convertException(failure);
        }
        RCLog.d(TAG, "addMessages result: " + status);
        return status;
    }


    /**
     * Fetches message groups for the request's sequenceId and limit and rebuilds protocol messages
     * from them, shifting every timestamp by timeChange.
     */
    public NewMessagesList getMessages(GetMessagesRequest messagesRequest) {
        RCLog.d(TAG, "getMessages: " + messagesRequest);
        String url = String.format(Locale.US, GET_MESSAGES_URL_FORMAT,
                messagesRequest.serviceAddress, messagesRequest.sessionId, messagesRequest.sequenceId, messagesRequest.limit);
        HttpGet getRequest = new HttpGet(url);
        getRequest.addHeader(AUTHORIZATION_HEADER, messagesRequest.authorization);
        HttpResponse response = null;
        ExecutionException failure = null;

        try {
            response = execute(messagesRequest, getRequest);
        } catch (ExecutionException e) {
            failure = e;
        }

        NewMessagesList result = new NewMessagesList();
        if (failure == null) {
            result.status = convertHttpStatus(response.getStatusLine().getStatusCode());
        } else {
            result.status = convertException(failure);
        }
        // A non-success status returns with messages still null.
        if (result.status != OpStatus.SUCCESS) {

            RCLog.d(TAG, "getMessages result: " + result);
            return result;
        }

        String content;
        // An IOException while reading the body yields NO_RESPONSE, with messages still null.
        try {
            content = getContent(response);
        } catch (IOException e) {
            RCLog.d(TAG, "getMessages result: " + null);
            result.status = OpStatus.NO_RESPONSE;
            return result;
        }
        // A null body is treated as an empty array, giving a successful result with no groups.
        if (content == null) {
            content = "[]";
        }
        result.messages = new ArrayList<>();
        try {
            JSONArray jsonMessageGroups = new JSONArray(content);
            for (int i = 0; i < jsonMessageGroups.length(); i++) {
                JSONObject jsonGroup = jsonMessageGroups.getJSONObject(i);
                WebMessageList messageList = new WebMessageList();
                messageList.strokes = new ArrayList<>();
                // Each group needs an integer seq and a messages array; inside, each message needs
                // seqID and type.
                messageList.sequenceId = jsonGroup.getInt(SEQUENCE_ID_PROPERTY);

                JSONArray jsonMessages = jsonGroup.getJSONArray(MESSAGES_PROPERTY);
                for (int j = 0; j < jsonMessages.length(); j++) {
                    WebMessage message = new WebMessage();
                    message.messages = new ArrayList<>();
                    JSONObject jsonMessage = jsonMessages.getJSONObject(j);
                    message.sequenceId = jsonMessage.getInt(STROKE_SEQ_ID);
                    int messageType = jsonMessage.getInt(MSG_TYPE);
                    switch (messageType) {
                        // Incoming viewports have both tether and follow set to true.
                        case MESSAGE_TYPE_VIEWPORT: {
                            Viewport viewport = new Viewport();
                            viewport.setTimestamp(jsonMessage.getLong(TIME_ATTR)+ messagesRequest.timeChange);
                            JSONObject jsonBox = jsonMessage.getJSONObject(BOX_PROPERTY);
                            viewport.setLeft(jsonBox.getInt(BOUND_LEFT)  );
                            viewport.setTop(jsonBox.getInt(BOUND_TOP)  );
                            viewport.setRight(jsonBox.getInt(BOUND_RIGHT)  );
                            viewport.setBottom(jsonBox.getInt(BOUND_BOTTOM)  );
                            viewport.setTether(true);
                            viewport.setFollow(true);
                            message.messages.add(viewport);
                            break;
                        }
                        case MESSAGE_TYPE_SNAPSHOT:
                            // The snapshot is built from the shifted time alone.
                            TimedSnapshot snapshotMessage = new TimedSnapshot(jsonMessage.getLong(TIME_ATTR)+messagesRequest.timeChange);
                            message.messages.add(snapshotMessage);
                            break;
                        // A clear-page message becomes a four-message stroke: a StrokeBegin at (0,
                        // 0) with object kind 0, a CircleShape of radius 0xFFFF, a LinePath with
                        // dx and dy of 2047, then a StrokeEnd. Only the begin message carries the
                        // shifted time.
                        case MESSAGE_TYPE_CLEAR_PAGE:
                            StrokeBegin strokeBegin = new StrokeBegin();
                            strokeBegin.setT(jsonMessage.getLong(TIME_ATTR)+messagesRequest.timeChange);
                            strokeBegin.setObjectKind(0);
                            strokeBegin.setX(0);
                            strokeBegin.setY(0);
                            StrokeEnd strokeEnd = new StrokeEnd();
                            CircleShape circShape = new CircleShape();
                            circShape.setRadius(0xFFFF);
                            LinePath linePath = new LinePath();
                            linePath.setDx(2047);
                            linePath.setDy(2047);
                            message.messages.addAll(Arrays.asList(strokeBegin,circShape,linePath,strokeEnd));
                            break;
                        case MESSAGE_TYPE_ERASE_STROKE:
                        case MESSAGE_TYPE_INK_STROKE:
                            strokeBegin = new StrokeBegin();
                            int objectKind;
                            // Ink strokes take their object kind and ARGB from ColourConverter
                            // reading the message JSON; erase strokes get object kind 0 and no
                            // colour.
                            if(messageType != MESSAGE_TYPE_ERASE_STROKE) {
                                objectKind = ColourConverter.toObjectKind(jsonMessage);
                                strokeBegin.setArgb(ColourConverter.toARGB(jsonMessage));
                                strokeBegin.setObjectKind(objectKind);
                            }else {
                                strokeBegin.setObjectKind(0);
                            }
                            strokeBegin.setT(jsonMessage.getLong(TIME_ATTR)+messagesRequest.timeChange);
                            strokeBegin.setX(jsonMessage.getInt(STROKE_START_X) );
                            strokeBegin.setY(jsonMessage.getInt(STROKE_START_Y) );

                            // nibSize defaults to 0 when absent and is applied only to ink
                            // strokes; erase strokes ignore it.
                            int nibSize = jsonMessage.optInt(STROKE_NIB_SIZE, 0);
                            if(messageType != MESSAGE_TYPE_ERASE_STROKE) {
                                strokeBegin.setNibSize(nibSize);
                            }
                            message.messages.add(strokeBegin);
                            // The paths array is required, and each path is appended in order
                            // between the StrokeBegin and the closing StrokeEnd.
                            JSONArray paths = jsonMessage.getJSONArray(STROKE_PATHS);
                            for (int k = 0; k < paths.length(); k++) {
                                JSONObject path = paths.getJSONObject(k);
                                String pathType = path.getString(PATH_TYPE);
                                if (TYPE_LINE_PATH.equals(pathType)) {
                                    int dx = path.getInt(PATH_ATTR_DX);
                                    int dy = path.getInt(PATH_ATTR_DY);
                                    // Lines and curves go through pathSplitter, which appends its
                                    // output to message.messages; circles are added directly as a
                                    // single CircleShape.
                                    pathSplitter.addLine(message.messages, dx, dy);
                                } else if (TYPE_CIRCLE_SHAPE.equals(pathType)) {
                                    int radius = path.getInt(CIRCLE_ATTR_RADIUS);

                                    CircleShape circleShape = new CircleShape();
                                    circleShape.setRadius(radius);
                                    message.messages.add(circleShape);
                                } else if (TYPE_CURVE_PATH.equals(pathType)) {
                                    int dx = path.getInt(PATH_ATTR_DX);
                                    int dy = path.getInt(PATH_ATTR_DY);
                                    int cpx1 = path.getInt(PATH_ATTR_CPX1);
                                    int cpy1 = path.getInt(PATH_ATTR_CPY1);
                                    int cpx2 = path.getInt(PATH_ATTR_CPX2);
                                    int cpy2 = path.getInt(PATH_ATTR_CPY2);
                                    pathSplitter.addCurve(message.messages, dx, dy, cpx1, cpy1, cpx2, cpy2);
                                } else {
                                    // This IllegalArgumentException is not a JSONException, so it
                                    // escapes the catch below and propagates to the caller.
                                    throw new IllegalArgumentException("Unsupported path type:" + pathType);
                                }
                            }
                            StrokeEnd strokeEnd1 = new StrokeEnd();
                            message.messages.add(strokeEnd1);
                            break;
                        default:
                            RCLog.w(TAG, "Unsupported message type: %s - Discarding", messageType);
                            // continue skips the contact-number loop and the add below, so an
                            // unknown type is left out of its group while the later messages are
                            // still read.
                            continue;
                    }
                    // Every ink-type message in the rebuilt list gets contact number 81 before the
                    // message joins its group.
                    for (Message msg: message.messages) {
                        if(InkMessage.isInkMessageType(msg.type())) {
                            ((InkMessage) msg).setContactNumber(81);
                        }
                    }
                    messageList.strokes.add(message);
                }
                result.messages.add(messageList);
            }
            // The success path returns with the status already set from the HTTP mapping.
            return result;
        } catch (JSONException e) {
            // The status becomes INTERNAL_ERROR, while groups already added stay in
            // result.messages.
            KappAssert.fail("Failed to parse response JSON", e);
            result.status = OpStatus.INTERNAL_ERROR;
            RCLog.d(TAG, "getMessages result: " + result);
            return result;
        }
    }

    /**
     * Reserves a session ID by posting an empty JSON object to the reserved-session URL without an
     * Authorization header; on success the result holds the returned id.
     */
    public ReservedSession createReservedSession(Request request) {
        String url = String.format(Locale.US, RESERVED_SESSION_URL_FORMAT, request.serviceAddress);
        HttpPost httpPost = new HttpPost(url);
        addJson(httpPost, "{ }");
        HttpResponse response = null;
        ExecutionException failure = null;

        try {
            response = execute(request, httpPost);
        } catch (ExecutionException e) {
            failure = e;
        }

        ReservedSession result = new ReservedSession();
        if (failure == null) {
            // Uses the create mapping, so a 404 reads as SERVICE_NOT_FOUND.
            result.status = convertHttpStatusForCreate(response.getStatusLine().getStatusCode());
        } else {
            result.status = convertException(failure);
        }
        // On failure the id stays null.
        if (result.status != OpStatus.SUCCESS) {

            RCLog.d(TAG, "getMessages result: " + result);
            return result;
        }

        String content;
        try {
            content = getContent(response);
        } catch (IOException e) {
            RCLog.d(TAG, "getMessages result: " + null);
            result.status = OpStatus.NO_RESPONSE;
            return result;
        }
        // The id key is required; if it is missing, the status is set to INTERNAL_ERROR.
        try {
            JSONObject payload = new JSONObject(content);
            result.id = payload.getString(RESERVED_SESSION_ID_PROPERTY);
        } catch (JSONException e) {
            KappAssert.fail("Failed to parse response JSON", e);
            result.status = OpStatus.INTERNAL_ERROR;
        }
        RCLog.d(TAG, "getMessages result: " + result);
        return result;
    }

    /**
     * Parses the content of the given response and returns a new SharedSession representing the shared session information.
     * If authorization is null then the authorization value will be taken from an Authorization header in the given
     * response and the HTTP status code will be interpreted for the create session operation.</br>
     * If authorization is not null then it will be used instead of an Authorization header and the
     * HTTP status code will be interpreted for a get session request.
     */
    private SharedSession parseSharedSession(String serviceAddress, String authorization, HttpResponse response, ExecutionException failure) {
        // Works in three stages and stops at the first one that fails: execution failure, HTTP
        // status, then body parsing. Each stage leaves its outcome in result.status.
        SharedSession result = new SharedSession();

        if (failure != null) {
            result.status = convertException(failure);
            return result;
        }
        // For example, 404 gives SERVICE_NOT_FOUND when authorization is null and
        // SESSION_NOT_FOUND otherwise.
        int statusCode = response.getStatusLine().getStatusCode();
        if (authorization == null) {
            result.status = convertHttpStatusForCreate(statusCode);
        } else {
            result.status = convertHttpStatus(statusCode);
        }
        if (result.status != OpStatus.SUCCESS) {
            return result;
        }

        String responseContent;
        try {
            responseContent = getContent(response);
        } catch (IOException e) {
            result.status = OpStatus.NO_RESPONSE;
            return result;
        }

        try {
            JSONObject payload = new JSONObject(responseContent);
            // sessionId, sessionName, expiry, userCount and maxUserCount are required;
            // sessionRefId is optional and stays null when absent.
            result.sessionId = payload.getString(SESSION_ID_PROPERTY);
            result.sessionName = payload.getString(SESSION_NAME_PROPERTY);
            result.expiry = payload.getLong(EXPIRY_PROPERTY);
            result.userCount = payload.getInt(USER_COUNT_PROPERTY);
            result.maxUserCount = payload.getInt(MAX_USER_COUNT_PROPERTY);
            result.sessionRefId = payload.optString(RESERVED_SESSION_REF_ID_PROPERTY, null);
            result.serviceAddress = serviceAddress;
            if (authorization == null) {
                Header authHeader = response.getFirstHeader(AUTHORIZATION_HEADER);
                if (authHeader != null) {
                    result.authorization = authHeader.getValue();
                } else {
                    // A create response without the Authorization header still returns the parsed
                    // fields, but with status INTERNAL_ERROR.
                    KappAssert.fail("Unable to find Auth header");
                    result.status = OpStatus.INTERNAL_ERROR;
                }
            } else {
                result.authorization = authorization;
            }
            Header dateHeader = response.getFirstHeader(HTTP_RESPONSE_HEADER_DATE);
            if (dateHeader != null) {
                try {
                    result.serverTime = DateUtils.parseDate(dateHeader.getValue()).getTime();
                } catch (DateParseException e) {
                    KappAssert.fail("Unable to parse Date header", e);
                }
            } else {
                KappAssert.fail("Unable to find Date header");
            }
            // Both counts are checked to be positive; these checks do not change the status.
            KappAssert.assertTrue("Shared session user count should be non-zero, was " + result.userCount, result.userCount > 0);
            KappAssert.assertTrue("Shared session max user count should be non-zero, was " + result.maxUserCount, result.maxUserCount > 0);
            return result;

        } catch (JSONException e) {
            KappAssert.fail("Failed to parse response JSON", e);
            result.status = OpStatus.INTERNAL_ERROR;
            return result;
        }
    }

    /**
     * Converts an HTTP status code from a request to the equivalent OpStatus.
     */
    private OpStatus convertHttpStatus(int status) {
        // Specific codes are tested before the class tests, so 401, 403 and 404 never reach the
        // fall-through. For example, 503 / 100 is 5, giving INTERNAL_SERVER_ERROR; 204 gives
        // SUCCESS; 302 or 400 gives INTERNAL_ERROR after an assertion failure is reported.
        OpStatus result;
        if (status == 401) {
            result = OpStatus.INVALID_AUTH_TOKEN;
        } else if (status == 403) {
            result = OpStatus.USER_LIMIT_EXCEEDED;
        } else if (status == 404) {
            result = OpStatus.SESSION_NOT_FOUND;
        } else if (status / 100 == 5) {
            result = OpStatus.INTERNAL_SERVER_ERROR;
        } else if (status / 100 == 2) {
            result = OpStatus.SUCCESS;
        } else {
            KappAssert.fail("Status code: " + status);
            result = OpStatus.INTERNAL_ERROR;
        }
        return result;
    }

    /**
     * Converts the HTTP status from a join shared session request to the equivalent
     * OpStatus. This differs from convertHttpStatus() because a Status.UNAUTHORIZED
     * code should be interpreted as an incorrect password in join requests.
     */
    private OpStatus convertHttpStatusForJoin(int status) {
        // Built on the plain mapping, so only the 401 case differs.
        OpStatus result = convertHttpStatus(status);
        if (result == OpStatus.INVALID_AUTH_TOKEN) {
            result = OpStatus.INVALID_PASSWORD;
        }
        return result;
    }

    /**
     * Converts the HTTP status from a create shared session request to the equivalent
     * OpStatus. This differs from convertHttpStatus() because a SESSION_NOT_FOUND
     * code should be interpreted as a service not found.
     */
    private OpStatus convertHttpStatusForCreate(int status) {
        // Built on the plain mapping, so only the 404 case differs.
        OpStatus result = convertHttpStatus(status);
        if (result == OpStatus.SESSION_NOT_FOUND) {
            result = OpStatus.SERVICE_NOT_FOUND;
        }
        return result;
    }

    /**
     * Converts the reason for the given exception into the equivalent operation status.
     */
    private OpStatus convertException(ExecutionException e) {
        OpStatus result;
        // Maps each known failure reason one to one onto the OpStatus value of the same name.
        switch (e.reason()) {
            case NO_RESPONSE:
                result = OpStatus.NO_RESPONSE;
                break;
            case SERVICE_NOT_FOUND:
                result = OpStatus.SERVICE_NOT_FOUND;
                break;
            case INTERNAL_ERROR:
                result = OpStatus.INTERNAL_ERROR;
                break;
            default:
                KappAssert.fail("Unexpected reason: " + e.reason());
                result = null;
        }
        return result;
    }

    // Public classes.

    /**
     * Identifies the result of a web service operation.
     */
    public static enum OpStatus {
        /**
         * SUCCESS comes only from a 2xx status, and later parsing steps can still replace it with
         * NO_RESPONSE or INTERNAL_ERROR.
         */
        SUCCESS,
        SESSION_NOT_FOUND,
        INVALID_PASSWORD,
        INVALID_AUTH_TOKEN,
        USER_LIMIT_EXCEEDED,
        INTERNAL_ERROR,
        SERVICE_NOT_FOUND,
        NO_RESPONSE,
        INTERNAL_SERVER_ERROR;
    }

    /**
     * Parameters for a create shared session request.
     */
    public static class SessionCreationRequest extends Request {
        /**
         * Read by createSession: kappBoard must be set, while viewPort and canvas are sent only
         * when both are present.
         */
        public String sessionName;
        public String password;
        public String sessionRefId;
        public String writeMode;
        public KappBoard kappBoard;
        public Rect viewPort;
        public Rect canvas;

        @Override
        public String toString() {
            return String.format(Locale.US, "name=%s, password=%s, sessionRefId=%s, %s, aborted=%s, canvas=%s, viewPort=%s, writeMode=%s",
                    sessionName, RCLog.mask(password), sessionRefId, kappBoard, isAborted(), canvas, viewPort, writeMode);
        }
    }

    /**
     * Parameters for an update shared session request.
     */
    public static class SessionUpdateParameter extends SessionRequest {
        public String sessionName;
        public boolean sessionNameChanged;
        public boolean workspaceBoundsChanged;
        public Rect workspaceBounds;


        @Override
        public String toString() {
            // Changed fields are appended after the base sessionId and masked authorization text,
            // each only when its flag is set.
            StringBuilder builder = new StringBuilder(super.toString());
            if (sessionNameChanged) {
                builder.append(", sessionName=");
                builder.append(sessionName);
            }
            if (workspaceBoundsChanged) {
                builder.append(", workspaceBounds=");
                builder.append(workspaceBounds);
            }
            return builder.toString();
        }
    }

    /**
     * A request identifying a shared session for a web service operation.
     */
    public static class SessionRequest extends Request {
        /**
         * sessionId fills the URL, and authorization is sent as the Authorization header value.
         */
        public String sessionId;
        public String authorization;


        @Override
        public String toString() {
            return String.format(Locale.US, "sessionId=%s, authorization=%s, aborted=%s", sessionId, RCLog.mask(authorization), isAborted());
        }
    }

    /**
     * Represents a shared session returned from the web service.
     */
    public static class SharedSession {
        // Values returned by service start
        public OpStatus status;
        /**
         * Filled by parseSharedSession; when a call fails before parsing, only status is set.
         */
        public String sessionId;
        public String sessionName;
        public long expiry;
        public int userCount;
        public int maxUserCount;
        public String authorization;
        /**
         * Server clock in epoch milliseconds taken from the Date header, or 0 when the header is
         * missing.
         */
        public long serverTime;
        public String serviceAddress;
        public String sessionRefId;
        public Rect workspaceBounds;

        @Override
        public String toString() {
            String result;
            // Non-success results print only their status; a successful result masks the token.
            if (status == OpStatus.SUCCESS) {
                result = String.format(Locale.US, "sessionId=%s, sessionName=%s, expiry=%s, userCount=%s, maxUserCount=%s, sessionRefId=%s, authorization=%s, workspaceBounds=%s",
                        sessionId, sessionName, expiry, userCount, maxUserCount, sessionRefId, RCLog.mask(authorization), workspaceBounds);
            } else {
                result = "status=" + status;
            }
            return result;
        }
    }

    /**
     * Parameters for a get messages web service operation.
     */
    public static class GetMessagesRequest extends SessionRequest {
        /**
         * sequenceId and limit go into the query string, and timeChange is added to every incoming
         * timestamp.
         */
        int sequenceId;
        int limit;
        long timeChange;


        @Override
        public String toString() {
            return String.format(Locale.US, "%s, nextMessageGroupId=%s, limit=%s, timeChange=%s", super.toString(), sequenceId, limit, timeChange);
        }
    }


    /**
     * Represents a kapp board's size, model and firmware version.
     */
    public static class KappBoard {
        /**
         * In a join response, boardId may be the empty fallback and firmwareVersion is -1 when
         * absent.
         */
        String boardId;
        int width;
        int height;
        boolean analog;

        /**
         * Sent as strings on creation and read as numbers on join.
         */
        long systemPartNumber;
        int firmwareVersion;

        @Override
        public String toString() {
            return String.format(Locale.US, "width=%s, height=%s, boardId(friendly name)=%s, analog=%s, systemPartNumber=%s, firmwareVersion=%s",
                    width, height, boardId, analog, systemPartNumber, firmwareVersion);
        }
    }

    /**
     * Represents an opaque ID for a reserved shared session returned from the web service.
     */
    public static class ReservedSession {
        OpStatus status;
        String id;


        @Override
        public String toString() {
            String result;
            if (status == OpStatus.SUCCESS) {
                result = "id=" + id;
            } else {
                result = "status=" + status;
            }
            return result;
        }
    }

    /**
     * List of message groups returned from the new messages list web service operation.
     */
    public static class NewMessagesList {
        /**
         * messages stays null when the call fails before parsing; otherwise it holds one entry per
         * group, in response order.
         */
        OpStatus status;
        List<WebMessageList> messages;

    }

    /**
     * List of mesages in a group returned from the new messages list web service operation.
     */
    public static class WebMessageList {
        /**
         * The messages of one group, together with the group's sequence ID read from the seq key.
         */
        List<WebMessage> strokes;
        int sequenceId;

    }

    /**
     * Represents a message returned from the new messages list web service operation.
     */
    public static class WebMessage {
        /**
         * The protocol messages making up one web message; toString reads the first one, so the
         * list must not be empty.
         */
        int sequenceId;
        List<Message> messages;


        @Override
        public String toString() {
            return String.format(Locale.US, "seq=%d, size=%s, message=%s",
                    sequenceId, messages.size(), messages.get(0));
        }
    }

    /**
     * Parameters for an add messages web service operation.
     */
    public static class AddMessagesRequest extends SessionRequest {
        /**
         * Added to every outgoing timestamp.
         */
        long timeChange;


        /**
         * Each entry becomes one JSON object, or none if its first message type is unsupported.
         */
        List<WebMessage> messages;

        @Override
        public String toString() {
            String result;
            if (messages != null) {
                result = String.format(Locale.US, "%s, messages=%s", super.toString(), messages.size());
            } else {
                result = super.toString();
            }
            return result;
        }
    }

    /**
     * Parameters for joinSession: sessionId goes into the URL, userName and password form the
     * body, and no Authorization header is sent.
     */
    public static class JoinSessionRequestParameter extends Request {
        String userName;
        String sessionId;
        String password;

        @Override
        public String toString() {
            return String.format(Locale.US, "sessionId=%s, password=%s, userName=%s", sessionId, RCLog.mask(password), userName);
        }
    }

    /**
     * Represents a user session returned from the web service.
     */
    public static class UserSession {
        /**
         * Filled by joinSession. On a failed call only status is set; serviceAddress comes from
         * the request, and the other identifiers come from the response body.
         */
        OpStatus status;
        String serviceAddress;
        String authToken;
        KappBoard kappBoard;
        String sessionId;
        String sessionName;
        /**
         * serverTime comes from the Date header in epoch milliseconds. workspaceBounds comes from
         * the canvas or the board size, and initialViewport is set only when the response has a
         * viewport.
         */
        public long serverTime;
        public Rect workspaceBounds;
        public Rect initialViewport;


        @Override
        public String toString() {
            String result;
            if (status == OpStatus.SUCCESS) {
                result = String.format(Locale.US, "sessionId=%s, sessionName=%s, authToken=%s, %s",
                        sessionId, sessionName, RCLog.mask(authToken), kappBoard);
            } else {
                result = "status=" + status;
            }
            return result;
        }
    }
}
