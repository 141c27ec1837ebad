package com.norletor.kapp.webinterface;

import android.net.Uri;
import android.text.TextUtils;

import com.fendevio.protocol.PairingUrl;
import com.norletor.kapp.rclogger.RCLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class KappUrlParser {
    private static final String TAG = KappUrlParser.class.getSimpleName();

    /** Metadata held for a parsed Session URL. */
    public class SessionUrlInfo {
        public String serviceAddress;
        public String sessionId;
    }

    /** Valid subdomains for Session URLs. */
    public static final List<String> VALID_SUBDOMAINS = Arrays.asList("dev", "dev-p1", "uat", "uat-p1", "preprod", "preprod-p1", "prod-p1");

    /** Format for subdomain session save service addresses. */
    private static final String SUBDOMAIN_SERVICE_ADDRESS_FORMAT = "https://%s-ws.hub.example";

    /** Format for Session URLs made up of just a host and a session ID. */
    private static final String SHARING_URL_FORMAT = "https://links.example/%s";

    /** Format for Session URLs made up of a full service address and a session ID. */
    private static final String LONG_SHARING_URL_FORMAT = "%s/new/%s";

    /** Format for Session URLs on subdomain web services. */
    private static final String SUBDOMAIN_SHARING_URL_FORMAT = "https://%s.links.example/%s";

    /** Production service address. */
    private static final String PRODUCTION_ADDRESS = "https://ws.hub.example";

    /** Host names for Session URLs on production servers. */
    private final String KAPP_IO_HOST = "links.example";
    private final String KAPP_BOARD_HOST = "hub.example";

    /** Host name for the production save server. */
    private final String WS_KAPP_BOARD_HOST = "ws.hub.example";

    /** Whether to accept full plain URLs. */
    private boolean allowPlainUrls = false;


    /** Create a URL Parser. Full plain URLs are disallowed if allowLocal is not true. */
    public KappUrlParser(boolean allowLocal) {
        allowPlainUrls = allowLocal;
    }


    /** Return the service address for a valid subdomain, pairing URL, or full plain URL. Return production otherwise. */
    public String parseSubdomain(String subdomain) {
        RCLog.d(TAG, "parseSubdomain: %s, %s", subdomain, allowPlainUrls);

        String address = null;
        if (VALID_SUBDOMAINS.contains(subdomain)) {
            // Subdomain.
            address = String.format(Locale.US, SUBDOMAIN_SERVICE_ADDRESS_FORMAT, subdomain);

        } else if (!TextUtils.isEmpty(subdomain)) {
            // Full plain URL and local IP address.
            // Try parsing as a URL.
            if (allowPlainUrls) {
                try {
                    address = new URL(subdomain).toString();
                } catch (MalformedURLException e) {
                    // IGNORED
                }
            }

            // Check if it's a IP address.
            if (address == null) {
                // Try parsing as a pairing URL.
                PairingUrl pairingUrl = null;
                try {
                    pairingUrl = new PairingUrl(subdomain);
                } catch (Exception e) {
                    // IGNORED
                }

                if (pairingUrl != null) {
                    address = String.format("http://%s:%d", pairingUrl.getInetAddressString(), pairingUrl.port);
                }
            }
        }

        if (address == null) {
            // Other input.
            address = PRODUCTION_ADDRESS;

        }

        RCLog.d(TAG, "parseSubdomain result: " + address);
        return address;
    }

    /** Parse a Session URL into a save service and session ID.
     *  Valid Session URLs can be in the following forms:
     *      https://[sharing host]/[session ID]
     *      https://[VALID_SUBDOMAINS].[sharing host]/[session ID]
     *      https://[VALID_SUBDOMAINS].[board host]/[session ID]
     *      http://[LOCAL_IPV4]:[PORT]/new/[session ID]
     *      http://[LOCAL_HOSTNAME]:[PORT]/new/[session ID]
     *      https://[OTHER_FQDN]/...
     */
    public SessionUrlInfo parseSessionUrl(String url) {
        RCLog.d(TAG, "parseSessionUrl: %s", url);
        String serviceAddress = null;
        String sessionId = null;

        // Parse the sessionurl.
        Uri sessionUri = Uri.parse(url);
        sessionId = sessionUri.getLastPathSegment();

        if (sessionUri.getHost().equals(KAPP_IO_HOST) || sessionUri.getHost().equals(KAPP_BOARD_HOST)) {
            // Default subdomain.
            serviceAddress = PRODUCTION_ADDRESS;

        } else if ((sessionUri.getHost().endsWith("." + KAPP_IO_HOST))) {
            // Subdomain.
            serviceAddress = parseSubdomain(sessionUri.getHost().substring(0, sessionUri.getHost().length() - KAPP_IO_HOST.length() -1));
        } else if ((sessionUri.getHost().endsWith("." + KAPP_BOARD_HOST))) {
            // Board host subdomain.
            serviceAddress = parseSubdomain(sessionUri.getHost().substring(0, sessionUri.getHost().length() - KAPP_BOARD_HOST.length() -1));
        } else {
            // Other domain.
            serviceAddress = new Uri.Builder()
                    .scheme(sessionUri.getScheme())
                    .encodedAuthority(sessionUri.getEncodedAuthority())
                    .build().toString();
        }

        RCLog.d(TAG, "parseSessionUrl result: %s, %s", serviceAddress, sessionId);
        SessionUrlInfo sessionUrlInfo = new SessionUrlInfo();
        sessionUrlInfo.serviceAddress = serviceAddress;
        sessionUrlInfo.sessionId = sessionId;
        return sessionUrlInfo;
    }


    /** Get Session URL for a subdomain, full plain URL and local IP address, or production otherwise. */
    public String buildSessionUrl(String subdomain, String sessionId) {
        RCLog.d(TAG, "buildSessionUrl: %s, %s", subdomain, sessionId);
        String sessionUrl = null;
        String serviceAddress = null;

        if (VALID_SUBDOMAINS.contains(subdomain)) {
            // Subdomain.
            sessionUrl = String.format(Locale.US, SUBDOMAIN_SHARING_URL_FORMAT, subdomain, sessionId);

        } else if (!TextUtils.isEmpty(subdomain)) {
            // Full plain URL and local IP address.
            // Try parsing as a URL.
            if (allowPlainUrls) {
                try {
                    serviceAddress = new URL(subdomain).toString();
                    sessionUrl = String.format(Locale.US, LONG_SHARING_URL_FORMAT, serviceAddress, sessionId);
                } catch (MalformedURLException e) {
                    // IGNORED
                }
            }

            // Check if it's a IP address.
            if (sessionUrl == null) {
                // Try parsing as a pairing URL.
                PairingUrl pairingUrl = null;
                try {
                    pairingUrl = new PairingUrl(subdomain);
                } catch (Exception e) {
                    // IGNORED
                }

                if (pairingUrl != null) {
                    serviceAddress = String.format("http://%s:%d", pairingUrl.getInetAddressString(), pairingUrl.port);
                    sessionUrl = String.format(Locale.US, LONG_SHARING_URL_FORMAT, serviceAddress, sessionId);
                }
            }
        }

        if (sessionUrl == null) {
            // Other input.
            serviceAddress = String.format(Locale.US, SHARING_URL_FORMAT, sessionId);
            sessionUrl = serviceAddress;
        }

        RCLog.d(TAG, "buildSessionUrl result: " + sessionUrl);
        return sessionUrl;
    }

    /** Return the subdomain of a service address, null for production, or the address itself otherwise. */
    public String parseServiceAddress(String serviceAddress) {
        RCLog.d(TAG, "parseServiceAddress: %s", serviceAddress);
        Uri uri = Uri.parse(serviceAddress);
        String trimmedServiceAddress;

        if (uri.getHost().endsWith("-" + WS_KAPP_BOARD_HOST)) {
            // Subdomain.
            trimmedServiceAddress = uri.getHost().substring(0, uri.getHost().length() - WS_KAPP_BOARD_HOST.length() -1);
        } else if (uri.getHost().equals(WS_KAPP_BOARD_HOST)) {
            // Default subdomain.
            trimmedServiceAddress = null;
        } else {
            // Other input.
            trimmedServiceAddress = serviceAddress;
        }

        RCLog.d(TAG, "parseServiceAddress result: " + trimmedServiceAddress);
        return trimmedServiceAddress;
    }
}
