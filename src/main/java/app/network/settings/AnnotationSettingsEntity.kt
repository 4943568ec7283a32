/*
 * Gson model that wraps the list of settings found under the JSON key res. Equality and hashing
 * use only that list, so two entities are equal when their lists hold equal SettingEntity items in
 * the same order.
 */
package app.network.settings

import com.google.gson.annotations.SerializedName

class AnnotationSettingsEntity {
    @SerializedName("res")
    var settings: List<SettingEntity>? = null
        private set

    override operator fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is AnnotationSettingsEntity) {
                val entity = other
                return this.settings == entity.settings
            } else {
                return false
            }
        } else {
            return true
        }
    }

    override fun hashCode(): Int {
        val settings = this.settings
        // A missing list hashes to 0.
        return settings?.hashCode() ?: 0
    }

    override fun toString(): String {
        return StringBuilder("AnnotationSettingsEntity(settings=").append(this.settings).append(")")
            .toString()
    }
}
