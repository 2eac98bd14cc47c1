/*
 * Chooses the ad for a slot from inputs alone: the clock in millis for frequency, a Calendar for
 * the schedule, last-shown times keyed by ad id, and a playable test from the caller. It keeps no
 * state of its own, so the same inputs always give the same choice.
 */
package com.quabetra.tv

import java.util.Calendar

/** Elige qué anuncio toca ahora en un slot. */
object Scheduler {

    /**
     * Entre los anuncios reproducibles, en horario y con su frecuencia cumplida, gana el de mayor
     * prioridad; a igualdad, el que hace más que no se muestra (nunca mostrado primero) y luego el
     * primero de la lista. Null si no toca ninguno.
     */
    fun pick(
        ads: List<Ad>,
        now: Long,
        cal: Calendar,
        lastShown: Map<Long, Long>,
        playable: (Ad) -> Boolean,
    ): Ad? = ads
        .filter { playable(it) && inSchedule(it, cal) && isDue(it, now, lastShown[it.id]) }
        // sortedWith is stable, so the list order breaks the remaining ties.
        .sortedWith(compareByDescending<Ad> { it.priority }.thenBy { lastShown[it.id] ?: Long.MIN_VALUE })
        .firstOrNull()

    /**
     * An ad never shown is always due. Otherwise it waits frequencyMin minutes: with 5, a show 4
     * minutes ago blocks it and one 5 minutes ago does not. With 0, it is due at once.
     */
    private fun isDue(ad: Ad, now: Long, last: Long?): Boolean =
        last == null || now - last >= ad.frequencyMin * 60_000

    private fun inSchedule(ad: Ad, cal: Calendar): Boolean {
        // yyyy-MM-dd compares as text in date order.
        val date = "%04d-%02d-%02d".format(
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        if (ad.startDate != null && date < ad.startDate) return false
        if (ad.endDate != null && date > ad.endDate) return false
        // Calendar counts Sunday = 1 … Saturday = 7; days uses Monday = 1 … Sunday = 7.
        val weekday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        if (!ad.days.contains(weekday.digitToChar())) return false
        val minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val start = minutes(ad.hourStart) ?: 0
        // A missing start means minute 0 and a missing end means 1440, which covers the whole day.
        // For a 22:00–01:00 window, start 1320 is past end 60, so 23:30 (1410) passes by the first
        // test and 00:30 by the second.
        val end = minutes(ad.hourEnd) ?: DAY_MINUTES
        // A window whose end comes before its start runs over midnight.
        return if (start < end) minute in start until end else minute >= start || minute < end
    }

    /** "HH:mm" en minutos desde medianoche; null si falta o no se entiende. */
    private fun minutes(hhmm: String?): Int? {
        val parts = hhmm?.split(':') ?: return null
        val h = parts[0].trim().toIntOrNull() ?: return null
        // A missing minutes part counts as 0, so "7" means 420. An unreadable hour returns null,
        // which the caller treats like a missing bound.
        return h * 60 + (parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0)
    }

    private const val DAY_MINUTES = 24 * 60
}
