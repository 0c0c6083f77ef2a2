/*
 * Holds one reading parsed from JSON: a date string, the month-end forecast and the integrated
 * value. Both numbers start at 0 and keep that value when the JSON lacks them. Equality and hash
 * use all three fields.
 */
package jp.co.zalralor.iot.droom.data

import com.google.gson.annotations.SerializedName

class Electric {
    @SerializedName("date")
    lateinit var date: String
        private set

    @SerializedName("end_of_month_forecast_value")
    var forecastValue: Float = 0f
        private set

    @SerializedName("integrated_value")
     var integratedValue: Float = 0f
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Electric) return false

        if (date != other.date) return false
        if (forecastValue != other.forecastValue) return false
        if (integratedValue != other.integratedValue) return false

        return true
    }

    override fun hashCode(): Int {
        // Throws if date was never set, and equals does the same.
        var result = date.hashCode()
        result = 31 * result + forecastValue.hashCode()
        result = 31 * result + integratedValue.hashCode()
        return result
    }

    override fun toString(): String {
        return "Electric(date=$date, forecastValue=$forecastValue, integratedValue=$integratedValue)"
    }
}
