package com.quabetra.tv

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * El cerebro del cliente: sincroniza con el servidor, mantiene la caché de
 * media, decide qué anuncio toca en cada momento (Scheduler) y lo reproduce,
 * y registra reproducciones para enviarlas de vuelta.
 *
 * - Cada [pollMs] ms (o [RETRY_MS] sin conexión) se hace POST /api/device/sync
 *   con el estado y se aplican la lista y los comandos de la respuesta.
 * - Solo se eligen anuncios cuya media ya está lista en la caché.
 * - Las reproducciones enviadas salen del registro pendiente solo cuando la
 *   respuesta llega bien.
 */
object AdEngine {
    private const val FORCED_TTL_MS = 2 * 60 * 1000L
    private const val FAILED_BACKOFF_MS = 60_000L
    private const val RETRY_MS = 5_000L

    data class Status(
        val connected: Boolean,
        val error: String?,
        val screenName: String?,
        val screenCode: String?,
        val ads: Int,
        val ready: Int,
        val overlay: Boolean,
        val serverUrl: String,
    )

    private lateinit var app: Context
    private lateinit var prefs: Prefs
    private lateinit var cache: MediaCache
    private lateinit var renderer: AdRenderer

    private val main = Handler(Looper.getMainLooper())
    private val net = Executors.newSingleThreadExecutor()

    private var started = false
    private var activityHost: AdHost? = null
    private var overlayHost: OverlayHost? = null

    // Estado de sync.
    private var syncing = false
    private var syncAgain = false
    private var connected = false
    private var lastError: String? = null
    private var pollMs = 10_000L
    private var version: String? = null
    private var screenName: String? = null
    private var screenCode: String? = null

    // Lista y reproducción.
    private var ads: List<Ad> = emptyList()
    private val lastShown = HashMap<Long, Long>()
    private val failedUntil = HashMap<Long, Long>()
    private val forced = ArrayList<Pair<Ad, Long>>()
    private val plays = ArrayList<JSONObject>() // registro pendiente de envío
    private val listeners = CopyOnWriteArrayList<(Status) -> Unit>()

    private val tickTask = object : Runnable {
        override fun run() {
            try { step() } catch (e: Throwable) { Log.e("Quabetra", "Error en el ciclo de anuncios", e) }
            // Reposted even after an error, so the cycle keeps running every second.
            main.postDelayed(this, 1_000)
        }
    }
    private val syncTask = Runnable { syncNow() }

    fun start(context: Context) {
        // Repeated calls do nothing.
        if (started) return
        started = true
        app = context.applicationContext
        prefs = Prefs(app)
        cache = MediaCache(app)
        renderer = AdRenderer(app, ::onSlotFinished)
        restoreState()
        main.post(tickTask)
        syncNow()
    }

    // --- Estado -------------------------------------------------------------

    fun status(): Status {
        val ready = ads.count { cache.isReady(it) }
        return Status(
            connected, lastError, screenName, screenCode,
            ads.size, ready, OverlayHost.canDraw(app), prefs.serverUrl,
        )
    }

    fun addListener(l: (Status) -> Unit) = listeners.add(l)
    fun removeListener(l: (Status) -> Unit) = listeners.remove(l)

    fun serverUrl(): String = prefs.serverUrl

    /** Cambia el servidor. Olvida la lista del anterior. */
    fun setServerUrl(url: String) {
        // The same URL keeps all state and only forces a sync.
        if (url == prefs.serverUrl) { syncNow(); return }
        prefs.serverUrl = url
        resetServerState()
        connected = false
        lastError = null
        notifyStatus()
        syncNow()
    }

    // Estado del servidor anterior fuera: su lista y reproducciones
    // pendientes no sirven para el nuevo.
    private fun resetServerState() {
        renderer.clear()
        ads = emptyList()
        version = null
        lastShown.clear()
        failedUntil.clear()
        forced.clear()
        plays.clear()
        screenName = null
        screenCode = null
        prefs.clearServerState()
        // Records which server the saved state belongs to. restoreState checks this.
        prefs.stateServer = prefs.serverUrl
    }

    // --- Host de superposición ----------------------------------------------

    fun attachActivity(host: AdHost) {
        activityHost = host
        if (started) step()
    }

    fun detachActivity(host: AdHost) {
        if (activityHost === host) activityHost = null
        if (started) updateHost()
    }

    /** Identificación en pantalla: nombre, código y servidor. */
    fun identify() {
        if (!started) return
        updateHost()
        val server = prefs.serverUrl.removePrefix("http://").removePrefix("https://")
        renderer.showInfo(
            screenName ?: "Pantalla",
            listOf("Código ${screenCode ?: "—"}", server),
        )
    }

    // --- Ciclo de selección del anuncio -------------------------------------

    private fun step() {
        updateHost()
        val now = System.currentTimeMillis()
        // A forced entry whose media never becomes ready is dropped after 2 minutes. Entries are
        // kept while there is no host.
        forced.removeAll { now - it.second > FORCED_TTL_MS }
        if (renderer.host == null) return

        // Forzados mandan sobre todo.
        val fit = forced.iterator()
        while (fit.hasNext()) {
            val ad = fit.next().first
            if (cache.isReady(ad)) {
                fit.remove()
                // A forced ad takes over its slot even if it is busy. The displaced ad's play is
                // recorded first, then it is removed without fading.
                renderer.slot(ad.slot)?.let { recordPlay(it, now); renderer.remove(ad.slot, animate = false) }
                renderer.show(ad.slot, ad, cache.fileFor(ad), forced = true)
            }
        }

        val cal = Calendar.getInstance()
        for (slot in Ad.SLOTS) {
            // Only empty slots get a new pick. Running ads are left until they finish.
            if (renderer.slot(slot) != null) continue
            val next = pick(slot, now, cal)
            if (next != null) renderer.show(slot, next, cache.fileFor(next), forced = false)
        }
    }

    private fun pick(slot: String, now: Long, cal: Calendar): Ad? =
        Scheduler.pick(
            ads.filter { it.slot == slot }, now, cal, lastShown,
        ) { cache.isReady(it) && (failedUntil[it.id] ?: 0L) < now }

    /** El reproductor avisa que una ranura terminó (o falló). */
    private fun onSlotFinished(slot: String, failed: Boolean) {
        val current = renderer.slot(slot) ?: return
        val now = System.currentTimeMillis()
        // Both failures and completed plays update lastShown, and it is persisted, so rotation
        // survives a restart.
        lastShown[current.ad.id] = now
        saveLastShown()
        if (failed) {
            // Fuera de circulación un rato y su caché se invalida.
            failedUntil[current.ad.id] = now + FAILED_BACKOFF_MS
            cache.invalidate(current.ad)
        } else {
            recordPlay(current, now)
            // Si el siguiente elegido es el mismo anuncio, se reinicia el
            // reproductor en su sitio en vez de quitarlo.
            if (!current.forced) {
                val next = pick(slot, now, Calendar.getInstance())
                // Compares raw content, not just the id. Only an identical ad is restarted in
                // place; forced ads always leave the slot.
                if (next != null && next.raw == current.ad.raw) {
                    renderer.restart(slot)
                    return
                }
            }
        }
        renderer.remove(slot)
        // step runs on a later main-loop turn, not inside the renderer's callback.
        main.post { step() }
    }

    private fun updateHost() {
        val canDraw = OverlayHost.canDraw(app)
        // The overlay host is preferred while the permission is granted. When it is revoked, the
        // host falls back to the activity or to null.
        if (canDraw && overlayHost == null) overlayHost = OverlayHost(app)
        if (!canDraw) overlayHost = null
        renderer.host = overlayHost ?: activityHost
    }

    private fun recordPlay(slot: AdRenderer.Slot, now: Long) {
        plays.add(JSONObject()
            .put("ad_id", slot.ad.id)
            .put("ts", slot.startedAt / 1000)
            .put("seconds", (now - slot.startedAt) / 1000.0))
        // Tope del registro pendiente: se descarta la más antigua.
        if (plays.size > 500) plays.removeAt(0)
    }

    // --- Sincronización con el servidor --------------------------------------

    /** Lanza un sync ya. */
    fun syncNow() {
        if (!started) return
        // Cancels the scheduled poll so a manual sync never leaves a second one queued.
        main.removeCallbacks(syncTask)
        // A sync requested while another is running is merged into one follow-up that starts as
        // soon as the current one ends.
        if (syncing) { syncAgain = true; return }
        syncing = true
        // The body is built on the main thread, so the network thread only does the HTTP call and
        // all state changes happen back on main.
        val body = buildBody()
        // Only the plays included in this body are counted. Plays recorded while the request is in
        // flight stay pending for the next sync.
        val sentPlays = plays.size
        val server = prefs.serverUrl
        val url = server.trimEnd('/') + "/api/device/sync"
        net.execute {
            val result = runCatching { Api.postJson(url, body) }
            main.post {
                syncing = false
                // The reply of a server that was replaced meanwhile belongs to none of this state.
                if (server == prefs.serverUrl) result.onSuccess { onSynced(it, sentPlays) }
                    .onFailure { onSyncFailed(it) }
                if (syncAgain) { syncAgain = false; syncNow() }
                else main.postDelayed(syncTask, if (connected) pollMs else RETRY_MS)
            }
        }
    }

    private fun buildBody(): JSONObject {
        val size = renderer.screenSize()
        val model = Build.MODEL
        val brand = Build.MANUFACTURER
        // If brand is "xiaomi" and model is "Mi Box", the result is "Xiaomi Mi Box". A model that
        // already starts with the brand is kept as is.
        val nice = if (model.startsWith(brand, ignoreCase = true)) model
        else "${brand.replaceFirstChar { it.uppercase() }} $model"
        return JSONObject()
            .put("device_id", prefs.deviceId)
            .put("name", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                Settings.Global.getString(app.contentResolver, Settings.Global.DEVICE_NAME) else null)
            .put("platform", "android")
            .put("model", nice)
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("overlay", OverlayHost.canDraw(app))
            .put("width", size.x)
            .put("height", size.y)
            .put("showing", JSONArray(renderer.showingIds()))
            .put("plays", JSONArray(plays.toList()))
    }

    private fun onSynced(response: JSONObject, sentPlays: Int) {
        // Entregadas: fuera del registro pendiente.
        repeat(minOf(sentPlays, plays.size)) { plays.removeAt(0) }

        connected = true
        lastError = null

        response.optJSONObject("screen")?.let {
            screenName = it.optString("name")
            screenCode = it.optString("code")
            prefs.screenName = screenName
            prefs.screenCode = screenCode
        }
        // The value is clamped to 3..300 s. For example, 1 gives 3000 ms and 600 gives 300000 ms.
        pollMs = response.optLong("poll_seconds", 10).coerceIn(3, 300) * 1000

        val newVersion = response.optString("version")
        // The list is only reapplied and saved when the version string changes.
        if (newVersion != version) {
            val arr = response.optJSONArray("ads") ?: JSONArray()
            applyPlaylist(Ad.parseList(arr), newVersion)
            prefs.playlist = JSONObject()
                .put("version", newVersion).put("ads", arr).toString()
        }

        response.optJSONArray("commands")?.let { cmds ->
            for (i in 0 until cmds.length()) handleCommand(cmds.getJSONObject(i))
        }

        // Descargar lo que falte (también los forzados pendientes).
        val wanted = ads + forced.map { it.first }
        // The callback re-posts to the main thread so notifyStatus and step run there.
        cache.ensure(wanted, prefs.serverUrl) {
            main.post { notifyStatus(); step() }
        }
        notifyStatus()
        step()
    }

    private fun onSyncFailed(error: Throwable) {
        connected = false
        lastError = error.message ?: error.javaClass.simpleName
        Log.w("Quabetra", "Sin conexión con ${prefs.serverUrl}: $lastError")
        notifyStatus()
    }

    private fun applyPlaylist(newAds: List<Ad>, newVersion: String) {
        ads = newAds
        version = newVersion
        // Lo que ya no esté en la lista sale del aire.
        for ((slot, current) in renderer.slots()) {
            // Forced ads stay on air even if they are missing from the new list.
            if (!current.forced && newAds.none { it.raw == current.ad.raw }) {
                renderer.remove(slot)
            }
        }
        // Keeps files for the new list, pending forced ads and anything still on screen.
        // Everything else can be deleted.
        cache.prune(
            newAds.map { it.fileName } +
                forced.map { it.first.fileName } +
                renderer.slots().values.map { it.ad.fileName }
        )
    }

    private fun handleCommand(command: JSONObject) {
        when (command.optString("type")) {
            "show" -> command.optJSONObject("ad")?.let { runCatching { Ad.parse(it) }.getOrNull() }?.let { ad ->
                forced.removeAll { it.first.id == ad.id }
                forced.add(ad to System.currentTimeMillis())
            }
            "identify" -> identify()
        }
    }

    // --- Persistencia ---------------------------------------------------------

    private fun restoreState() {
        // State saved for another server is discarded at startup instead of loaded.
        if (prefs.stateServer != prefs.serverUrl) {
            // Estado de otro servidor: borrado.
            prefs.clearServerState()
            prefs.stateServer = prefs.serverUrl
            return
        }
        // Corrupt saved JSON is ignored and the engine starts with an empty list.
        prefs.playlist?.let { raw ->
            runCatching {
                val o = JSONObject(raw)
                ads = Ad.parseList(o.optJSONArray("ads"))
                version = o.optString("version")
            }
        }
        prefs.lastShown?.let { raw ->
            runCatching {
                val o = JSONObject(raw)
                // JSON keys are strings, so ad ids are converted back to Long.
                for (key in o.keys()) lastShown[key.toLong()] = o.getLong(key)
            }
        }
        screenName = prefs.screenName
        screenCode = prefs.screenCode
    }

    private fun saveLastShown() {
        val o = JSONObject()
        for ((id, ts) in lastShown) o.put(id.toString(), ts)
        prefs.lastShown = o.toString()
    }

    private fun notifyStatus() {
        if (listeners.isEmpty()) return
        val s = status()
        for (l in listeners) l(s)
    }
}
