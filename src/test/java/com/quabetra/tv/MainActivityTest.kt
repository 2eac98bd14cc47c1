/*
 * Robolectric tests of the home screen, driving the real AdEngine against a StandIn server that
 * serves one ad and records every sync body. Each test resets the engine first, then launches the
 * activity with the server setting pointing at the server under test. It waits with runUntil for
 * background work to show on screen or in the recorded bodies. typeServer uses the real dialog and
 * its positive button, so the dialog's own trimming is exercised.
 */
package com.quabetra.tv

import android.app.AlertDialog
import android.app.Notification
import android.provider.Settings
import android.view.View
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * A 10-minute frequency keeps the single ad from playing twice within one test.
     */
    private val server = StandIn(listOf(adJson(1, "full.png", """"frequency_min": 10,""")))

    @Before fun setUp() = resetEngine()
    @After fun tearDown() = server.close()

    @Test
    fun startShowsHomeAndStartsServiceAndEngine() {
        val activity = launch(server.url)
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(AdService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(AdService::class.java, started).create().get()
        // The started Intent is used to build the service, to check that it runs in the foreground
        // with an ongoing notification.
        assertTrue(shadowOf(service).lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(activity.line(R.id.statusServer).contains(server.url))
        // A recorded body confirms that the engine really synced with the configured server.
        runUntil { server.bodies.isNotEmpty() }
    }

    @Test
    fun serverDialogSetsTheServerAndTheStatusLinesFollowItsSync() {
        // An unreachable local port fails the first sync, so the status shows an error in
        // parentheses before the dialog switches servers.
        val activity = launch("http://127.0.0.1:1")
        runUntil { activity.line(R.id.statusServer).contains("sin conexión (") }
        // The padding spaces check that the dialog trims its input before saving.
        typeServer(activity, "  ${server.url}  ")
        runUntil { activity.line(R.id.statusAds) == "Anuncios: 1 · listos 1" }
        assertEquals("Servidor: ${server.url} · conectado", activity.line(R.id.statusServer))
        assertEquals("Pantalla: Hall · código H-1", activity.line(R.id.statusScreen))
        assertEquals("Modo: en la app", activity.line(R.id.statusMode))
    }

    @Test
    fun emptyServerFieldChangesNothing() {
        val activity = launch(server.url)
        typeServer(activity, "   ")
        // A blank field must leave in place the URL that launch saved.
        assertEquals(server.url, AdEngine.serverUrl())
    }

    @Test
    fun overlayButtonOpensThePermissionScreen() {
        val activity = launch(server.url)
        activity.findViewById<View>(R.id.btnOverlay).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        // The data is this app's package URI, so the settings screen opens this app's own entry.
        assertEquals("package:com.quabetra.tv", intent.dataString)
    }

    @Test
    fun identifyShowsTheCardWithScreenCodeAndServer() {
        val activity = launch(server.url)
        runUntil { activity.line(R.id.statusScreen).contains("Hall") }
        activity.findViewById<View>(R.id.btnIdentify).performClick()
        val shown = texts(activity.findViewById(R.id.adLayer))
        // The identify card is expected to show the screen name, the code prefixed with "Código",
        // and the server URL without its http scheme.
        assertTrue(shown.toString(), shown.containsAll(listOf("Hall", "Código H-1", server.url.removePrefix("http://"))))
    }

    private fun typeServer(activity: MainActivity, text: String) {
        activity.findViewById<View>(R.id.btnServer).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }
}
