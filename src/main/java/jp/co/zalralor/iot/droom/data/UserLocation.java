/*
 * Gson model for a "latitude" and "longitude" pair; Gson builds it through the no-arg constructor,
 * and a missing key leaves that coordinate at 0.0.
 */
package jp.co.zalralor.iot.droom.data;

import com.google.gson.annotations.SerializedName;

public final class UserLocation {
    public UserLocation() {
    }

    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
