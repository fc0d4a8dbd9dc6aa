/*
 * Constants shared across the app: a debug flag, a preference key, a polling interval, push
 * messaging keys, Mint event names, location thresholds and server endpoints. The values in API
 * are computed once, when that class is first used, from string resources read through
 * TRApplication.getContext(), so that context must be ready by then. The environment resource
 * selects production or preproduction hosts. Any other value makes the static initialization
 * throw, which Java reports as ExceptionInInitializerError.
 */
package com.oblania.common.application;

import com.oblania.common.R;

public interface CommonSettings {
    boolean DEBUG = false;
    String REMEMBER_ME = "rememberMe";
    /**
     * The package name of this interface, here com.oblania.common.
     */
    String NAME = CommonSettings.class.getPackage().getName();
    int INTERVAL_TIME_PULLING = 10000;

    interface PUSH {
        String senderId = "YOUR_GCM_SENDER_ID";
        String messageKey = "asdasa";
    }

    interface MintEventsAndTransactions {
        String ABOUT_DISPLAY = "About displayed";
        String HTTP_REQUEST = "HTTP req.";
        String LOGIN = "Login";
        String LOGOUT = "Logout";
        String NEW_OPERATION_ACCEPT = "New operation accepted";
        String NEW_OPERATION_REJECT = "New operation rejected";
        String NEW_OPERATION_DISPLAY = "New operation displayed";
        String PASSWORD_CHANGE = "Password change";
        String PHOTO_ROTATE = "Photo rotate";
        String PHOTO_EDIT = "Photo edit";
        String PHOTO_UPLOAD = "Photo upload";
        String PROFILE_UPDATE = "Profile updated";
        String RADIO_RECORD = "Radio recording";
        String SPLASH_DISPLAY = "Splash displayed";
        String WEB_SOCKET_MESSAGE_RECEIVED = "WS recd.";
        String WEB_SOCKET_MESSAGE_SENT = "WS sent";
    }

    interface GEO {
        float MIN_DIST_DELTA_MTS = 1;
        long MIN_TIME_DELTA_MS = 1000;
        float SIG_ACC_DELTA_MTS = 1;
        long SIG_TIME_DELTA_MS = 1000;
    }

    /**
     * Static fields initialize in the order written, so socketPort and socketHostPort must be set
     * before HOST_SOCKET and HOST_SOCKET_HTTP read them.
     */
    class API {
        public static final String HOST = hostIp() + "/";
        static String socketPort = TRApplication.getContext().getString(R.string.socket_port);
        static String socketHostPort = TRApplication.getContext().getString(R.string.socket_host_port);
        public static final String HOST_SOCKET = "ws://" + socketIp() + ":" + socketPort;
        /**
         * Same host as HOST_SOCKET, but over http on the separate socket_host_port and with a
         * trailing slash.
         */
        public static final String HOST_SOCKET_HTTP = "http://" + socketIp() + ":" + socketHostPort + "/";

        public static final String PAYMENT = TRApplication.getContext().getString(R.string.adyen_authorize);
        public static final String REQ_CONTENT_TYPE = "text/json; charset=utf-8";
        public static final String REQ_CONTENT_TYPE_JSON = "application/json; charset=utf-8";
        public static final String REQ_ENCODING = "UTF-8";

        public static final String GEOCODE = TRApplication.getContext().getString(R.string.geocode_url);
        public static final String DIRECTIONS = "http://maps.googleapis.com/maps/api/directions/json";

        /**
         * No slash is added here because HOST already ends with one.
         */
        public static final String CHECK_FOR_UPDATES_URL = API.HOST + "usersApi/version?device=ANDROID";
        public static final String CHECK_FOR_UPDATES_DRIVER_URL = API.HOST + "usersTaxistaApi/version?device=ANDROID";

        public static final String DEFAULT_COUNTRY = "1";

        /**
         * Only production and preproduction are accepted; the environment resource is read again
         * for each comparison.
         */
        private static String socketIp(){
            if(TRApplication.getContext().getString(R.string.environment).equals("production")){
                return TRApplication.getContext().getString(R.string.socket_ip_prod);
            }
            else if(TRApplication.getContext().getString(R.string.environment).equals("preproduction")){
                return TRApplication.getContext().getString(R.string.socket_ip_preprod);
            }
            else
                throw new IllegalStateException("wrong environment defined");

        }
        /**
         * Production uses https and preproduction uses http.
         */
        private static String hostIp(){
            if(TRApplication.getContext().getString(R.string.environment).equals("production")){
                return "https://" + TRApplication.getContext().getString(R.string.api_ip_prod);
            }
            else if(TRApplication.getContext().getString(R.string.environment).equals("preproduction")){
                return "http://" + TRApplication.getContext().getString(R.string.api_ip_preprod);
            }
            else
                throw new IllegalStateException("wrong environment defined");

        }
    }
}
