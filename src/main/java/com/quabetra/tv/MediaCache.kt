/*
 * Keeps ad media in the app's private media folder and fetches missing files on a pool of two
 * threads. ensure skips files already present and names already being fetched. Each remaining file
 * goes to a .part file that is renamed only once complete, and then onChange is called. prune
 * deletes stale files but spares any whose download is in flight. The downloading set is shared
 * between those threads and prune.
 */
package com.quabetra.tv

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors

/**
 * Caché de media en disco: un archivo por medio, con el nombre [Ad.fileName].
 * Cada descarga va a un temporal que pasa a su nombre real solo completa, así
 * que un archivo presente está entero.
 */
class MediaCache(context: Context) {
    private val dir = File(context.filesDir, "media").apply { mkdirs() }
    private val pool = Executors.newFixedThreadPool(2)
    /** Nombres de archivo que se están bajando. */
    private val downloading = Collections.synchronizedSet(HashSet<String>())

    fun fileFor(ad: Ad): File = File(dir, ad.fileName)

    fun isReady(ad: Ad): Boolean = fileFor(ad).isFile

    /** Baja lo que falte, fuera del hilo principal; avisa con [onChange] por cada archivo listo. */
    fun ensure(ads: List<Ad>, serverUrl: String, onChange: () -> Unit) {
        for (ad in ads) {
            // downloading.add returns false when the name is already there. So a repeated ensure
            // call, or two ads with the same fileName, starts only one download.
            if (isReady(ad) || !downloading.add(ad.fileName)) continue
            pool.execute {
                try {
                    // The server URL is given exactly one trailing slash before resolving. A
                    // relative mediaUrl therefore keeps the server's path, while one starting with
                    // a slash replaces it.
                    download(URL(URL(serverUrl.trimEnd('/') + "/"), ad.mediaUrl), fileFor(ad))
                    onChange()
                } catch (e: Exception) {
                    Log.w("Quabetra", "No se pudo bajar ${ad.mediaUrl}", e)
                } finally {
                    downloading.remove(ad.fileName)
                }
            }
        }
    }

    private fun download(url: URL, target: File) {
        val part = File(dir, target.name + PART)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            // A failed rename throws, and the finally block removes the .part whether the copy
            // failed, the rename failed, or the rename succeeded.
            if (!part.renameTo(target)) throw IOException("No se pudo guardar ${target.name}")
        } finally {
            conn.disconnect()
            part.delete()
        }
    }

    /** Borra los archivos que no estén en [fileNames], salvo las descargas en curso. */
    fun prune(fileNames: Collection<String>) {
        val keep = fileNames.toSet()
        dir.listFiles()?.forEach {
            // A leftover name.part survives only while name is downloading. Files listed in
            // fileNames are always kept.
            if (it.name !in keep && it.name.removeSuffix(PART) !in downloading) it.delete()
        }
    }

    fun invalidate(ad: Ad) {
        fileFor(ad).delete()
    }

    private companion object {
        const val PART = ".part"
    }
}
