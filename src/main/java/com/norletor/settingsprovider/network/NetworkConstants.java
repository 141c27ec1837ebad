/*
 * Holds the shared string keys, numeric codes and content URIs for a network settings provider and
 * its clients. Top-level constants name field IDs and option keys. The nested WiFi class groups
 * status, security, flag and disable-reason codes. The nested Uri class builds content URIs whose
 * last path segments reuse several field ID values. Three underscore-ended prefixes are used to
 * form certificate and private-key names. None of the classes can be instantiated, so every member
 * is read statically.
 */
package com.norletor.settingsprovider.network;

public final class NetworkConstants {
    public static final String FIELD_ID_AVOID_BAD_WIFI_CURRENT_SETTINGS = "avoidBadWifi";
    public static final String FIELD_ID_BLUETOOTH_STATUS = "bluetoothstatus";
    public static final String FIELD_ID_BT_ACTION_CONNECT_TO_BT_DEVICE = "ConnectToBtDevice";
    public static final String FIELD_ID_BT_ENABLED = "BluetoothEnabled";
    /**
     * Ethernet IDs are all lowercase, while most Wi-Fi IDs are capitalized words; the values are
     * matched as exact strings, so their case must be kept.
     */
    public static final String FIELD_ID_ETHERNET_ADVANCED = "ethernetadvanced";
    public static final String FIELD_ID_ETHERNET_MODE = "ethernetmode";
    public static final String FIELD_ID_ETHERNET_PROXY = "ethernetproxy";
    public static final String FIELD_ID_ETHERNET_STATUS = "ethernetstatus";
    public static final String FIELD_ID_PANEL_ETHERNET_STATUS = "panelethernetstatus";
    public static final String FIELD_ID_PROXY_AUTOCONFIG_ALLOWED = "allowedProxyAutoConfig";
    public static final String FIELD_ID_WIFI_ACCESS_POINT_LIST = "WifiAccessPoints";
    public static final String FIELD_ID_WIFI_ACTION_ADVANCED = "AdvancedWifiSettings";
    public static final String FIELD_ID_WIFI_ACTION_CONNECT = "ConnectWifiConfig";
    public static final String FIELD_ID_WIFI_ACTION_CONNECT_TO_WIRELESS = "ConnectToWireless";
    public static final String FIELD_ID_WIFI_ACTION_CURRENT_STATUS = "CurrentWifiStatus";
    public static final String FIELD_ID_WIFI_ACTION_FORGET = "ForgetWifiConfig";
    public static final String FIELD_ID_WIFI_ACTION_SAVE = "SaveWifiConfig";
    public static final String FIELD_ID_WIFI_ADDRESS_LIST = "WifiIPAddresses";
    /**
     * Unlike the other field IDs, this value ends in an underscore, so it reads as the head of a
     * longer ID rather than a complete one.
     */
    public static final String FIELD_ID_WIFI_CERTS_BY_PREFIX_PREFIX = "CertsByPrefix_";
    public static final String FIELD_ID_WIFI_CONFIGURED_NETWORKS = "WifiConfiguredNetworks";
    public static final String FIELD_ID_WIFI_ENABLED = "WifiEnabled";
    public static final String FIELD_ID_WIFI_STATE = "WifiState";
    public static final String FIELD_OPTION_ALLOWED_AUTH_ALGORITHMS = "allowedAuthAlgorithms";
    public static final String FIELD_OPTION_ALLOWED_GROUP_CIPHERS = "allowedGroupCiphers";
    public static final String FIELD_OPTION_ALLOWED_KEY_MANAGEMENT = "allowedKeyManagement";
    public static final String FIELD_OPTION_ALLOWED_PAIWISE_CIPHERS = "allowedPairwiseCiphers";
    public static final String FIELD_OPTION_ALLOWED_PROTOCOLS = "allowedProtocols";
    public static final String FIELD_OPTION_ALT_SUBJECT_MATCH = "altSubjectMatch";
    public static final String FIELD_OPTION_ANONYMUS_IDENTITY = "anonymousIdentity";
    public static final String FIELD_OPTION_BSSID = "bssid";
    public static final String FIELD_OPTION_CAPABILITIES = "capabilities";
    public static final String FIELD_OPTION_CA_CERTIFICATE = "caCertificate";
    public static final String FIELD_OPTION_CA_CERTIFICATES = "caCertificates";
    public static final String FIELD_OPTION_CA_CERT_ALIASES = "caCertificateAlias";
    /**
     * The value is plain "password" with no "ca" part, so it is the same key wherever a password
     * option is read.
     */
    public static final String FIELD_OPTION_CA_PASSWORD = "password";
    public static final String FIELD_OPTION_CA_PATH = "caPath";
    public static final String FIELD_OPTION_CLIENT_CERT_ALIAS = "clientCertAlias";
    public static final String FIELD_OPTION_CONFIG = "config";
    public static final String FIELD_OPTION_CONFIG_NAME = "configName";
    public static final String FIELD_OPTION_DETAILED_STATE = "detailedState";
    public static final String FIELD_OPTION_DISABLED_REASON = "disableReason";
    public static final String FIELD_OPTION_DOMAIN_SUFFIX_MATCH = "domainSuffixMatch";
    public static final String FIELD_OPTION_EAP_METHOD = "eapMethod";
    public static final String FIELD_OPTION_ENTERPRISE_CONFIG = "enterpriseConfig";
    public static final String FIELD_OPTION_HIDDEN_SSID = "hiddenSSID";
    public static final String FIELD_OPTION_IDENTITY = "identity";
    /**
     * These two keys use underscores where most option keys are camelCase; they must be matched
     * exactly as written.
     */
    public static final String FIELD_OPTION_IP = "ip_address";
    public static final String FIELD_OPTION_LEVEL = "level";
    public static final String FIELD_OPTION_MAC = "mac_address";
    public static final String FIELD_OPTION_NETWORK_ID = "networkID";
    public static final String FIELD_OPTION_PHASE2_METHOD = "phase2Method";
    public static final String FIELD_OPTION_PLMN = "Plmn";
    public static final String FIELD_OPTION_PRESHARED_KEY = "preSharedKey";
    public static final String FIELD_OPTION_PRIORITY = "priority";
    public static final String FIELD_OPTION_REALM = "realm";
    /**
     * The value is uppercase "RSSI", unlike the lowercase "level" key above, so the two are
     * distinct keys.
     */
    public static final String FIELD_OPTION_RSSI = "RSSI";
    public static final String FIELD_OPTION_SECURITY = "security";
    public static final String FIELD_OPTION_SEEN = "seen";
    public static final String FIELD_OPTION_SSID = "ssid";
    public static final String FIELD_OPTION_STATE = "state";
    public static final String FIELD_OPTION_STATUS = "status";
    public static final String FIELD_OPTION_SUBJECT_MATCH = "subjectMatch";
    public static final String FIELD_OPTION_WEP_KEYS = "wepKeys";
    public static final String FIELD_OPTION_WEP_TX_KEY_INDEX = "wepTxKeyIndex";

    /**
     * A private constructor plus the final class blocks instantiation.
     */
    private NetworkConstants() {}

    public static final class WiFi {

        /**
         * The value 0 is also used by STATUS_CURRENT and SECURITY_NONE; each group is a separate
         * code space, so compare a value only against its own group.
         */
        public static final int NETWORK_SELECTION_ENABLE = 0;

        // Status code
        // ---------------------------
        public static final int STATUS_CURRENT = 0;

        /**
         * Status values run 0 to 2 in the order current, disabled, enabled.
         */
        public static final int STATUS_DISABLED = 1;

        public static final int STATUS_ENABLED = 2;
        // ---------------------------

        // Security code
        public static final int SECURITY_NONE = 0;
        /**
         * Security levels run 0 to 3 in a single sequence, from none through EAP.
         */
        public static final int SECURITY_WEP = 1;
        public static final int SECURITY_PSK = 2;
        public static final int SECURITY_EAP = 3;

        /**
         * Each flag is a distinct bit, so flags are combined with OR and tested with AND. For
         * example, FLAG_SAVED | FLAG_ACTIVE is 4 | 16 = 20, and 20 & FLAG_EDITABLE is 0.
         */
        public static final int FLAG_CONNECTABLE = 1 << 0;
        public static final int FLAG_EDITABLE = 1 << 1;
        public static final int FLAG_SAVED = 1 << 2;
        public static final int FLAG_EPHEMERAL = 1 << 3;
        public static final int FLAG_ACTIVE = 1 << 4;

        /**
         * These are written in hex; they are 2 to 5, plus 0x0014, which is 20, so the range has a
         * gap before DISABLED_OTHER.
         */
        public static final int DISABLED_ASSOCIATION_REJECTION = 0x0002;
        public static final int DISABLED_AUTHENTICATION_FAILURE = 0x0003;
        public static final int DISABLED_DHCP_FAILURE = 0x0004;
        public static final int DISABLED_DNS_FAILURE = 0x0005;
        public static final int DISABLED_OTHER = 0x0014;

        /**
         * UNKNOWN is declared first, so it has ordinal 0; WPA_WPA2 is a separate constant from WPA
         * and WPA2.
         */
        public enum PskType {
            UNKNOWN,
            WPA,
            WPA2,
            WPA_WPA2
        }

        private WiFi() {}
    }

    /**
     * Its simple name matches android.net.Uri, so a file that uses both must fully qualify one of
     * them.
     */
    public static final class Uri {
        public static final String PROVIDER_AUTHORITY = "com.norletor.networksettingsprovider.status";
        public static final String BASE_PROVIDER_URI = "content://" + PROVIDER_AUTHORITY;
        private static final String URI_SCHEME = "content://";
        private static final String SETTINGS =  "Settings";
        /**
         * The authority is spelled out here rather than built from PROVIDER_AUTHORITY. Changing
         * PROVIDER_AUTHORITY alone leaves this value, and every URI derived from it, on the old
         * authority.
         */
        private static final String SETTINGS_PROVIDER_URI = "content://com.norletor.networksettingsprovider.status/" + SETTINGS;
        /**
         * Each of these last segments equals a field ID value. For example, URI_WIFI_STATE ends in
         * "/WifiState", which is the value of FIELD_ID_WIFI_STATE.
         */
        public static final String URI_WIFI_STATE = SETTINGS_PROVIDER_URI + "/WifiState";
        public static final String URI_FORGET_WIFI = SETTINGS_PROVIDER_URI + "/ForgetWifiConfig";
        public static final String URI_SAVE_WIFI_CONFIG = SETTINGS_PROVIDER_URI + "/SaveWifiConfig";
        public static final String URI_CONNECT_WIFI = SETTINGS_PROVIDER_URI + "/ConnectWifiConfig";

        /**
         * This full literal gives the same text as SETTINGS_PROVIDER_URI + "/" +
         * FIELD_ID_PROXY_AUTOCONFIG_ALLOWED, but it does not follow changes to either of them.
         */
        public static final String URI_PROXY_AUTOCONFIG_ALLOWED = "content://com.norletor.networksettingsprovider.status/Settings/allowedProxyAutoConfig";
     // Ethernet Uri
        public static final String URI_ETHERNET_MODE = SETTINGS_PROVIDER_URI + "/ethernetmode";
        public static final String URI_ETHERNET_PROXY = SETTINGS_PROVIDER_URI + "/ethernetproxy";
        /**
         * The options variants add "/options" after the matching ethernet URI.
         */
        public static final String URI_ETHERNET_MODE_OPTIONS = SETTINGS_PROVIDER_URI + "/ethernetmode/options";
        public static final String URI_ETHERNET_PROXY_OPTIONS = SETTINGS_PROVIDER_URI + "/ethernetproxy/options";
        private static final String OPTIONS = "options";
        /**
         * This gives "WifiAccessPoints/options", which is built from the field ID instead of a
         * literal.
         */
        private static final String PATH_AP_OPTIONS = FIELD_ID_WIFI_ACCESS_POINT_LIST + "/" + OPTIONS;
        public static final String URI_ACCESS_POINT_OPTIONS =
                SETTINGS_PROVIDER_URI + "/" + PATH_AP_OPTIONS;

        private Uri() {}
    }

    /**
     * This prefix shares the underscore-ended form of the two user prefixes below; the three
     * differ only in their leading letters.
     */
    public static final String KEY_PREFIX_CA_CERTIFICATE = "CACERT_";

    /**
     * Prefix to use for user certificate key, followed by the
     * {@link #FIELD_OPTION_CLIENT_CERT_ALIAS} option value.
     */
    public static final String KEY_PREFIX_USER_CERTIFICATE = "USRCERT_";

    /**
     * Prefix to use for user private key, followed by the
     * {@link #FIELD_OPTION_CLIENT_CERT_ALIAS} option value.
     */
    public static final String KEY_PREFIX_USER_PRIVATE_KEY = "USRPKEY_";
     /**
     * Path of the system trusted CA certificates.
     */
    public static final String SYSTEM_CA_STORE_PATH = "/system/etc/security/cacerts";

}
