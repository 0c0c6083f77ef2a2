/*
 * Gson model holding two flags read from the "webview" and "electrics" keys.
 */
package jp.co.zalralor.iot.droom.data;

import com.google.gson.annotations.SerializedName;

public final class AuthElectric {
    @SerializedName("webview")
    private boolean powerElectic;

    @SerializedName("electrics")
    private boolean chart;
}
