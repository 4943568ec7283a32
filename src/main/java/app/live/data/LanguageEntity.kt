/*
 * Wraps one language entry's attributes object as parsed by Gson.
 */
package app.live.data

import com.google.gson.annotations.SerializedName

data class LanguageEntity(@SerializedName("attributes") var attributes: AttributesEntity?)
