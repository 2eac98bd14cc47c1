package com.quabetra.tv

import android.widget.FrameLayout

/**
 * Interfaz común de los reproductores de anuncio.
 */
interface AdHost {
    fun getContainer(): FrameLayout
    /**
     * The default does nothing, so hosts without an active state needn't override it.
     */
    fun setActive(active: Boolean) {}
}
