/*
 * Playback tests covering where ads are drawn, how a video ends, and how a failing video is
 * handled. The overlay test toggles Robolectric's overlay permission and follows the ad as it
 * moves between an extra window, seen through WindowManagerGlobal, and the activity's adLayer. The
 * video tests register PassThroughDecoder and read plays and showing lists from StandIn's recorded
 * bodies.
 */
package com.quabetra.tv

import android.view.WindowManagerGlobal
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaybackTest {
    private var server: StandIn? = null

    @Before fun setUp() = resetEngine()
    @After fun tearDown() { server?.close() }

    private fun serve(vararg ads: String) = StandIn(ads.toList()).also { server = it }

    /**
     * Counts only ImageViews that hold a drawable, so a view added before its image loads does not
     * count as shown.
     */
    private fun imagesUnder(view: android.view.View): Int = when (view) {
        is ImageView -> if (view.drawable != null) 1 else 0
        is android.view.ViewGroup -> (0 until view.childCount).sumOf { imagesUnder(view.getChildAt(it)) }
        else -> 0
    }

    @Test
    fun overlayWindowHoldsTheAdsWhileItMayDrawElseTheActivityDoes() {
        val server = serve(adJson(1, "full.png", """"duration_sec": 1, "frequency_min": 0,"""))
        ShadowSettings.setCanDrawOverlays(true)
        val activity = launch(server.url)
        val adLayer = activity.findViewById<FrameLayout>(R.id.adLayer)
        val windows = { WindowManagerGlobal.getInstance().windowViews }
        val before = windows().size
        // With the permission granted, exactly one new window appears and holds the only drawn
        // image, while the activity layer stays empty.
        runUntil { windows().size == before + 1 && imagesUnder(windows().last()) == 1 }
        assertEquals(0, imagesUnder(adLayer))

        ShadowSettings.setCanDrawOverlays(false)
        runUntil { imagesUnder(adLayer) == 1 }
        // After the permission is revoked, the image is in the activity and the window count is
        // back to where it started.
        assertEquals(before, windows().size)
        runUntil { activity.line(R.id.statusMode).endsWith("en la app") }
    }

    @Test
    fun videoWithoutDurationPlaysToItsEndAndIsRecorded() {
        PassThroughDecoder.register()
        val server = serve(adJson(4, "clip.mp4", """"duration_sec": 0, "frequency_min": 10,""", kind = "video"))
        launch(server.url)
        runUntil { server.playedIds() == listOf(4L) }
        // An empty showing list in the last body means nothing is on air once the video's play has
        // been recorded.
        assertEquals("[]", server.bodies.last().getJSONArray("showing").toString())
    }

    @Test
    fun videoThatFailsIsBackedOffAndItsFileInvalidated() {
        PassThroughDecoder.register()
        val server = serve(adJson(5, "bad.mp4", """"duration_sec": 0, "frequency_min": 0,""", kind = "video"))
        // Overwriting the served file with text lets the download succeed while playback fails.
        File(server.folder, "media/bad.mp4").writeText("not a video")
        launch(server.url)
        val file = mediaFile("m5.mp4")
        runUntil { file.exists() }
        runUntil { !file.exists() }
        // Downloaded again at the next sync, but kept off the air for a while, and never recorded.
        runUntil { file.exists() }
        // Two real seconds of running the looper give time for a repeated failure to delete the
        // file again, or for a play to be recorded.
        val later = System.currentTimeMillis() + 2_000
        runUntil { System.currentTimeMillis() > later }
        assertTrue(file.exists())
        assertEquals(emptyList<Long>(), server.playedIds())
    }
}
