package jp.co.zalralor.iot.droom.data.source.remote.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import jp.co.zalralor.iot.droom.data.MacAddress;

/** The Wi-Fi remotes of the user, each with the room it is in. */
public class MacResponse extends BaseResponse {
    @SerializedName("mac_addresses")
    private List<MacAddress> listMac;

    public List<MacAddress> getListMac() {
        return listMac == null ? new ArrayList<>() : listMac;
    }
}
