/*
 * Sends HTTP requests for the web services built on it and turns transport failures into one
 * checked exception type. A subclass builds an HttpUriRequest and may attach a UTF-8 JSON body
 * with addJson. It then passes the request to execute together with a caller-owned Request, and
 * reads the body with getContent. The Request links the caller to the in-flight HTTP request, so
 * abort() can cancel it from another thread, even before execute has attached it. The
 * constructor's handler is handed to each Request, so an abort started on the main thread runs on
 * that handler instead.
 */
package com.norletor.kapp.webinterface;

import android.os.Handler;
import android.os.Looper;

import com.norletor.kapp.rclogger.RCLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Base class for Kapp Sharing web services
 */

public abstract class AbstractKappWebService {
    /**
     * Taken from the runtime class, so log lines carry the concrete subclass's name.
     */
    private final String TAG = this.getClass().getSimpleName();

    private static final String HEADER_KAPP_PROTOCOL_VERSION = "Accept-Version";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String PROTOCOL_VERSION = "1.1";
    private static final String JSON_CHARSET = "UTF-8";

    public static final String HEADER_ACCEPT = "Accept";
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_JSON_UTF8 = CONTENT_TYPE_JSON + "; charset=utf-8";

    /**
     * Passed to every Request in execute and used only to move aborts off the main thread.
     */
    private Handler backgroundHandler;

    //Unit testing only
    private HttpClient clientForTesting;

    /**
     * When httpClient is null, execute creates a fresh DefaultHttpClient on every call; a non-null
     * client is reused for all calls.
     */
    public AbstractKappWebService(Handler handler,
                                  HttpClient httpClient)
    {
        backgroundHandler = handler;
        clientForTesting = httpClient;
    }

    /**
     * Caller-side handle for one call, which may be aborted before, during or after execute. The
     * aborted flag and the inner request are guarded by this object's monitor, so abort and attach
     * cannot interleave.
     */
    public static class Request
    {
        private HttpUriRequest innerRequest;
        private boolean aborted;
        private Handler backgroundHandler;
        public String serviceAddress;

        /**
         * Calls after the first return at once. If no HTTP request is attached yet, only the flag
         * is set, and setInnerRequest performs the abort later.
         */
        public synchronized void abort()
        {
            if (aborted)
                return;

            aborted = true;

            abortInnerRequest();
        }

        public boolean isAborted()
        {
            return aborted;
        }

        /**
         * Called by execute before sending. The flag is checked after the request is stored, so an
         * abort() that ran before attach still cancels the HTTP request.
         */
        private synchronized void setInnerRequest(HttpUriRequest innerRequest,
                                                  Handler backgroundHandler)
        {
            this.innerRequest = innerRequest;
            this.backgroundHandler = backgroundHandler;
            if (aborted)
                abortInnerRequest();
        }

        /**
         * On the main looper the abort is posted to the background handler, so the network abort
         * does not run on the UI thread; on any other thread it runs directly.
         */
        private void abortInnerRequest()
        {
            if (innerRequest == null)
                return;

            if (Looper.myLooper() == Looper.getMainLooper())
                backgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        innerRequest.abort();
                    }
                });
            else
                innerRequest.abort();
        }
    }

    /**
     * Carries a coarse Reason so callers can tell an unreachable host from a missing response or
     * any other I/O failure. The message reads "REASON: cause", e.g. "NO_RESPONSE: null" when no
     * cause is given.
     */
    public static class ExecutionException extends Exception
    {
        public enum Reason {
            NO_RESPONSE,
            SERVICE_NOT_FOUND,
            INTERNAL_ERROR
        }

        private Reason reason;

        public ExecutionException(Reason reason, Throwable cause)
        {
            super(String.format(Locale.US, "%s: %s", reason, cause != null ? cause.toString() : null),
                    cause);
            this.reason = reason;
        }

        public Reason reason()
        {
            return reason;
        }
    }

    /**
     * Executes HTTP request
     */
    protected HttpResponse execute(Request request,
                                   HttpUriRequest httpRequest)
            throws ExecutionException
    {
        HttpClient httpClient = clientForTesting != null ?
                clientForTesting : new DefaultHttpClient();

        // Must happen before sending, so an abort from another thread can reach httpRequest while
        // httpClient.execute blocks.
        request.setInnerRequest(httpRequest, backgroundHandler);
        //common headers for all requests
        httpRequest.setHeader(HEADER_KAPP_PROTOCOL_VERSION, PROTOCOL_VERSION);

        RCLog.d(TAG, "Sending %s %s", httpRequest.getMethod(), httpRequest.getURI());

        HttpResponse httpResponse;
        // The catch clauses go from specific to general: each earlier type is an IOException, and
        // the language requires it to precede the final clause. The final clause maps whatever
        // remains to INTERNAL_ERROR. Unresolvable or refused hosts become SERVICE_NOT_FOUND. A
        // dropped connection or an InterruptedIOException, which includes socket timeouts, becomes
        // NO_RESPONSE.
        try {
            // A non-null simulated response replaces the network call entirely and is returned
            // without the status log below.
            HttpResponse simulatedErrorResult =
                    KappHttpErrorSimulator.getInstance().simulateError(httpRequest);

            if (simulatedErrorResult != null) {
                return simulatedErrorResult;
            }

            // Blocks until the response arrives or an exception ends the call.
            httpResponse = httpClient.execute(httpRequest);
        } catch (UnknownHostException e) {
            RCLog.d(TAG, "UnknownHostException: " + e.getMessage());
            throw new ExecutionException(
                    ExecutionException.Reason.SERVICE_NOT_FOUND, e);
        } catch (NoHttpResponseException e) {
            RCLog.d(TAG, "NoHttpResponseException: " + e.getMessage());
            throw new ExecutionException(
                    ExecutionException.Reason.NO_RESPONSE, e);
        } catch (InterruptedIOException e) {
            RCLog.d(TAG, "InterruptedIOException: " + e.getMessage());
            throw new ExecutionException(
                    ExecutionException.Reason.NO_RESPONSE, e);
        } catch (HttpHostConnectException e) {
            RCLog.d(TAG, "HttpHostConnectException: " + e.getMessage());
            throw new ExecutionException(
                    ExecutionException.Reason.SERVICE_NOT_FOUND, e);
        } catch (IOException e) {
            RCLog.d(TAG, "IOException: " + e.getMessage());
            throw new ExecutionException(
                    ExecutionException.Reason.INTERNAL_ERROR, e);
        }

        // Any status code, including 4xx and 5xx, is returned as a normal response; judging
        // success is left to the caller.
        RCLog.d(TAG, "Received %d: %s %s",
                httpResponse.getStatusLine().getStatusCode(),
                httpRequest.getMethod(), httpRequest.getURI());

        return httpResponse;
    }

    /**
     * Adds JSON Entity to the request
     */
    protected void addJson(HttpEntityEnclosingRequest request,
                           String json)
    {
        try {
            RCLog.v(TAG, "Request: " + json);
            // The body is encoded as UTF-8 to match the charset declared in the Content-Type
            // header added next.
            request.setEntity(new StringEntity(json, JSON_CHARSET));
            request.addHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON_UTF8);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this branch only satisfies the checked
            // exception.
            throw new RuntimeException("Typo!!!", e);
        }
    }

    /**
     * Returns HTTP response content as string
     */
    protected String getContent(HttpResponse response)
            throws IOException
    {
        // Each of the three null checks returns null, so a null result means "no body", while an
        // IOException means the read itself failed.
        if (response == null) {
            RCLog.v(TAG, "Response: no HttpResponse");
            return null;
        }

        String result;
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            RCLog.v(TAG, "Response: no HttpEntity");
            return null;
        }

        InputStream content = entity.getContent();
        if (content == null) {
            RCLog.v(TAG, "Response: InputStream");
            return null;
        }
        try {
            // Reads the whole stream into memory and decodes it as UTF-8, whatever charset the
            // response declares.
            result = IOUtils.toString(content, "UTF-8");
        } catch (IOException e) {
            //timed out or aborted
            RCLog.d(TAG, "Aborted or timed out with IOException: " + e.getMessage());
            // Rethrown after logging, so the caller can tell a failed read from an absent body.
            throw e;
        }

        RCLog.v(TAG, "Response: " + result);

        return result;
    }
}
