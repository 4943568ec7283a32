/*
 * Gson-mapped live-translation settings covering caption appearance and timing, attendee and guest
 * languages and their modes, and transcript history. Every field is nullable, so a key missing
 * from the JSON leaves its property null.
 */
package app.live.data

import com.google.gson.annotations.SerializedName

/**
 * Properties are val, so values stay fixed once Gson has filled them.
 */
data class LiveTranslationEntity(@SerializedName("live_translation") val liveTranslation: Int?,
                                     @SerializedName("caption_display_mode") val captionDisplayMode: String?,
                                     @SerializedName("caption_font_size") val captionFontSize: String?,
                                     @SerializedName("caption_height") val captionHeight: Int?,
                                     @SerializedName("caption_sentence_timeout") val captionSentenceTimeout: Long?,
                                     @SerializedName("caption_colors") val captionColors: List<String>?,
                                     @SerializedName("attendee_language") val attendeeLanguage: String?,
                                     @SerializedName("guest_language") val guestLanguage: String?,
                                     @SerializedName("attendee_language_mode") val attendeeLanguageMode: String?,
                                     @SerializedName("guest_language_mode") val guestLanguageMode: String?,
                                     @SerializedName("transcript_history") val transcriptHistory: Int?) {
    companion object {
        /**
         * Fixed set of four hex RGB colour strings shared by all instances, independent of any
         * parsed captionColors value.
         */
        val captionColorChoices = listOf("#FFFF00",
                "#00FFFF", "#FF00FF", "#FFFFFF")
    }
}
