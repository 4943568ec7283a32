/*
 * Gson model for one settings entry: a list of svg strings, two floats pcx and pcy, a width, a
 * height and a period, read from short JSON keys. Every field is nullable and stays null when its
 * key is missing. The setters are private, so values come only from deserialization. equals and
 * hashCode cover all six fields, in the same order.
 */
package app.network.settings

import com.google.gson.annotations.SerializedName

class SettingEntity {
    /**
     * Kept as raw strings; nothing here parses them.
     */
    @SerializedName("svg")
    var svgs: List<String>? = null
        private set
    @SerializedName("pcx")
    var pcx: Float? = null
        private set
    @SerializedName("pcy")
    var pcy: Float? = null
        private set
    @SerializedName("w")
    var width: Int? = null
        private set
    @SerializedName("h")
    var height: Int? = null
        private set
    @SerializedName("period")
    var period: Long? = null
        private set

    override operator fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is SettingEntity) {
                val entity = other
                // Each field is compared in turn; two nulls count as equal, and the svg lists must
                // match element by element in order.
                return this.svgs == entity.svgs && this.pcx == entity.pcx &&
                    this.pcy == entity.pcy && this.width == entity.width &&
                    this.height == entity.height && this.period == entity.period
            } else {
                return false
            }
        } else {
            return true
        }
    }

    override fun hashCode(): Int {
        val svgs = this.svgs
        // Each step adds the next field's hash, with null as 0, and multiplies by 31 before the
        // following one, so field order affects the result.
        var result = (svgs?.hashCode() ?: 0) * 31
        val pcx = this.pcx
        result = (result + (pcx?.hashCode() ?: 0)) * 31
        val pcy = this.pcy
        result = (result + (pcy?.hashCode() ?: 0)) * 31
        val width = this.width
        result = (result + (width?.hashCode() ?: 0)) * 31
        val height = this.height
        result = (result + (height?.hashCode() ?: 0)) * 31
        val period = this.period
        return result + (period?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return StringBuilder("SettingEntity(svgs=").append(this.svgs).append(", pcx=").append(this.pcx)
            .append(", pcy=").append(this.pcy).append(", width=").append(this.width).append(", height=")
            .append(this.height).append(", period=").append(this.period).append(")").toString()
    }
}
