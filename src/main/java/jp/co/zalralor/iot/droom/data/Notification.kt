/*
 * Models one notification parsed from JSON: a read flag, its text, a time, a list of reasons and
 * many optional fields. Gson uses a no-argument constructor when it finds one, so any key missing
 * from the JSON keeps the placeholder set there instead of being null. Equality and hash cover all
 * fourteen fields.
 */
package jp.co.zalralor.iot.droom.data

import com.google.gson.annotations.SerializedName

class Notification(@SerializedName("id") val id: Int,
                   @SerializedName("read") val read: Boolean,
                   @SerializedName(value = "outline", alternate = ["body"]) val outlineOrBody: String,
                   @SerializedName("notified_at") val notifiedAt: String,
                   @SerializedName("reasons") val listReason: List<Reason>?,
                   @SerializedName("title") val title: String?,
                   @SerializedName("from") val from: String?,
                   @SerializedName("to") val to: String?,
                   @SerializedName("url") val url: String?,
                   @SerializedName("type") val type: String?,
                   @SerializedName("button_type") val buttonType: String?,
                   @SerializedName("home_electronic_id") val homeElectronicId: Int?,
                   @SerializedName("code") val code: String?,
                   @SerializedName("app") val app: Int?) {
    /**
     * Sets the placeholders: -1 for id, homeElectronicId and app, false for read, an empty list of
     * reasons, and empty strings everywhere else.
     */
    private constructor() : this(-1, false, "", "", emptyList(), "", "", "", "", "", "", -1, "", -1) {

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Notification) return false

        if (id != other.id) return false
        if (read != other.read) return false
        if (outlineOrBody != other.outlineOrBody) return false
        if (notifiedAt != other.notifiedAt) return false
        // Compares the reason lists element by element through Reason.equals.
        if (listReason != other.listReason) return false
        if (title != other.title) return false
        if (from != other.from) return false
        if (to != other.to) return false
        if (url != other.url) return false
        if (type != other.type) return false
        if (buttonType != other.buttonType) return false
        if (homeElectronicId != other.homeElectronicId) return false
        if (code != other.code) return false
        if (app != other.app) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from the raw id and adds read as 1 or 0. For example, id 5 with read true gives
        // 31*5+1 = 156 before the text fields are folded in.
        var result = id
        result = 31 * result + (if (read) 1 else 0)
        result = 31 * result + outlineOrBody.hashCode()
        result = 31 * result + notifiedAt.hashCode()
        result = 31 * result + (listReason?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (from?.hashCode() ?: 0)
        result = 31 * result + (to?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (buttonType?.hashCode() ?: 0)
        // Null optional fields add 0, which matches the null-safe checks in equals.
        result = 31 * result + (homeElectronicId?.hashCode() ?: 0)
        result = 31 * result + (code?.hashCode() ?: 0)
        result = 31 * result + (app?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Notification(id=$id, read=$read, outlineOrBody=$outlineOrBody, notifiedAt=$notifiedAt, listReason=$listReason, title=$title, from=$from, to=$to, url=$url, type=$type, buttonType=$buttonType, homeElectronicId=$homeElectronicId, code=$code, app=$app)"
    }
}
