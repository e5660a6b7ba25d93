package com.dordetix.trichoscope.data.storage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Archive locale des photos capturées, dans un répertoire privé de l'application
 * (`filesDir/captures`).
 */
@Singleton
class CapturedImageStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Recomputed on every access, so the folder is recreated if removed; a failed mkdirs surfaces
     * as an IOException when writing.
     */
    private val directory: File
        get() = File(context.filesDir, DIRECTORY).apply { mkdirs() }

    /**
     * Archive l'image en JPEG et retourne son URI `file://`, ou null si l'écriture échoue
     * (I/O, compression refusée).
     */
    suspend fun persist(bitmap: Bitmap): String? = withContext(Dispatchers.IO) {
        // A random UUID name keeps successive captures from overwriting each other.
        val target = File(directory, "${UUID.randomUUID()}.jpg")
        try {
            FileOutputStream(target).use { stream ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)) {
                    // error() throws IllegalStateException, caught below, so a refused compression
                    // also deletes the file; use has already closed the stream.
                    error("compression JPEG refusée")
                }
            }
            "file://${target.absolutePath}"
        } catch (e: IOException) {
            Log.w(TAG, "écriture de la capture impossible", e)
            // N'orpheline jamais un fichier partiellement écrit.
            target.delete()
            null
        } catch (e: IllegalStateException) {
            Log.w(TAG, "écriture de la capture impossible", e)
            target.delete()
            null
        }
    }

    /**
     * Recharge l'image archivée à son URI `file://`, ou null si l'URI est absente, vide ou que
     * le décodage échoue.
     */
    suspend fun load(uri: String?): Bitmap? = withContext(Dispatchers.IO) {
        // removePrefix leaves a bare path unchanged, so a plain absolute path loads too.
        val path = uri?.removePrefix("file://")?.takeIf(String::isNotBlank)
            ?: return@withContext null
        runCatching { BitmapFactory.decodeFile(path) }.getOrNull()
    }

    /**
     * Supprime l'image archivée à son URI `file://`. Ne fait rien si l'URI est absente, vide ou
     * hors du répertoire des captures. Retourne true si le fichier a été supprimé.
     */
    suspend fun delete(uri: String?): Boolean = withContext(Dispatchers.IO) {
        val path = uri?.removePrefix("file://")?.takeIf(String::isNotBlank)
            ?: return@withContext false
        // Canonical paths resolve "..", so "captures/../x.jpg" is refused, as are files in
        // subfolders of captures.
        val file = File(path)
        // Garde-fou : ne touche qu'aux fichiers réellement archivés dans ce répertoire.
        if (file.parentFile?.canonicalPath != directory.canonicalPath) {
            Log.w(TAG, "suppression refusée : le fichier est hors du répertoire des captures")
            return@withContext false
        }
        file.delete()
    }

    private companion object {
        private const val TAG = "CapturedImageStore"
        private const val DIRECTORY = "captures"
        private const val JPEG_QUALITY = 92
    }
}
