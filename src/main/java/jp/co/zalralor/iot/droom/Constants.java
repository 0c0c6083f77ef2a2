package jp.co.zalralor.iot.droom;

import com.amazonaws.regions.Regions;

public final class Constants {
    public static final Constants INSTANCE = new Constants();
    /**
     * Fixed AWS region; changing it moves every client that reads this constant.
     */
    public static final Regions AWS_REGION = Regions.AP_NORTHEAST_1;

    /**
     * The setting that points both back-end hosts at another server, such as a stand-in on this
     * machine; without it the app talks to its own hosts.
     */
    public static final String BACKEND_URL_SETTING = "droom.backend.url";

    public static String apiBaseUrl() {
        return System.getProperty(BACKEND_URL_SETTING, "https://api.example");
    }

    public static String firmwareBaseUrl() {
        return System.getProperty(BACKEND_URL_SETTING, "https://iot-api.example");
    }

    public final Regions getAWS_REGION() {
        return AWS_REGION;
    }
}
