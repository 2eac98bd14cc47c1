/*
 * Shared helpers for the Robolectric tests: resetting the AdEngine object by reflection, running
 * the main looper until a condition holds, building ad JSON, serving a temp folder through
 * StandIn, and reading views. Tests call resetEngine before each case, and launch to save the
 * server URL and open MainActivity. StandIn's files decide what each sync returns: playlist.json,
 * commands.json and the media folder.
 */
package com.quabetra.tv

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SignageServer

/**
 * Puts the AdEngine object back as a new process has it. Robolectric keeps the object between
 * tests of one sandbox, and a test may restart the engine too.
 */
fun resetEngine() {
    // Reflection reaches private fields, so every name listed must match an AdEngine field
    // exactly, or getDeclaredField throws.
    fun field(name: String) = AdEngine::class.java.getDeclaredField(name).apply { isAccessible = true }
    // Lets a sync in flight finish, then drops whatever the old engine still has queued.
    (field("net").get(AdEngine) as ExecutorService).submit {}.get()
    (field("main").get(AdEngine) as Handler).removeCallbacksAndMessages(null)
    mapOf(
        "started" to false, "syncing" to false, "syncAgain" to false, "connected" to false,
        "lastError" to null, "pollMs" to 10_000L, "version" to null, "screenName" to null,
        "screenCode" to null, "ads" to emptyList<Ad>(), "activityHost" to null, "overlayHost" to null,
    ).forEach { (name, value) -> field(name).set(AdEngine, value) }
    // Cleared in place, so the engine keeps the same map and collection instances.
    listOf("lastShown", "failedUntil").forEach { (field(it).get(AdEngine) as MutableMap<*, *>).clear() }
    listOf("forced", "plays", "listeners").forEach { (field(it).get(AdEngine) as MutableCollection<*>).clear() }
}

/** Runs the main looper in small steps, close to real time, until [done] holds. */
fun runUntil(seconds: Int = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each step runs what the main looper has due within 10 ms, then sleeps 5 ms of real time
        // so network threads progress. By default the check fails with "timed out" after 15
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}

/** An ad of the API, as the server sends it. */
fun adJson(id: Long, media: String, extra: String = "", kind: String = "image") =
    """{"id": $id, "name": "ad$id", $extra "media": {"id": "m$id", "kind": "$kind", "url": "/media/$media"}}"""

/**
 * The signage stand-in with the sample's media, answering [ads] and recording each sync body;
 * [onSync] runs before each answer.
 */
class StandIn(ads: List<String>, onSync: () -> Unit = {}) : Closeable {
    val folder: File = Files.createTempDirectory("signage").toFile()
    val bodies = CopyOnWriteArrayList<JSONObject>()
    // Port 0 lets the system pick a free port, which url then reads back. Each body is recorded
    // before onSync runs, so a blocking onSync delays the reply but not the recording.
    private val server = SignageServer.start(0, folder.toPath()) { bodies.add(JSONObject(it)); onSync() }
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        // The path is relative to the tests' working directory.
        File("stubs/server/sample/media").copyRecursively(File(folder, "media"))
        playlist("1", ads)
    }

    // Every test relies on the screen Hall with code H-1 and on a 3-second poll. A new version
    // string marks a changed list.
    fun playlist(version: String, ads: List<String>) =
        File(folder, "playlist.json").writeText(
            """{"screen": {"name": "Hall", "code": "H-1"}, "poll_seconds": 3, "version": "$version", "ads": [${ads.joinToString()}]}""")

    fun commands(json: String) = File(folder, "commands.json").writeText(json)

    /** Ids of the ads in the plays of every sync so far. */
    fun playedIds(): List<Long> = bodies.flatMap { b ->
        b.getJSONArray("plays").let { p -> (0 until p.length()).map { p.getJSONObject(it).getLong("ad_id") } }
    }

    override fun close() {
        server.stop(0)
        folder.deleteRecursively()
    }
}

/** Where the app's media cache keeps [name]. */
fun mediaFile(name: String) = File(RuntimeEnvironment.getApplication().filesDir, "media/$name")

/** Opens the home screen as the launcher does, with the server setting pointing at [serverUrl]. */
fun launch(serverUrl: String): MainActivity {
    Prefs(RuntimeEnvironment.getApplication()).serverUrl = serverUrl
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun MainActivity.line(id: Int): String = findViewById<TextView>(id).text.toString()

/** Every text shown under [view]. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
