/*
 * Shows ads in a full-screen window of its own above other apps, built on a single FrameLayout.
 * setActive adds that view to the WindowManager or removes it. The window is neither focusable nor
 * touchable, so input keeps reaching the app beneath. canDraw reports whether drawing over other
 * apps is allowed.
 */
package com.quabetra.tv

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * Host que dibuja los anuncios sobre las demás apps, en una ventana propia a
 * pantalla completa que no toma foco ni toques: la app de TV de abajo sigue
 * funcionando. La ventana está puesta solo mientras el host está activo.
 */
class OverlayHost(context: Context) : AdHost {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val container = FrameLayout(context)
    private var added = false

    override fun getContainer(): FrameLayout = container

    override fun setActive(active: Boolean) {
        // added mirrors whether the container is in the window manager. A repeated call with the
        // same value therefore does nothing, instead of adding the view twice or removing a view
        // that is absent.
        if (active == added) return
        if (active) windowManager.addView(container, params()) else windowManager.removeView(container)
        added = active
    }

    private fun params() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    )

    companion object {
        /** Si esta app puede dibujar sobre las demás. */
        fun canDraw(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
    }
}
