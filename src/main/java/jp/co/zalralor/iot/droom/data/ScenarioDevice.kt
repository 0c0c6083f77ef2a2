/*
 * Models a named scenario device whose status string holds its on/off state; reads ignore case,
 * and writes store lowercase "on" or "off".
 */
package jp.co.zalralor.iot.droom.data

import com.google.gson.annotations.SerializedName

class ScenarioDevice(@SerializedName("name") val name: String,
                     status: String,
                     var enable: Boolean = false) {

    @SerializedName("status")
    var status: String = status
        private set

    fun isActive() = "on".equals(status, true)

    fun setActive(isActive: Boolean) {
        status = if (isActive) "on" else "off"
    }

}
