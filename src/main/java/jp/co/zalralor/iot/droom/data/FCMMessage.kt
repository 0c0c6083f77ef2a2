/*
 * Mutable holder for six nullable fields that stay null until a caller sets them one property at a
 * time.
 */
package jp.co.zalralor.iot.droom.data

class FCMMessage {
    var type: String? = null
    var title: String? = null
    var body: String? = null
    var url: String? = null
    var id: Int? = null
    var imageUrl: String? = null
    /**
     * Value equality over all six fields, where a null field matches only another null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FCMMessage) return false

        if (type != other.type) return false
        if (title != other.title) return false
        if (body != other.body) return false
        if (url != other.url) return false
        if (id != other.id) return false
        if (imageUrl != other.imageUrl) return false

        return true
    }

    /**
     * Null fields add 0 to the 31-multiplier hash, so an instance with no fields set hashes to 0.
     */
    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (body?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FCMMessage(type=$type, title=$title, body=$body, url=$url, id=$id, imageUrl=$imageUrl)"
    }

}
