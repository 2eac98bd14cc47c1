/*
 * Plain JUnit tests of Scheduler.pick at one fixed Tuesday, 23:30. Ads are built by Ad.parse from
 * adJson, and pick returns only the chosen id, or null.
 */
package com.quabetra.tv

import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SchedulerTest {
    // Tuesday 2026-12-15, 23:30.
    private val cal = Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, 15, 23, 30) }
    /**
     * clear() before set zeroes the seconds and millis, so now falls exactly on 23:30 in the
     * default time zone.
     */
    private val now = cal.timeInMillis
    private val minute = 60_000L

    private fun ad(id: Long, extra: String = "") = Ad.parse(JSONObject(adJson(id, "a.png", extra)))
    private fun sched(json: String) = """"schedule": $json,"""
    private fun pick(vararg ads: Ad, lastShown: Map<Long, Long> = emptyMap(), playable: (Ad) -> Boolean = { true }) =
        Scheduler.pick(ads.toList(), now, cal, lastShown, playable)?.id

    @Test
    fun scheduleDatesWeekdaysAndHours() {
        assertEquals(1L, pick(ad(1, sched("""{"start_date": "2026-12-15", "end_date": "2026-12-15"}"""))))
        assertNull(pick(ad(2, sched("""{"start_date": "2026-12-16"}"""))))
        assertNull(pick(ad(3, sched("""{"end_date": "2026-12-14"}"""))))
        // Tuesday is 2 in the Monday-first numbering, so "2" matches and "134567" does not.
        assertEquals(4L, pick(ad(4, sched("""{"days": "2"}"""))))
        assertNull(pick(ad(5, sched("""{"days": "134567"}"""))))
        // 23:30 is minute 1410. The 22:00–01:00 window wraps midnight and matches. 08:00–23:30
        // excludes its end minute, and 00:30–06:00 has not started yet.
        assertEquals(6L, pick(ad(6, sched("""{"hour_start": "22:00", "hour_end": "01:00"}"""))))
        assertNull(pick(ad(7, sched("""{"hour_start": "08:00", "hour_end": "23:30"}"""))))
        assertNull(pick(ad(8, sched("""{"hour_start": "00:30", "hour_end": "06:00"}"""))))
        assertNull(pick(ad(9), playable = { false }))
    }

    @Test
    fun frequencyWaitsItsMinutesSinceTheLastShow() {
        val ad = ad(1, """"frequency_min": 5,""")
        assertNull(pick(ad, lastShown = mapOf(1L to now - 4 * minute)))
        assertEquals(1L, pick(ad, lastShown = mapOf(1L to now - 5 * minute)))
    }

    @Test
    fun priorityThenLongestUnshownThenListOrder() {
        val low = ad(1, """"frequency_min": 0,""")
        val high = ad(2, """"frequency_min": 0, "priority": 3,""")
        val other = ad(3, """"frequency_min": 0,""")
        // With frequency 0, an ad shown this instant is still due, and priority 3 beats the
        // default.
        assertEquals(2L, pick(low, high, lastShown = mapOf(2L to now)))
        // A never-shown ad sorts before any time, so ad 3 beats ad 1. Next, the older show wins.
        // With no history, list order decides.
        assertEquals(3L, pick(low, other, lastShown = mapOf(1L to now - minute)))
        assertEquals(1L, pick(low, other, lastShown = mapOf(1L to now - 2 * minute, 3L to now - minute)))
        assertEquals(1L, pick(low, other))
    }
}
