package com.norletor.kapp.webinterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.norletor.kapp.android.AppInfo;
import com.norletor.kapp.rclogger.RCLog;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHttpResponse;

/**
 * A debugging tool that can simulate HTTP errors given URL to act upon.
 * Anyone can send an Intent to make this work.
 *
 * Usage:
 * Send an intent with the following fields
 * - "method" (optional) Http method like GET, POST, etc.
 * - "url" (optional) keyword "url" or "startsWith" must present in the intent. Indicates a exact URL match.
 *          You can't specify both.
 * - "startsWith" (optional) keyword "url" or "startsWith" must present in the intent. Indicates a prefix match.
 * - "error" (optional) The result of this simulation is determined in the following order:
 *      - If "error" isn't there, clear the rule
 *      - If "error" is an integer code, return a basic response with that status code
 *      - If "error" is one of AbstractKappWebService.ExecutionException.Reason enum values, throw an ExecutionException with that reason
 *      - In any other case, just ignore the error
 * - "time" (optional) Milliseconds to block this request.
 * - "repeat" (optional) Number of extra repeats for this rule. Defaults to 0 and decreases during run.
 */
public class KappHttpErrorSimulator {

    private static final String TAG = "KappHttpErrorSimulator";

    private Map<SimulationFilter, SimulationInfo> urlErrorMap = new ConcurrentHashMap<SimulationFilter, SimulationInfo>();

    private static class InstanceHolder {
        private static final KappHttpErrorSimulator instance = new KappHttpErrorSimulator();
    }

    public static KappHttpErrorSimulator getInstance() {
        return InstanceHolder.instance;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String method = intent.getStringExtra("method");
            String exactMatch = intent.getStringExtra("url");
            String startsWith = intent.getStringExtra("startsWith");

            if (TextUtils.isEmpty(exactMatch) == TextUtils.isEmpty(startsWith)) {
                RCLog.e(TAG, "Only use url or startsWith");
                return;
            }

            String url = exactMatch != null ? exactMatch : startsWith;
            boolean startsWithBool = (startsWith != null);

            SimulationFilter filter = new SimulationFilter(method, url, startsWithBool);
            String errorString = intent.getStringExtra("error");
            long time = intent.getLongExtra("time", 0);
            int repeat = intent.getIntExtra("repeat", 0);

            if (TextUtils.isEmpty(errorString)) {
                urlErrorMap.remove(filter);
                RCLog.d(TAG, "Removed %s", filter);
            } else {
                Object result = null;
                try {
                    result = new SimulationInfo(Integer.parseInt(errorString), time, repeat);
                } catch (Exception e) {
                    // ignored
                }
                try {
                    result = new SimulationInfo(AbstractKappWebService.ExecutionException.Reason.valueOf(errorString), time, repeat);
                } catch (Exception e) {
                    // ignored
                }

                if (result != null) {
                    urlErrorMap.put(filter, (SimulationInfo)result);
                    RCLog.d(TAG, "Added  %s: %s", errorString, url);
                } else {
                    RCLog.e(TAG, "Not valid: " + intent);
                }

            }
        }
    };

    public static void initialize() {
        AppInfo.getInstance().getContext().registerReceiver(getInstance().receiver, new IntentFilter("KAPP_HTTP_ERROR_SIMULATOR"));
        RCLog.d(TAG, "Registered receiver");
    }

    public synchronized HttpResponse simulateError(HttpUriRequest request) throws AbstractKappWebService.ExecutionException {
        for (Map.Entry<SimulationFilter, SimulationInfo> entry : urlErrorMap.entrySet()) {
            SimulationFilter filter = entry.getKey();
            SimulationInfo info = entry.getValue();

            boolean urlMatches = filter.startsWith ? request.getURI().toString().startsWith(filter.url) :
                    request.getURI().toString().equals(filter.url);

            boolean methodMatches = TextUtils.isEmpty(filter.method) || filter.method.equals(request.getMethod());

            if (urlMatches && methodMatches) {
                try {
                    RCLog.d(TAG, "Simulating %s: %s", info, request.getURI().toString());
                    try {
                        Thread.sleep(info.time);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (info.result instanceof Integer) {
                        return new BasicHttpResponse(request.getProtocolVersion(), (Integer) info.result, "");
                    } else {
                        throw new AbstractKappWebService.ExecutionException((AbstractKappWebService.ExecutionException.Reason) info.result, null);
                    }
                } finally {
                    if (info.repeat <= 0) {
                        urlErrorMap.remove(filter);
                        RCLog.d(TAG, "Removed %s", filter);
                    } else {
                        info.repeat--;
                    }
                }
            }
        }

        return null;
    }

    private static class SimulationFilter {
        String  method;
        String  url;
        boolean startsWith;

        public SimulationFilter(String method, String url, boolean startsWith) {
            this.method = method;
            this.url = url;
            this.startsWith = startsWith;
        }

        @Override
        public int hashCode() {
            return getHashCode(method) + getHashCode(url) + (startsWith ? 1 : 0);
        }

        private int getHashCode(Object o) {
            return o == null ? 0 : o.hashCode();
        }

        @Override
        public boolean equals(Object o) {

            if (o == null)
                return false;

            if (!(o instanceof SimulationFilter))
                return false;

            SimulationFilter other = (SimulationFilter)o;

            return equals(this.method, other.method) &&
                    equals(this.url, other.url) &&
                    equals(this.startsWith, other.startsWith);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%s %s%s", method, url, startsWith ? "*" : "");
        }

        private static boolean equals(Object a, Object b) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return Objects.equals(a, b);
            } else {
                return (a == b) || (a != null && a.equals(b));
            }
        }
    }

    private static class SimulationInfo {
        public SimulationInfo(Object result, long time, int repeat) {
            this.result = result;
            this.time = time;
            this.repeat = repeat;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%s, %sms, %s times", result, time, repeat);
        }

        Object  result;
        long    time;
        int     repeat;
    }
}
