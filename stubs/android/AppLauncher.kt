// Launcher for stubs/run-app: Robolectric is the host here, and this plays the system's part and
// no more. It builds MainActivity as Android would, creates the AdService the activity asked for,
// registers the decoder stand-in, types the server URL (-Dapp.server) into the server dialog as a
// user would, runs the main loop in real time for -Dapp.seconds, printing each change of the status
// lines, and writes a screenshot to target/screenshot.png.
package com.quabetra.tv

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AppLauncher {

    @Test
    fun run() {
        val server = System.getProperty("app.server") ?: error("-Dapp.server=URL is needed")
        val seconds = System.getProperty("app.seconds", "30").toLong()
        PassThroughDecoder.register()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric only records the activity's startService intent and runs no service, unlike
        // Android, which would run AdService itself; here it is built from that intent and
        // started.
        val started = shadowOf(activity.application).nextStartedService
        Robolectric.buildService(AdService::class.java, started).create().startCommand(0, 1)

        activity.findViewById<View>(R.id.btnServer).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(server)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val lines = listOf(R.id.statusServer, R.id.statusScreen, R.id.statusAds, R.id.statusMode)
            .map { activity.findViewById<TextView>(it) }
        val shown = HashMap<TextView, String>()
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Robolectric's main looper runs only when idled, unlike Android's; idling 10 ms, then
            // sleeping 10 ms, keeps its clock near real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
            for (line in lines) {
                val text = line.text.toString()
                if (shown.put(line, text) != text) println("[app] $text")
            }
        }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[app] screenshot: ${file.absolutePath}")
    }
}
