/*
 * Home screen that starts the background service and the ad engine, shows four status lines, and
 * lends its adLayer to the engine as a host. The engine's status arrives through a listener
 * registered in onResume and removed in onPause. That is the same window in which the activity is
 * attached as host, so it only hosts ads while in the foreground. The three buttons change the
 * server, open the overlay permission screen, or call AdEngine.identify.
 */
package com.quabetra.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Pantalla de inicio: arranca el servicio y el motor, muestra su estado y
 * sirve de host de los anuncios mientras está en primer plano.
 */
class MainActivity : Activity(), AdHost {
    private lateinit var statusServer: TextView
    private lateinit var statusScreen: TextView
    private lateinit var statusAds: TextView
    private lateinit var statusMode: TextView
    /**
     * Held in one field so that addListener and removeListener receive the same instance.
     */
    private val statusListener: (AdEngine.Status) -> Unit = { showStatus(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusServer = findViewById(R.id.statusServer)
        statusScreen = findViewById(R.id.statusScreen)
        statusAds = findViewById(R.id.statusAds)
        statusMode = findViewById(R.id.statusMode)

        AdService.start(this)
        AdEngine.start(this)

        findViewById<View>(R.id.btnServer).setOnClickListener { askServer() }
        findViewById<View>(R.id.btnOverlay).setOnClickListener { openOverlaySettings() }
        findViewById<View>(R.id.btnIdentify).setOnClickListener { AdEngine.identify() }
    }

    override fun onResume() {
        super.onResume()
        AdEngine.addListener(statusListener)
        AdEngine.attachActivity(this)
        // Paints the current status at once instead of waiting for the listener's next call.
        showStatus(AdEngine.status())
    }

    override fun onPause() {
        AdEngine.removeListener(statusListener)
        AdEngine.detachActivity(this)
        super.onPause()
    }

    override fun getContainer(): FrameLayout = findViewById(R.id.adLayer)

    private fun showStatus(s: AdEngine.Status) {
        // With connected false and error "HTTP 500", the line ends in "sin conexión (HTTP 500)".
        // With no error it ends in just "sin conexión".
        statusServer.text = "Servidor: ${s.serverUrl} · " +
            if (s.connected) "conectado" else "sin conexión${s.error?.let { " ($it)" } ?: ""}"
        statusScreen.text = "Pantalla: ${s.screenName ?: "—"} · código ${s.screenCode ?: "—"}"
        statusAds.text = "Anuncios: ${s.ads} · listos ${s.ready}"
        statusMode.text = "Modo: " + if (s.overlay) "sobre otras apps" else "en la app"
    }

    /** Pide la URL del servidor; un campo vacío no cambia nada. */
    private fun askServer() {
        val field = EditText(this).apply {
            setText(AdEngine.serverUrl())
            setSingleLine()
        }
        AlertDialog.Builder(this)
            .setTitle("Servidor")
            .setView(field)
            .setPositiveButton("Aceptar") { _, _ ->
                val url = field.text.toString().trim()
                // The text is trimmed first, so spaces around a URL are dropped and an all-blank
                // field leaves the saved server alone.
                if (url.isNotEmpty()) AdEngine.setServerUrl(url)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun openOverlaySettings() {
        // Before Android M there is no overlay permission screen, and OverlayHost.canDraw treats
        // overlays as allowed there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }
}
