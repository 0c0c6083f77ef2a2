package jp.co.zalralor.iot.droom;

import com.amazonaws.regions.Regions;

public final class Constants {
    public static final Constants INSTANCE = new Constants();
    /**
     * Fixed AWS region; changing it moves every client that reads this constant.
     */
    public static final Regions AWS_REGION = Regions.AP_NORTHEAST_1;

    public final Regions getAWS_REGION() {
        return AWS_REGION;
    }
}
