package com.dordetix.trichoscope.util

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.core.content.FileProvider

import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.repository.ClientRepository

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.io.FileOutputStream

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull

/**
 * Prépare le partage d'un rapport : on fabrique un fichier local, puis on ouvre un
 * `Intent.ACTION_SEND` vers le sélecteur système.
 *
 * Le PDF passe par [PdfExporter]. L'image décode `imageUri` localement (fichier uniquement).
 *
 * La lecture du client lié se fait via le Flow existant ([ClientRepository.getById]).
 */
@Singleton
class ReportShareManager @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val pdfExporter: PdfExporter,
    private val clientRepository: ClientRepository,
) {
    /** Partage le rapport au format PDF. */
    suspend fun shareReport(context: Context, report: AnalysisReport): Intent =
        sharePdf(context, report)

    /** Génère le PDF et renvoie l'`Intent` de partage (chooser système). */
    suspend fun sharePdf(context: Context, report: AnalysisReport): Intent {
        // Any failure reading the client, whether thrown or emitted by the Flow, or an empty Flow,
        // gives a null client. The PDF is still generated.
        val client = runCatching {
            clientRepository.getById(report.clientId).catch { }.firstOrNull()
        }.getOrNull()
        val pdfUri = pdfExporter.generate(report = report, client = client)
        return buildSendIntent(
            context = context,
            uri = pdfUri,
            mimeType = MIME_PDF,
            subject = "Rapport Capillia",
            chooserTitle = "Partager le rapport (PDF)",
        )
    }

    /**
     * Prépare l'image du rapport puis l'`Intent` de partage. Renvoie `null` si l'image est
     * introuvable.
     *
     * [bitmap] permet de partager une image déjà en mémoire sans re-décoder `imageUri`.
     * À défaut, [decodeImageOrNull] la décode depuis `imageUri` (fichier local uniquement).
     */
    suspend fun shareImage(
        context: Context,
        report: AnalysisReport,
        bitmap: Bitmap? = null,
    ): Intent? = withContext(Dispatchers.IO) {
        // A bitmap passed in takes priority over imageUri. When neither yields an image, null is
        // returned before any file is written.
        val source = bitmap ?: decodeImageOrNull(report.imageUri) ?: return@withContext null
        val outDir = File(appContext.cacheDir, REPORTS_SUBDIR).apply { mkdirs() }
        // The name depends only on the report id, so sharing the same report again overwrites the
        // previous PNG.
        val outFile = File(outDir, "${report.id}.png")
        // The quality value 100 is ignored, since PNG is lossless.
        FileOutputStream(outFile).use { out -> source.compress(Bitmap.CompressFormat.PNG, 100, out) }

        // The authority must match a declared FileProvider whose paths cover cacheDir/reports;
        // otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            appContext,
            "${appContext.packageName}.fileprovider",
            outFile,
        )

        buildSendIntent(
            context = context,
            uri = uri,
            mimeType = MIME_PNG,
            subject = "Image — Rapport Capillia",
            chooserTitle = "Partager l'image",
        )
    }

    private fun buildSendIntent(
        context: Context,
        uri: Uri,
        mimeType: String,
        subject: String,
        chooserTitle: String,
    ): Intent {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // ClipData + GRANT_READ : le destinataire peut lire le flux servi par le FileProvider.
            clipData = ClipData.newRawUri(subject, uri)
        }
        val chooser = Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Hors Activity, FLAG_ACTIVITY_NEW_TASK est requis pour démarrer le sélecteur.
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return chooser
    }

    /** Décode l'image depuis un chemin/URI fichier local. */
    private fun decodeImageOrNull(imageUri: String?): Bitmap? {
        if (imageUri.isNullOrBlank()) return null
        return runCatching {
            val path = imageUri.removePrefix("file://")
            val file = File(path)
            // This return exits decodeImageOrNull itself, because runCatching is inline.
            if (!file.exists()) return null
            // Unreadable or non-image data makes decodeFile return null.
            BitmapFactory.decodeFile(file.absolutePath)
        }.getOrNull()
    }

    companion object {
        private const val MIME_PDF = "application/pdf"
        private const val MIME_PNG = "image/png"
        private const val REPORTS_SUBDIR = "reports"
    }
}
