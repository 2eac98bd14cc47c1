/*
 * Tests of the sync cycle against StandIn: fetching the list, downloading and pruning media,
 * resending plays after failures, dropping a replaced server's reply, and server commands. The
 * server's answers change mid-test by rewriting playlist.json or commands.json in its folder. The
 * engine's reactions are read from AdEngine.status(), the media cache folder, and the recorded
 * request bodies.
 */
package com.quabetra.tv

import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyncTest {
    /**
     * A 10-minute frequency makes each ad play once per test, so playedIds can be compared as
     * exact lists.
     */
    private val full = adJson(1, "full.png", """"duration_sec": 1, "frequency_min": 10,""")
    private val strip = adJson(2, "strip.png", """"format": "banner", "duration_sec": 1, "frequency_min": 10,""")
    private val server = StandIn(listOf(full, strip))

    @Before fun setUp() = resetEngine()
    @After fun tearDown() = server.close()

    @Test
    fun syncGetsTheListDownloadsItsMediaAndSendsPlaysOnce() {
        launch(server.url)
        runUntil { AdEngine.status().ready == 2 }
        assertTrue(AdEngine.status().connected)
        runUntil { server.playedIds().containsAll(listOf(1L, 2L)) }
        // Each play goes once: the server answered, so it left the pending list.
        AdEngine.syncNow()
        val bodies = server.bodies.size
        runUntil { server.bodies.size > bodies }
        // After a further sync, each id still appears once across all bodies, so answered plays
        // are not sent again.
        assertEquals(listOf(1L, 2L), server.playedIds().sorted())
        assertEquals(1, server.bodies.map { it.getString("device_id") }.toSet().size)
    }

    @Test
    fun playsStayPendingWhileTheServerFails() {
        launch(server.url)
        runUntil { AdEngine.status().ready == 2 }
        // Without playlist.json the server answers HTTP 500, as the status later shows. Both plays
        // keep going out in every failing sync.
        File(server.folder, "playlist.json").delete()
        runUntil { server.bodies.last().getJSONArray("plays").length() == 2 }
        runUntil { AdEngine.status().error == "HTTP 500" }
        assertFalse(AdEngine.status().connected)
        // The plays that the failing server got are sent again once it answers.
        server.playlist("1", listOf(full, strip))
        runUntil { AdEngine.status().connected }
        assertEquals(2, server.bodies.last().getJSONArray("plays").length())
        // Switching to an unreachable port must clear connected and set an error.
        AdEngine.setServerUrl("http://127.0.0.1:1")
        runUntil { AdEngine.status().error != null }
        assertFalse(AdEngine.status().connected)
    }

    @Test
    fun failedDownloadLeavesOnlyThatAdNotReadyAndDroppedAdsArePruned() {
        File(server.folder, "media/full.png").copyTo(File(server.folder, "media/logo"))
        val logo = """{"id": 5, "media": {"id": "m5", "url": "${server.url}/media/logo"}}"""
        // Ad 3 names a file the server lacks, ad 4 carries a query string, and ad 5 uses an
        // absolute URL to a path without an extension.
        server.playlist("1", listOf(full, strip, adJson(3, "missing.png"), adJson(4, "full.png?v=2"), logo))
        launch(server.url)
        // Four of the five become ready, so the one failed download does not hold up the others.
        runUntil { AdEngine.status().ready == 4 }
        assertFalse(mediaFile("m3.png").exists())
        // The name takes the extension of the URL's path alone, or "bin" when it has none.
        assertTrue(mediaFile("m4.png").exists() && mediaFile("m5.bin").exists())
        assertEquals(5, AdEngine.status().ads)
        server.playlist("2", listOf(full))
        // Version 2 keeps only ad 1, so ad 2's file is pruned while ad 1's stays.
        runUntil { !mediaFile("m2.png").exists() }
        assertTrue(mediaFile("m1.png").exists())
    }

    @Test
    fun aReplyFromTheServerReplacedMeanwhileIsDropped() {
        val held = CountDownLatch(1)
        // The old server holds its reply on the latch until the engine has switched to the other
        // server.
        StandIn(listOf(full)) { held.await() }.use { old ->
            launch(old.url)
            runUntil { old.bodies.isNotEmpty() }
            AdEngine.setServerUrl(server.url)
            held.countDown()
            // The new server serves two ads and the old one serves one, so a count of 2 shows
            // which reply was kept.
            runUntil { AdEngine.status().connected }
            // Both answer version "1", so the old list would stand in for the new server's.
            assertEquals(2, AdEngine.status().ads)
        }
    }

    @Test
    fun showCommandForcesItsAdAndIdentifyShowsTheCard() {
        val activity = launch(server.url)
        runUntil { server.bodies.isNotEmpty() }
        // The show command carries a banner ad 9 for the top-left corner. identify puts the screen
        // card on the activity layer.
        server.commands("""[{"type": "show", "ad": ${adJson(9, "corner.png", """"format": "banner", "position": "top_left",""")}},
            {"type": "identify"}]""")
        AdEngine.syncNow()
        runUntil { texts(activity.findViewById(R.id.adLayer)).contains("Hall") }
        // Ad 9 must then appear in the showing list of a later sync body.
        runUntil { server.bodies.last().getJSONArray("showing").toString().contains("9") }
    }
}
