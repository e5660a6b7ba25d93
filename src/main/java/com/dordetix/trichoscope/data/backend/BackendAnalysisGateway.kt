package com.dordetix.trichoscope.data.backend

import android.util.Base64
import com.dordetix.trichoscope.domain.usecase.AnalysisGateway
import com.dordetix.trichoscope.domain.usecase.AnalysisSubmission
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.HttpException

/**
 * Upload réel de la session vers le backend.
 * Les JPEG sont base64-encodés inline ; la dédup est assurée côté gateway
 * par l'`id` d'analyse stable (lecture-avant-écriture).
 */
@Singleton
class BackendAnalysisGateway @Inject constructor(
    private val api: BackendApi,
) : AnalysisGateway {

    /**
     * A retry after a lost response reads back the analysis already stored under this id instead
     * of posting it a second time.
     */
    override suspend fun submit(submission: AnalysisSubmission): RemoteAnalysis {
        // Dédup côté gateway : si l'analyse existe déjà serveur, pas de seconde
        // écriture.
        alreadySubmitted(submission.analysisId)?.let { return it }
        return api.submitAnalysis(
            SubmitAnalysisRequest(
                id = submission.analysisId,
                clientId = submission.clientId,
                sessionId = submission.sessionId,
                moduleId = submission.moduleId,
                capturedAt = DateTimeFormatter.ISO_INSTANT.format(submission.capturedAt),
                captures = submission.captures.map { capture ->
                    CapturePayload(
                        zone = capture.zone.id,
                        lightMode = capture.light.id.takeIf { it.isNotBlank() },
                        magnification = capture.magnification.id.takeIf { it.isNotBlank() },
                        imageBase64 = Base64.encodeToString(capture.jpeg, Base64.NO_WRAP),
                        width = capture.width,
                        height = capture.height,
                    )
                },
                acquisitionProfile = submission.profile?.id,
                lastShampoo = submission.lastShampoo?.id,
            ),
        ).analysis
    }

    /**
     * Unlike alreadySubmitted, a 404 here is not caught and reaches the caller.
     */
    override suspend fun poll(analysisId: String): RemoteAnalysis =
        api.getAnalysis(analysisId).analysis

    /** `null` si le serveur ne connaît pas encore cet id (404) ; autre erreur → propagée. */
    private suspend fun alreadySubmitted(analysisId: String): RemoteAnalysis? =
        try {
            api.getAnalysis(analysisId).analysis
        } catch (error: HttpException) {
            // Only 404 means "not stored yet". Any other failure stops the submission rather than
            // risking a second write.
            if (error.code() != HTTP_NOT_FOUND) throw error
            null
        }

    private companion object {
        const val HTTP_NOT_FOUND = 404
    }
}
