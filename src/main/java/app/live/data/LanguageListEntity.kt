/*
 * Response body whose JSON "data" array holds the language entries.
 */
package app.live.data

import com.google.gson.annotations.SerializedName

data class LanguageListEntity(@SerializedName("data") var data: List<LanguageEntity>?)
