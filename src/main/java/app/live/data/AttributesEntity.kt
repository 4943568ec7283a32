/*
 * Holds a language's name plus its JSON "code" value, read into tag.
 */
package app.live.data

import com.google.gson.annotations.SerializedName

data class AttributesEntity(@SerializedName("name") var name: String?,
                                @SerializedName("code") var tag: String?)
