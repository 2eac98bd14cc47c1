/*
 * Checks what survives a simulated process restart. resetEngine clears the AdEngine object, while
 * Prefs keeps its SharedPreferences, which AdEngine.start reads back. The same server gets back
 * its screen, ad list and last-shown times, and a different server starts empty. The device id
 * stays the same throughout.
 */
package com.quabetra.tv

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RestartTest {
    private val server = StandIn(listOf(adJson(1, "full.png", """"duration_sec": 1, "frequency_min": 10,""")))

    @Before fun setUp() = resetEngine()
    @After fun tearDown() = server.close()

    @Test
    fun savedStateComesBackForTheSameServerOnlyAndTheDeviceIdStays() {
        val activity = launch(server.url)
        runUntil { server.playedIds() == listOf(1L) }

        // A new process for the same server: list, screen and last-shown times come back, so the
        // ad shown a moment ago waits out its frequency.
        resetEngine()
        val before = server.bodies.size
        AdEngine.start(RuntimeEnvironment.getApplication())
        AdEngine.attachActivity(activity)
        assertEquals("Hall", AdEngine.status().screenName)
        assertEquals("H-1", AdEngine.status().screenCode)
        assertEquals(1, AdEngine.status().ads)
        // The start's sync went before the activity was attached; this one goes after.
        AdEngine.syncNow()
        // Two new bodies are expected: one from the start's sync and one from syncNow. The last
        // shows nothing, because the ad played just before is still inside its 10-minute
        // frequency.
        runUntil { server.bodies.size == before + 2 }
        assertEquals("[]", server.bodies.last().getJSONArray("showing").toString())
        assertEquals(1, server.bodies.map { it.getString("device_id") }.toSet().size)

        // A new process for another server starts with nothing of this one.
        resetEngine()
        // Saving a different URL before start makes the saved server differ from stateServer.
        Prefs(RuntimeEnvironment.getApplication()).serverUrl = "http://127.0.0.1:1"
        AdEngine.start(RuntimeEnvironment.getApplication())
        assertNull(AdEngine.status().screenName)
        assertEquals(0, AdEngine.status().ads)
    }
}
