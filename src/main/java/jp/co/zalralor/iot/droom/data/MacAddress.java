/*
 * Gson model pairing the "mac_address" and "room_name" JSON values, read through getters; each
 * stays null when its key is absent.
 */
package jp.co.zalralor.iot.droom.data;

import com.google.gson.annotations.SerializedName;

public final class MacAddress {
    public String getMacAddress() {
        return macAddress;
    }

    public String getRoomName() {
        return roomName;
    }

    @SerializedName("mac_address")
    private String macAddress;
    @SerializedName("room_name")
    private String roomName;
}
