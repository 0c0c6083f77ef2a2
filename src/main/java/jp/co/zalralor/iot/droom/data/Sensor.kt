/*
 * Temperature and humidity readings from JSON; either one may be null.
 */
package jp.co.zalralor.iot.droom.data

import com.google.gson.annotations.SerializedName

data class Sensor(
        @SerializedName("temperature") val temperature: Float?,
        @SerializedName("humidity") val humidity: Float?)
