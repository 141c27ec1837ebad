/*
 * Reads and writes a board's usage with a GET and a POST to the same URL built from serviceAddress
 * and boardId. getBoardUsage collapses every failure into usageKnown=false: a transport error, a
 * non-2xx status, a missing body or unparsable JSON. setBoardUsage reports only success or
 * failure. Both block on the network, and the JSON carries a boolean "isConnected" and an optional
 * "sessionId".
 */
package com.norletor.kapp.webinterface;

import android.os.Handler;

import com.norletor.kapp.rclogger.RCLog;
import com.norletor.kapp.util.BackgroundHandler;
import com.norletor.kapp.util.KappAssert;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardUsageWebService extends AbstractKappWebService {
    private final static String TAG = BoardUsageWebService.class.getSimpleName();

    /**
     * For example, serviceAddress "S" and boardId "42" give "S/board/42"; neither value is
     * escaped.
     */
    private static final String BOARD_USAGE_URL_FORMAT = "%s/board/%s";

    private static final String IN_USE_PROPERTY = "isConnected";
    private static final String SESSION_ID_PROPERTY = "sessionId";

    /**
     * inUse and sessionId carry meaning only when usageKnown is true.
     */
    public static class BoardUsage {
        public boolean usageKnown;
        public boolean inUse;
        public String sessionId;

        public String toString()
        {
            if (usageKnown)
                return String.format(Locale.US, "inUse=%s, sessionId=%s",
                        inUse, sessionId);

            return "usageKnown=false";
        }
    }

    public static class GetUsageRequest extends Request {
        public String boardId;

        public String toString()
        {
            return String.format(Locale.US, "boardId=%s", boardId);
        }
    }

    public static class SetUsageRequest extends Request {
        public String boardId;
        public boolean inUse;
        public String sessionId;

        public String toString()
        {
            return String.format(Locale.US, "boardId=%s, inUse=%s, sessionId=%s",
                boardId, inUse, sessionId);
        }
    }

    /**
     * Uses the shared background handler for aborts and no injected client, so each call creates
     * its own DefaultHttpClient.
     */
    public BoardUsageWebService()
    {
        this(BackgroundHandler.sharedInstance(), null);
    }

    //unit testing only
    public static BoardUsageWebService createForTestOnly(
            Handler handler, HttpClient httpClient)
    {
        return new BoardUsageWebService(handler, httpClient);
    }

    private BoardUsageWebService(Handler handler,
                                 HttpClient httpClient)
    {
        super(handler, httpClient);
    }

    /**
     * BLOCKS, call on a background thread
     */
    public BoardUsage getBoardUsage(GetUsageRequest request)
    {
        RCLog.d(TAG, "getBoardUsage: " + request);

        String getUrl = String.format(Locale.US, BOARD_USAGE_URL_FORMAT, request.serviceAddress, request.boardId);
        HttpGet httpGet = new HttpGet(getUrl);

        HttpResponse httpResponse = null;
        ExecutionException exception = null;
        try {
            // The request is the caller's handle, so another thread may abort it while this call
            // blocks.
            httpResponse = execute(request, httpGet);
        } catch (ExecutionException e) {
            exception = e;
        }

        BoardUsage result = new BoardUsage();

        if (exception == null) {
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Integer division keeps the hundreds digit: 200 and 204 give 2 (known), while 404
            // gives 4 and 503 gives 5 (unknown).
            result.usageKnown = (statusCode / 100) == 2;
        } else
            result.usageKnown = false;

        if (!result.usageKnown) {
            RCLog.d(TAG, "getBoardUsage result: " + result);
            return result;
        }

        String content;
        try {
            content = getContent(httpResponse);
        } catch (IOException e) {
            RCLog.d(TAG, "joinSession result: null");
            result.usageKnown = false;
            return result;
        }

        // A 2xx response without a body, such as a 204 with no entity, ends here as unknown.
        if (content == null) {
            result.usageKnown = false;
            return result;
        }

        try {
            JSONObject json = new JSONObject(content);

            // isConnected is required: if it is absent or not boolean, getBoolean throws and the
            // usage becomes unknown. sessionId is optional and stays null when missing.
            result.inUse = json.getBoolean(IN_USE_PROPERTY);
            result.sessionId = json.optString(SESSION_ID_PROPERTY, null);
        } catch (JSONException e) {
            KappAssert.fail("Failed to parse response JSON", e);
            result.usageKnown = false;
        }

        return result;
    }

    /**
     * Returns true if request succeeded
     */
    public boolean setBoardUsage(SetUsageRequest request)
    {
        RCLog.d(TAG, "setBoardUsage: " + request);

        JSONObject json = new JSONObject();
        try {
            // Produces e.g. {"isConnected":true,"sessionId":"abc"}; the session id is left out
            // when null.
            json.put(IN_USE_PROPERTY, request.inUse);
            if (request.sessionId != null)
                json.put(SESSION_ID_PROPERTY, request.sessionId);
        } catch (JSONException e) {
            // The keys are non-null constants and the values are a boolean or a string, so put is
            // not expected to throw here.
            throw new RuntimeException("Typo!!!", e);
        }
        String jsonStr = json.toString();

        String postUrl = String.format(Locale.US, BOARD_USAGE_URL_FORMAT,
                request.serviceAddress,
                request.boardId);

        HttpPost httpPost = new HttpPost(postUrl);

        addJson(httpPost, jsonStr);

        HttpResponse httpResponse;
        try {
            httpResponse = execute(request, httpPost);
        } catch (ExecutionException e) {
            // A transport failure reports false, just like a non-2xx status; the reason is not
            // passed on.
            return false;
        }

        int statusCode = httpResponse.getStatusLine().getStatusCode();

        // Only 2xx counts as success, e.g. 201 / 100 = 2 gives true, while 409 / 100 = 4 gives
        // false.
        return (statusCode / 100) == 2;
    }
}
