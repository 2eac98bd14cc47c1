/*
 * Sends one JSON object by HTTP POST and parses the JSON reply, blocking the calling thread until
 * both finish or a timeout fires. A status outside 200–299 becomes an IOException that carries the
 * code. The connection is closed on every path, including thrown ones.
 */
package com.quabetra.tv

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Llamadas HTTP al servidor. Bloquean: van en el hilo de red. */
object Api {
    /**
     * The connect timeout limits how long reaching the server may take. The read timeout limits
     * each wait for reply bytes.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 20_000

    /** POST del cuerpo JSON; devuelve la respuesta JSON. Lanza si falla o no es 2xx. */
    @Throws(IOException::class)
    fun postJson(url: String, body: JSONObject): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the status. The range check
            // comes before the body is read, so an error reply's body is never parsed.
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            return JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }
}
