package com.dordetix.trichoscope.data.backend

import com.dordetix.trichoscope.data.settings.SettingsRepository
import com.dordetix.trichoscope.domain.usecase.ReportPage
import com.dordetix.trichoscope.domain.usecase.ReportPageGateway

import java.io.IOException

import javax.inject.Inject
import javax.inject.Singleton

import retrofit2.HttpException

/**
 * Passerelle vers le backend pour la page utilisateur du rapport.
 *
 * Passe par [BackendApi].
 *
 *  - 401 ou 403 → [ReportPage.NonAutorise],
 *  - 404 → [ReportPage.Inconnue],
 *  - autre code HTTP ou échec réseau → [ReportPage.Injoignable],
 *  - 2xx → [ReportPage.Rendue] porteuse du **balisage HTML** servi.
 *
 * Le HTML est transmis tel quel, sans relecture ni modification.
 */
@Singleton
class BackendReportPageGateway @Inject constructor(
    private val api: BackendApi,
    private val settingsRepository: SettingsRepository,
) : ReportPageGateway {

    /**
     * Only HttpException and IOException become results. Any other exception, including coroutine
     * cancellation, propagates to the caller.
     */
    override suspend fun page(analysisId: String): ReportPage {
        return try {
            // use closes the response body even when reading fails. A read failure is an
            // IOException, so it also ends as Injoignable. The base URL is read only after the
            // body arrives.
            val html = api.getReportPage(analysisId).use { it.string() }
            // L'URL de base du rendu est le réglage "backendUrl" courant.
            ReportPage.Rendue(html = html, origine = settingsRepository.settings.value.backendUrl)
        } catch (e: HttpException) {
            // 401 et 403 : non autorisé ; 404 : inconnue ;
            // toute autre erreur HTTP : serveur injoignable.
            when (e.code()) {
                UNAUTHORIZED, FORBIDDEN -> ReportPage.NonAutorise
                NOT_FOUND -> ReportPage.Inconnue
                else -> ReportPage.Injoignable("le serveur a répondu ${e.code()}")
            }
        } catch (e: IOException) {
            // Échec réseau : serveur injoignable.
            ReportPage.Injoignable(e.message ?: "réseau indisponible")
        }
    }

    private companion object {
        const val UNAUTHORIZED = 401
        const val FORBIDDEN = 403
        const val NOT_FOUND = 404
    }
}
