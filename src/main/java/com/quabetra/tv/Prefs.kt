/*
 * Wraps one private SharedPreferences file holding the server URL, a per-install device id, and
 * the last state received from a server. Every property reads or writes the file on each access,
 * so nothing is cached in memory, and writes go through apply. clearServerState drops the
 * playlist, last-shown times and screen data. It leaves stateServer, deviceId and serverUrl
 * untouched.
 */
package com.quabetra.tv

import android.content.Context
import java.util.UUID
import kotlin.reflect.KProperty

/**
 * Ajustes y estado guardados del cliente, sobre SharedPreferences.
 * El estado del servidor (lista, últimas reproducciones, pantalla) vale solo
 * para [stateServer].
 */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("quabetra", Context.MODE_PRIVATE)

    /**
     * Returns the build's default server until a URL has been saved.
     */
    var serverUrl: String
        get() = sp.getString(SERVER_URL, null) ?: BuildConfig.DEFAULT_SERVER_URL
        set(value) = sp.edit().putString(SERVER_URL, value).apply()

    /** Id estable de esta instalación: se crea la primera vez y se conserva. */
    val deviceId: String
        get() = sp.getString(DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { sp.edit().putString(DEVICE_ID, it).apply() }

    /**
     * Each of these goes through Stored on every access. Assigning null to putString removes the
     * key, so a later read returns null.
     */
    var stateServer: String? by Stored(STATE_SERVER)
    var playlist: String? by Stored(PLAYLIST)
    var lastShown: String? by Stored(LAST_SHOWN)
    var screenName: String? by Stored(SCREEN_NAME)
    var screenCode: String? by Stored(SCREEN_CODE)

    /** Olvida lo que se guardó del servidor anterior. */
    fun clearServerState() {
        sp.edit()
            .remove(PLAYLIST)
            .remove(LAST_SHOWN)
            .remove(SCREEN_NAME)
            .remove(SCREEN_CODE)
            .apply()
    }

    /** Un texto guardado bajo [key]; null si no hay. */
    private inner class Stored(private val key: String) {
        operator fun getValue(thisRef: Any?, property: KProperty<*>): String? = sp.getString(key, null)
        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) =
            sp.edit().putString(key, value).apply()
    }

    private companion object {
        const val SERVER_URL = "server_url"
        const val DEVICE_ID = "device_id"
        const val STATE_SERVER = "state_server"
        const val PLAYLIST = "playlist"
        const val LAST_SHOWN = "last_shown"
        const val SCREEN_NAME = "screen_name"
        const val SCREEN_CODE = "screen_code"
    }
}
