package com.quabetra.tv

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Una campaña publicitaria lista para reproducirse, construida desde el JSON de la API.
 * Conserva el JSON crudo como texto.
 */
data class Ad(
    val id: Long,
    val name: String,
    val format: String,
    val position: String,
    val sizePct: Int,
    val durationSec: Int,
    val frequencyMin: Double,
    val muted: Boolean,
    val priority: Int,
    val mediaId: String,
    val mediaKind: String,     // "image" | "video"
    val mediaUrl: String,
    val startDate: String?,
    val endDate: String?,
    val days: String,          // por defecto "1234567"
    val hourStart: String?,
    val hourEnd: String?,
    val raw: String,
) {
    val isFullscreen get() = format == "fullscreen"
    val isVideo get() = mediaKind == "video"
    /**
     * Any position containing an underscore, such as "top_left", counts as a corner; "bottom" does
     * not.
     */
    val isCorner get() = position.contains('_')

    /** Slot que ocupa la campaña. Pantalla completa = un slot único. */
    val slot get() = if (isFullscreen) FULL_SLOT else "banner:$position"

    /** Nombre de archivo a partir del id del medio y la extensión de la ruta de la URL. */
    val fileName: String
        get() = "$mediaId." + mediaUrl.substringBefore('?').substringBefore('#').substringAfterLast('/')
            .substringAfterLast('.', "bin").lowercase()

    companion object {
        const val FULL_SLOT = "full"

        // This order fixes the order of the banner slots in SLOTS, which always come after "full".
        private val POSITIONS = listOf(
            "bottom", "top", "left", "right",
            "top_left", "top_right", "bottom_left", "bottom_right",
        )

        /** Todos los slots posibles, en orden estable. */
        val SLOTS: List<String> = listOf(FULL_SLOT) + POSITIONS.map { "banner:$it" }

        @Throws(JSONException::class)
        fun parse(o: JSONObject): Ad {
            // "id", "media", "media.id" and "media.url" are required and throw JSONException when
            // absent. Every other field falls back to a default.
            val media = o.getJSONObject("media")
            // With no schedule, every str() call returns null, so days defaults to "1234567".
            val sched = o.optJSONObject("schedule") ?: JSONObject()
            return Ad(
                id = o.getLong("id"),
                name = o.optString("name"),
                format = o.optString("format", "fullscreen"),
                position = o.optString("position", "bottom"),
                sizePct = o.optInt("size_pct", 15),
                durationSec = o.optInt("duration_sec", 10),
                frequencyMin = o.optDouble("frequency_min", 5.0),
                muted = o.optBoolean("muted", false),
                priority = o.optInt("priority", 0),
                mediaId = media.getString("id"),
                mediaKind = media.optString("kind", "image"),
                mediaUrl = media.getString("url"),
                startDate = sched.str("start_date"),
                endDate = sched.str("end_date"),
                days = sched.str("days") ?: "1234567",
                hourStart = sched.str("hour_start"),
                hourEnd = sched.str("hour_end"),
                raw = o.toString(),
            )
        }

        /** Lee un string del schedule tolerando nulls y strings vacíos. */
        private fun JSONObject.str(key: String): String? {
            // isNull is checked first because optString on a JSON null yields the text "null"
            // rather than an empty string.
            if (isNull(key)) return null
            val v = optString(key)
            return if (v.isEmpty()) null else v
        }

        fun parseList(arr: JSONArray?): List<Ad> {
            if (arr == null) return emptyList()
            // Entries that fail to parse are dropped silently. The rest keep their array order.
            return (0 until arr.length()).mapNotNull { i ->
                runCatching { parse(arr.getJSONObject(i)) }.getOrNull()
            }
        }
    }
}
