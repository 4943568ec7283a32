/*
 * Gson model for an annotation mode response: a mode string and a nested Parameters object holding
 * color, type and scale. The setters are private, so values are set only inside the class or by
 * Gson's reflection, and other code reads them. Both classes compare, hash and print by their
 * field values.
 */
package app.draw.mode

import com.google.gson.annotations.SerializedName

class AnnotationRequestResponse {
    @SerializedName("mode")
    var mode: String? = null
        private set
    @SerializedName("params")
    var params: AnnotationRequestResponse.Parameters? = null
        private set

    /**
     * Same instance returns true at once; otherwise both fields are compared, and two null values
     * count as equal.
     */
    override operator fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is AnnotationRequestResponse) {
                val response = other
                return this.mode == response.mode && this.params == response.params
            } else {
                return false
            }
        } else {
            return true
        }
    }

    override fun hashCode(): Int {
        val mode = this.mode
        // Combines the fields as mode * 31 + params, with a null field counting as 0; all null
        // fields give 0.
        val result = (mode?.hashCode() ?: 0) * 31
        val params = this.params
        return result + (params?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return StringBuilder("AnnotationRequestResponse(mode=").append(this.mode).append(", params=")
            .append(this.params).append(")").toString()
    }

    class Parameters {
        @SerializedName("color")
        var color: String? = null
            private set
        /**
         * The JSON key is type, but the value is exposed as resourceId.
         */
        @SerializedName("type")
        var resourceId: Int? = null
            private set
        @SerializedName("scale")
        var scale: Int? = null
            private set

        override operator fun equals(other: Any?): Boolean {
            if (this !== other) {
                if (other is AnnotationRequestResponse.Parameters) {
                    val parameters = other
                    return this.color == parameters.color &&
                        this.resourceId == parameters.resourceId &&
                        this.scale == parameters.scale
                } else {
                    return false
                }
            } else {
                return true
            }
        }

        /**
         * Chains the fields as ((color * 31) + resourceId) * 31 + scale, each null counting as 0,
         * in the same field order equals uses.
         */
        override fun hashCode(): Int {
            val color = this.color
            val colorHash = (color?.hashCode() ?: 0) * 31
            val resourceId = this.resourceId
            val resourceIdHash = (colorHash + (resourceId?.hashCode() ?: 0)) * 31
            val scale = this.scale
            return resourceIdHash + (scale?.hashCode() ?: 0)
        }

        override fun toString(): String {
            return StringBuilder("Parameters(color=").append(this.color).append(", resourceId=")
                .append(this.resourceId).append(", scale=").append(this.scale).append(")")
                .toString()
        }
    }
}
