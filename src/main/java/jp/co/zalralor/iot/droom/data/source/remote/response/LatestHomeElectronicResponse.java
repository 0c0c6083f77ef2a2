package jp.co.zalralor.iot.droom.data.source.remote.response;

import com.google.gson.annotations.SerializedName;

/** The last command code sent to an appliance, e.g. "cool_25". */
public class LatestHomeElectronicResponse extends BaseResponse {
    @SerializedName("code")
    private String code;

    public String getCode() {
        return code == null ? "" : code;
    }
}
