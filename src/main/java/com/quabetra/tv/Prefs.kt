package com.quabetra.tv

import android.content.Context
import java.util.UUID

/**
 * Ajustes y estado guardados del cliente, sobre SharedPreferences.
 * El estado del servidor (lista, últimas reproducciones, pantalla) vale solo
 * para [stateServer].
 */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("quabetra", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = sp.getString(SERVER_URL, null) ?: BuildConfig.DEFAULT_SERVER_URL
        set(value) = sp.edit().putString(SERVER_URL, value).apply()

    /** Id estable de esta instalación: se crea la primera vez y se conserva. */
    val deviceId: String
        get() = sp.getString(DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { sp.edit().putString(DEVICE_ID, it).apply() }

    var stateServer: String?
        get() = sp.getString(STATE_SERVER, null)
        set(value) = sp.edit().putString(STATE_SERVER, value).apply()

    var playlist: String?
        get() = sp.getString(PLAYLIST, null)
        set(value) = sp.edit().putString(PLAYLIST, value).apply()

    var lastShown: String?
        get() = sp.getString(LAST_SHOWN, null)
        set(value) = sp.edit().putString(LAST_SHOWN, value).apply()

    var screenName: String?
        get() = sp.getString(SCREEN_NAME, null)
        set(value) = sp.edit().putString(SCREEN_NAME, value).apply()

    var screenCode: String?
        get() = sp.getString(SCREEN_CODE, null)
        set(value) = sp.edit().putString(SCREEN_CODE, value).apply()

    /** Olvida lo que se guardó del servidor anterior. */
    fun clearServerState() {
        sp.edit()
            .remove(PLAYLIST)
            .remove(LAST_SHOWN)
            .remove(SCREEN_NAME)
            .remove(SCREEN_CODE)
            .apply()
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
