/*
 * Shows ads (image, GIF or video) and an info card in one view tree, which it moves onto whichever
 * AdHost is assigned. Each ad lives in a Slot stored under a position key. show() builds the
 * slot's view and starts decoding or playback, then sets an end timer. A timer, the end of a video
 * or a load failure reports through finish() to onFinished. remove() and clear() release players
 * and views, give up audio focus, and tell the host whether anything is still visible. All view
 * and slot state is touched on the main thread. Image decoding runs on one background thread and
 * posts its result back.
 */
package com.quabetra.tv

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Outline
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.PlayerView

import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.Executors

import kotlin.math.roundToInt

/**
 * Muestra los avisos (imagen, GIF o video) y las tarjetas de información
 * sobre el [AdHost] montado.
 */
class AdRenderer(
    context: Context,
    private val onFinished: (key: String, failed: Boolean) -> Unit,
) {
    /**
     * Wraps the application context in a Material theme so the views and the inflated player
     * layout get theme attributes without an Activity.
     */
    private val ctx = ContextThemeWrapper(
        context.applicationContext, android.R.style.Theme_Material_NoActionBar
    )
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so image decodes run one at a time in the order they were submitted.
     */
    private val decoder = Executors.newSingleThreadExecutor()
    private val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Una capa por posición: una esquina nunca tapa a la pantalla completa. */
    private val root = FrameLayout(ctx)
    private val bannerLayer = FrameLayout(ctx)
    private val fullLayer = FrameLayout(ctx)
    private val infoLayer = FrameLayout(ctx)

    /**
     * At most one Slot per key: show() removes whatever the key held before adding the new one.
     */
    private val slots = HashMap<String, Slot>()
    private var infoView: View? = null
    private val hideInfoTask = Runnable { hideInfo() }
    /**
     * Null means focus is not held; otherwise it holds the AudioFocusRequest on API 26+, or the
     * listener as a marker on older versions.
     */
    private var focusRequest: Any? = null
    private val focusListener = AudioManager.OnAudioFocusChangeListener { }

    /**
     * alive becomes false in remove(); pending decode results, timers and player callbacks check
     * it and do nothing for a removed slot.
     */
    class Slot(val ad: Ad, val forced: Boolean, val view: FrameLayout) {
        var player: ExoPlayer? = null
        var endTask: Runnable? = null
        var startedAt = System.currentTimeMillis()
        var alive = true
    }

    /** Dónde se monta el motor. Se puede cambiar en caliente. */
    var host: AdHost? = null
        set(value) {
            // clear() runs before detaching, so players and timers stop while the old host still
            // holds the views; the old host is then marked inactive and root is attached to the
            // new one, if any.
            if (value === field) return
            clear()
            (root.parent as? ViewGroup)?.removeView(root)
            field?.setActive(false)
            field = value
            value?.getContainer()?.addView(root, match())
        }

    init {
        // Children added later draw on top, so the info card sits above full-screen ads, which sit
        // above banners and corners.
        listOf(bannerLayer, fullLayer, infoLayer).forEach { root.addView(it, match()) }
    }

    fun slot(key: String): Slot? = slots[key]

    /**
     * A copy, so callers can iterate while show() or remove() change the live map; the Slot
     * objects themselves are shared.
     */
    fun slots(): Map<String, Slot> = HashMap(slots)

    /**
     * Follows HashMap order, which is not the order the ads were shown in.
     */
    fun showingIds(): List<Long> = slots.values.map { it.ad.id }

    /** Tamaño real de la pantalla principal; 1920×1080 si no se puede leer. */
    fun screenSize(): Point {
        val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // A null display leaves the point at 0×0, which the next check turns into the fallback
        // size.
        val display = dm.getDisplay(Display.DEFAULT_DISPLAY)
        val size = Point()
        display?.getRealSize(size)
        if (size.x <= 0 || size.y <= 0) size.set(1920, 1080)
        return size
    }

    // region Medios

    /** Reemplaza lo que se está mostrando para esa posición, con fundido. */
    fun show(key: String, ad: Ad, file: File, forced: Boolean) {
        // No fade here, so the old holder's timer and player stop before the new slot takes the
        // key.
        remove(key, animate = false)

        val screen = screenSize()

        val holder = FrameLayout(ctx)
        val slot = Slot(ad, forced, holder)
        // Registered before loading starts, because the decode and player callbacks compare
        // slots[key] with this slot by identity.
        slots[key] = slot

        val layer: FrameLayout
        val params: FrameLayout.LayoutParams

        if (ad.isFullscreen) {
            layer = fullLayer
            holder.setBackgroundColor(Color.BLACK)
            params = match()
        } else {
            layer = bannerLayer
            styleBanner(holder, ad)
            params = bannerParams(ad, screen)
        }

        // Entra transparente y aparece con fundido.
        holder.alpha = 0f
        layer.addView(holder, params)

        // Both paths add their content view as the holder's first child, which remove() relies on
        // to stop GIFs.
        if (ad.isVideo) playVideo(key, slot, file) else showImage(key, slot, file, screen)

        holder.animate().alpha(1f).setDuration(FADE_MS).start()

        // Un video sin duración se termina con su fin real (STATE_ENDED).
        if (ad.durationSec > 0 || !ad.isVideo) scheduleEnd(key, slot)

        // Only full-screen ads ask for audio focus; banners and corners play without it.
        if (ad.isFullscreen) requestAudioFocus()
        host?.setActive(true)
    }

    /** Vuelve al primer cuadro y reinicia el contador del aviso. */
    fun restart(key: String) {
        // Keys that show nothing are ignored.
        val slot = slots[key] ?: return
        slot.startedAt = System.currentTimeMillis()
        slot.player?.apply {
            seekTo(0)
            playWhenReady = true
        }
        // Without this, an unlooped video with durationSec 0 only ends at STATE_ENDED after the
        // seek; scheduleEnd cancels the previous timer, so restarting never leaves two timers.
        if (slot.ad.durationSec > 0 || !slot.ad.isVideo) scheduleEnd(key, slot)
    }

    fun remove(key: String, animate: Boolean = true) {
        // The slot leaves the map at once, even when the view still has to fade, so a new show()
        // on the same key is never blocked.
        val slot = slots.remove(key) ?: return
        slot.alive = false
        slot.endTask?.let { main.removeCallbacks(it) }
        val player = slot.player
        // Muting first silences the video during the fade; the player is released only in
        // teardown.
        player?.volume = 0f

        fun teardown() {
            player?.release()
            // Un GIF animado sigue corriendo hasta que se lo para.
            ((slot.view.getChildAt(0) as? ImageView)?.drawable as? Animatable)?.stop()
            (slot.view.parent as? ViewGroup)?.removeView(slot.view)
            // If a new ad has taken the full slot while this one faded, focus is kept for it.
            if (slots[Ad.FULL_SLOT] == null) abandonAudioFocus()
            updateActive()
        }

        // Fades only when the view is attached; otherwise it tears down at once.
        if (animate && slot.view.isAttachedToWindow) {
            slot.view.animate().alpha(0f).setDuration(FADE_MS).withEndAction { teardown() }.start()
        } else {
            teardown()
        }
    }

    fun clear() {
        // Iterates a snapshot of the keys because remove() changes the map.
        for (key in slots.keys.toList()) remove(key, animate = false)
        hideInfo()
    }

    // endregion

    // region Información

    fun showInfo(title: String, lines: List<String>, millis: Long = 10_000) {
        // Only one card at a time: a new card replaces the old one and cancels its hide timer.
        hideInfo()

        val pad = dp(32f).roundToInt()
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad * 2, pad, pad * 2, pad)
            background = GradientDrawable().apply {
                setColor(Color.argb(242, 16, 16, 26))
                cornerRadius = dp(24f)
                setStroke(dp(1f).roundToInt(), Color.argb(40, 255, 255, 255))
            }
            elevation = dp(12f)
        }

        card.addView(label("Quabetra", 18f, bold = false, color = Color.argb(170, 255, 255, 255)))
        card.addView(label(title, 40f, bold = true, color = Color.WHITE))
        // The first line is larger and bold (30 sp); the rest use 18 sp.
        lines.forEachIndexed { i, line ->
            card.addView(label(line, if (i == 0) 30f else 18f, bold = i == 0,
                color = Color.argb(225, 255, 255, 255)))
        }

        infoLayer.addView(card, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
        infoView = card
        host?.setActive(true)
        // The card hides itself after millis; hideInfo() cancels this if the card goes away
        // earlier.
        main.postDelayed(hideInfoTask, millis)
    }

    private fun hideInfo() {
        main.removeCallbacks(hideInfoTask)
        infoView?.let { infoLayer.removeView(it) }
        infoView = null
        updateActive()
    }

    private fun updateActive() {
        // Counts children, not slots, so a view that is still fading keeps the host active until
        // its teardown.
        host?.setActive(
            bannerLayer.childCount + fullLayer.childCount + infoLayer.childCount > 0)
    }

    // endregion

    // region Fin, con o sin video

    private fun scheduleEnd(key: String, slot: Slot) {
        // Cancels the previous timer, so restarting never leaves two timers.
        slot.endTask?.let { main.removeCallbacks(it) }
        // E.g. an image with durationSec 0 ends after 10 s (10 000 ms); one with durationSec 15
        // ends after 15 000 ms.
        val secs = if (slot.ad.durationSec > 0) slot.ad.durationSec else DEFAULT_IMAGE_SECONDS
        slot.endTask = Runnable { finish(key, slot, failed = false) }
        main.postDelayed(slot.endTask!!, secs * 1000L)
    }

    private fun finish(key: String, slot: Slot, failed: Boolean) {
        // Si ya se reemplazó por otro, llegó tarde: no terminar lo de encima.
        if (slots[key] !== slot || !slot.alive) return
        slot.endTask?.let { main.removeCallbacks(it) }
        // finish() does not remove the slot; that is up to onFinished, so the ad stays on screen
        // until the caller acts.
        onFinished(key, failed)
    }

    // endregion

    // region Estilo y dimensión

    private fun styleBanner(box: FrameLayout, ad: Ad) {
        // Corner ads get rounded clipping and a shadow; strips get a dark translucent backing
        // instead.
        if (ad.isCorner) {
            val radius = dp(12f)
            box.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            box.clipToOutline = true
            box.elevation = dp(8f)
        } else {
            box.setBackgroundColor(Color.argb(160, 0, 0, 0))
        }
    }

    /**
     * Tamaño y lugar de un aviso que no ocupa toda la pantalla: las franjas
     * toman el porcentaje de su lado; las esquinas, un 16:9 de ese porcentaje
     * del ancho, separado del borde.
     */
    private fun bannerParams(ad: Ad, screen: Point): FrameLayout.LayoutParams {
        // E.g. sizePct 20 on a 1920×1080 screen gives a bottom strip 216 px tall across the full
        // width.
        val fraction = ad.sizePct / 100f
        when (ad.position) {
            "bottom" -> return FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (screen.y * fraction).roundToInt(), Gravity.BOTTOM)
            "top" -> return FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (screen.y * fraction).roundToInt(), Gravity.TOP)
            "left" -> return FrameLayout.LayoutParams(
                (screen.x * fraction).roundToInt(), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START)
            "right" -> return FrameLayout.LayoutParams(
                (screen.x * fraction).roundToInt(), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END)
        }
        // Any other position is treated as a corner, e.g. "top-left": sizePct 25 gives a 480×270
        // box; "top" alone is handled above.
        val width = (screen.x * fraction).roundToInt()
        val vertical = if (ad.position.startsWith("top")) Gravity.TOP else Gravity.BOTTOM
        val horizontal = if (ad.position.endsWith("left")) Gravity.START else Gravity.END
        return FrameLayout.LayoutParams(
            width,
            (width * 9f / 16f).roundToInt(),
            vertical or horizontal,
        ).apply {
            // The margin is 3% of the screen height on every side, e.g. 1080 × 0.03 = 32.4,
            // rounded to 32 px.
            val m = (screen.y * 0.03f).roundToInt()
            setMargins(m, m, m, m)
        }
    }

    /** Ajusta el alto de una esquina a la proporción real del contenido. */
    private fun fitAspect(slot: Slot, aspect: Float) {
        // Strips are skipped because their width or height is MATCH_PARENT (negative), not a size
        // to divide.
        if (!slot.ad.isCorner || aspect <= 0f || !slot.alive) return
        val params = slot.view.layoutParams ?: return
        // Keeps the corner's width and changes only its height, e.g. 480 px wide at aspect 4:3
        // becomes 360 px tall.
        val height = (params.width / aspect).roundToInt()
        if (height == params.height) return
        params.height = height
        slot.view.layoutParams = params
    }

    // endregion

    // region Imagen y GIF

    private fun showImage(key: String, slot: Slot, file: File, screen: Point) {
        val view = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        slot.view.addView(view, match())

        // A decode error is logged and turned into null, which then reports the slot as failed.
        decoder.execute {
            val drawable = runCatching { decode(file, screen.x, screen.y) }
                .onFailure { Log.w("Quabetra", "No se pudo abrir la imagen de \"${slot.ad.name}\"", it) }
                .getOrNull()
            main.post {
                // The slot may have been removed or replaced while decoding, in which case the
                // result is dropped.
                if (!slot.alive) return@post
                if (drawable == null) return@post finish(key, slot, failed = true)
                view.setImageDrawable(drawable)
                (drawable as? Animatable)?.start()
                val h = drawable.intrinsicHeight
                // An intrinsic height of 0 or less, as with some drawables, leaves the 16:9
                // default box alone.
                if (h > 0) fitAspect(slot, drawable.intrinsicWidth.toFloat() / h)
            }
        }
    }

    /**
     * Decodifica submuestreando hasta cerca del tamaño pedido, para no tener
     * en memoria una imagen mucho más grande de lo que se puede mostrar.
     */
    private fun decode(file: File, maxW: Int, maxH: Int): Drawable =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28+ a GIF decodes to an animated drawable that implements Animatable; the
            // BitmapFactory path only yields a still bitmap.
            ImageDecoder.decodeDrawable(ImageDecoder.createSource(file)) { decoder, info, _ ->
                decoder.setTargetSampleSize(sampleSize(
                    info.size.width, info.size.height, maxW, maxH
                ))
            }
        } else {
            // This first pass reads only the dimensions into bounds, without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxW, maxH)
            }
            // An unreadable file returns null; the exception reaches the runCatching in showImage.
            val bitmap = BitmapFactory.decodeFile(file.path, opts)
                ?: throw IOException("Imagen inválida")
            BitmapDrawable(ctx.resources, bitmap)
        }

    private fun sampleSize(w: Int, h: Int, maxW: Int, maxH: Int): Int {
        var out = 1
        // Halves while the next halving still fits, e.g. 7680×4320 for a 1920×1080 screen: 2 gives
        // 3840×2160, 4 gives 1920×1080, 8 is too small, so 4 is returned.
        while (w / (out * 2) >= maxW && h / (out * 2) >= maxH) out *= 2
        return out
    }

    // endregion

    // region Video

    private fun newPlayer(): ExoPlayer {
        // Los decodificadores por hardware primero; si uno falla, ExoPlayer
        // prueba con el siguiente.
        val selector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                .sortedBy { it.softwareOnly }
        }
        val renderers = DefaultRenderersFactory(ctx)
            .setMediaCodecSelector(selector)
            .setEnableDecoderFallback(true)

        return ExoPlayer.Builder(ctx, renderers).build()
    }

    private fun playVideo(key: String, slot: Slot, file: File) {
        // Inflated without attaching, so the holder adds it with match() as its first child.
        val view = LayoutInflater.from(ctx).inflate(R.layout.ad_player, slot.view, false) as PlayerView
        slot.view.addView(view, match())

        val player = newPlayer().also { slot.player = it }
        view.player = player
        player.volume = if (slot.ad.muted) 0f else 1f
        // With a duration, the video loops and the timer ends it; without one, it plays once and
        // STATE_ENDED ends it.
        player.repeatMode = if (slot.ad.durationSec > 0) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Never fires while REPEAT_MODE_ONE is looping, so timed videos end only through
                // scheduleEnd.
                if (state == Player.STATE_ENDED) finish(key, slot, failed = false)
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.w("Quabetra", "No se pudo reproducir el video de \"${slot.ad.name}\"", error)
                finish(key, slot, failed = true)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.height > 0) {
                    // Uses the display aspect, not the coded one, e.g. 1440×1080 with pixel ratio
                    // 4/3 gives 1920/1080 ≈ 1.78.
                    val aspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                    fitAspect(slot, aspect)
                }
            }
        })

        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        player.prepare()
        player.playWhenReady = true
    }

    // endregion

    // region Audio

    /** Pide el foco transitorio, sin duck, para los avisos de pantalla completa. */
    private fun requestAudioFocus() {
        // Focus is requested once; later full-screen ads reuse it until abandonAudioFocus() runs.
        if (focusRequest != null) return
        focusRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build())
                setOnAudioFocusChangeListener(focusListener)
            }.build().also { audio.requestAudioFocus(it) }
        } else {
            @Suppress("DEPRECATION")
            audio.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            // On older versions there is no request object, so the listener is stored to mark
            // focus as held.
            focusListener
        }
    }

    private fun abandonAudioFocus() {
        val request = focusRequest ?: return
        focusRequest = null
        // The type check picks the matching abandon call for whatever requestAudioFocus stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request is AudioFocusRequest) {
            audio.abandonAudioFocusRequest(request)
        } else {
            @Suppress("DEPRECATION")
            audio.abandonAudioFocus(focusListener)
        }
    }

    // endregion

    private fun label(text: String, sp: Float, bold: Boolean, color: Int) = TextView(ctx).apply {
        this.text = text
        textSize = sp
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setPadding(0, dp(4f).roundToInt(), 0, dp(4f).roundToInt())
    }

    /**
     * Converts dp to pixels using the display density, e.g. dp(32f) is 64 px at density 2.0.
     */
    private fun dp(value: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value, ctx.resources.displayMetrics)

    private fun match() = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

    private companion object {
        const val DEFAULT_IMAGE_SECONDS = 10
        const val FADE_MS = 350L
        const val MATCH = -1
        const val WRAP = -2
    }
}
