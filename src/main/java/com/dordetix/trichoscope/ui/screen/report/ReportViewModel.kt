package com.dordetix.trichoscope.ui.screen.report

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordetix.trichoscope.data.storage.CapturedImageStore
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.model.AnalysisResult
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import com.dordetix.trichoscope.domain.usecase.ProtocolGateway
import com.dordetix.trichoscope.domain.usecase.SaveAnalysisReportUseCase
import com.dordetix.trichoscope.ui.screen.capture.CapturedFrameHolder
import com.dordetix.trichoscope.util.ReportShareManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel du rapport. Présente une analyse fraîche ou un [AnalysisReport] déjà persisté,
 * rouvert depuis l'historique client (`loadSavedReport`), avec les mêmes modules et le
 * bandeau hors-ligne.
 *
 * Le viewmodel **n'exécute pas d'analyse** — l'image et les résultats lui arrivent de
 * deux routes :
 * - **Frais (post-capture)** : [bindFreshAnalysis] est alimenté par le **peek** du
 *   [CapturedFrameHolder] ; l'image et les résultats restent en mémoire jusqu'au **Save**
 *   explicite.
 * - **Rouvert (historique)** : [loadSavedReport] charge le rapport persisté, sans image
 *   en mémoire.
 *
 * **Sauvegarde** : [save] prend en charge l'enregistrement d'un rapport frais sur le
 * **client courant**, persiste l'image via [CapturedImageStore] puis délègue au
 * [SaveAnalysisReportUseCase].
 *
 * Partage : [share] passe par le [ReportShareManager], avec un repli en texte brut.
 */
@HiltViewModel
class ReportViewModel @Inject constructor(
    private val saveAnalysisReportUseCase: SaveAnalysisReportUseCase,
    private val analysisReportRepository: AnalysisReportRepository,
    private val capturedFrameHolder: CapturedFrameHolder,
    private val reportShareManager: ReportShareManager,
    private val capturedImageStore: CapturedImageStore,
    private val protocolGateway: ProtocolGateway,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ReportUiState())

    /**
     * État exposé à l'UI. Réinitialisé sur chaque chargement (frais ou rouvert) pour éviter
     * qu'un état d'une session précédente s'affiche momentanément.
     */
    val uiState: StateFlow<ReportUiState> = _uiState.asStateFlow()

    /**
     * Bind l'analyse fraîchement produite (route post-capture). Le [Bitmap] est lu sans
     * clear via [CapturedFrameHolder.peek].
     *
     * Le rapport n'est **PAS** persisté — l'utilisateur décide via [save] d'enregistrer ou pas.
     * Une confiance image ≤ 0,4 signale un rapport en mode hors-ligne.
     */
    fun bindFreshAnalysis(
        clientId: String,
        moduleId: String,
        results: AnalysisResult,
    ) {
        val bitmap = capturedFrameHolder.peek()
        // The threshold is inclusive: a confidence of exactly 0.4 marks the report offline, while
        // 0.41 does not.
        val isOffline = results.imageConfidence <= ReportUiState.OFFLINE_CONFIDENCE_THRESHOLD
        _uiState.value = ReportUiState(
            imageBitmap = bitmap,
            report = null,
            results = results,
            clientId = clientId,
            moduleId = moduleId,
            isSaving = false,
            isSaved = false,
            errorMessage = null,
            isOffline = isOffline,
        )
        // Le catalogue des pathologies sert au sélecteur d'orientation ; il ne charge
        // qu'une fois et ne bloque pas l'affichage du rapport.
        loadCatalogue()
    }

    /**
     * Charge un [AnalysisReport] déjà persisté depuis le repository (réouverture depuis
     * l'historique client).
     *
     * Pas de capture active : aucune image n'est gardée en mémoire, le rapport s'affiche
     * sans illustration (le résumé textuel reste intact).
     */
    fun loadSavedReport(reportId: String) {
        viewModelScope.launch {
            // A read error is swallowed and becomes null through firstOrNull. Only the first
            // emission is read, so later changes to the stored report are not followed.
            val persisted = analysisReportRepository.getById(reportId)
                .catch { /* une erreur de lecture équivaut à un rapport introuvable */ }
                .firstOrNull()
            if (persisted == null) {
                // This copies the current state and only adds the error, so earlier fields stay as
                // they were.
                _uiState.value = _uiState.value.copy(
                    errorMessage = "Rapport introuvable.",
                    isSaved = false,
                )
                return@launch
            }
            // On déclare au passage `report` = persisté, `isSaved` = true — toute action
            // ultérieure (Share, Save) sait que le rapport existe sur disque.
            _uiState.value = ReportUiState(
                report = persisted,
                results = persisted.results,
                clientId = persisted.clientId,
                moduleId = persisted.moduleId,
                isOffline = persisted.isOfflineFallback,
                isSaving = false,
                isSaved = true,
                errorMessage = null,
                imageBitmap = null, // l'image n'est pas gardée entre sessions
                // Le bloc protocole réapparaît tel qu'enregistré (orientation + protocole archivés).
                confirmedPathology = persisted.confirmedPathology,
            )
            // The archived protocol is applied to the freshly reset state in a second update.
            _uiState.update { it.copy(protocol = persisted.protocol) }
            // On enchaîne sur le catalogue (sélecteur d'orientation) et sur le comparatif
            // du suivi individuel qui se calcule à partir de l'historique du client.
            loadCatalogue()
            // This runs inside the same coroutine after the state is published, so the comparison
            // appears later without delaying the report.
            chargerAnterieur(persisted)
        }
    }

    /**
     * Persiste le rapport frais sur le **client sélectionné**, puis bascule `isSaved=true`
     * (déclenche l'UI « Enregistré »). No-op si déjà sauvegardé, en cours, ou sans résultats.
     * Erreur d'IO ou du repository : message exposé via [ReportUiState.errorMessage],
     * `isSaved` reste à `false` et l'utilisateur peut retenter.
     */
    fun save() {
        val current = _uiState.value
        if (current.isSaved || current.isSaving) return // idempotent + pas de double-tap
        val results = current.results ?: return
        // A blank client id is treated the same as a missing one.
        val targetClientId = current.clientId?.takeIf { it.isNotBlank() }
        if (targetClientId == null) {
            // Pas de client associé : on ne sait pas où rattacher le rapport.
            _uiState.value = current.copy(errorMessage = "Sélectionne un client avant d'enregistrer ce rapport.")
            return
        }
        val moduleId = current.moduleId
        if (moduleId == null) {
            _uiState.value = current.copy(errorMessage = "Module manquant pour la sauvegarde.")
            return
        }
        // isSaving is set synchronously, before the coroutine starts, so a second tap in the
        // meantime is stopped by the guard above.
        _uiState.value = current.copy(isSaving = true, errorMessage = null)
        viewModelScope.launch {
            try {
                // Persist l'image (peut être null si non chargée en mémoire, ex. routes de relecture)
                val uri = current.imageBitmap?.let { capturedImageStore.persist(it) }
                    ?: current.report?.imageUri.orEmpty() // réutilise l'URI existante si déjà persistée
                val report = saveAnalysisReportUseCase.execute(
                    // Si un rapport a déjà été relu, on conserve son id pour UPDATE plutôt que créer
                    // un doublon (cas du « ouvrir puis ré-enregistrer » de l'historique).
                    id = current.report?.id ?: UUID.randomUUID().toString(),
                    clientId = targetClientId,
                    imageUri = uri,
                    moduleId = moduleId,
                    results = results,
                    isOfflineFallback = current.isOffline,
                )
                // This starts from the live state rather than the snapshot, so changes made while
                // saving (catalogue, orientation) are kept.
                _uiState.value = _uiState.value.copy(
                    report = report,
                    isSaving = false,
                    isSaved = true,
                    errorMessage = null,
                )
            } catch (t: Throwable) {
                // isSaved is left untouched, so it stays false and save() can be called again.
                _uiState.value = _uiState.value.copy(
                    isSaving = false,
                    errorMessage = t.message ?: "Erreur lors de la sauvegarde.",
                )
            }
        }
    }

    /**
     * Charge le catalogue des pathologies (idempotent). Sert au sélecteur d'orientation.
     * Silencieux en cas d'échec : la liste reste vide et le sélecteur n'apparaît simplement pas.
     */
    fun loadCatalogue() {
        // The guard only checks for a non-empty list. After an empty result or a failure, the next
        // call fetches again.
        if (_uiState.value.catalogue.isNotEmpty()) return
        viewModelScope.launch {
            runCatching { protocolGateway.pathologies() }
                .onSuccess { liste -> _uiState.update { it.copy(catalogue = liste) } }
        }
    }

    /**
     * Confirme l'orientation diagnostique choisie. L'état passe aussitôt en chargement ; si le
     * rapport est persisté, l'orientation est envoyée via [ProtocolGateway.confirmOrientation],
     * archivée dans le rapport avec le protocole renvoyé, puis republiée. Un échec de la requête
     * est exposé via [ProtocolState.Unavailable] et le Pro peut réessayer.
     */
    fun confirmPathology(code: String) {
        // This is a snapshot taken before the update below. The report checked in the coroutine is
        // the one that existed when the call was made.
        val current = _uiState.value
        // Effet UI réactif : on affiche tout de suite l'orientation choisie et le protocole en
        // chargement, sans attendre le réseau.
        _uiState.update {
            // The chosen code is shown at once and any earlier protocol is removed, whatever the
            // network outcome.
            it.copy(
                confirmedPathology = code,
                protocol = null,
                protocolState = ProtocolState.Loading,
            )
        }
        viewModelScope.launch {
            val report = current.report
            if (report == null) {
                // Rapport jamais persisté : l'orientation n'a pas d'enregistrement auquel se
                // rattacher, donc pas de protocole. Affiché clairement, jamais silencieux.
                _uiState.update {
                    it.copy(protocolState = ProtocolState.Unavailable("rapport pas encore enregistre"))
                }
                return@launch
            }
            runCatching { protocolGateway.confirmOrientation(report.id, code) }
                // mapCatching, so that a failed local write below ends in onFailure as well.
                .mapCatching { archive ->
                    // A reply for an orientation that has since been changed or cleared is dropped.
                    if (_uiState.value.confirmedPathology != code) return@mapCatching
                    // On archive l'orientation et le protocole dans le rapport (vides si le serveur
                    // n'a rien renvoyé), puis on le republie via le repository.
                    val archived = report.copy(
                        confirmedPathology = code,
                        protocolJson = archive?.json ?: "",
                        protocol = archive?.protocol,
                    )
                    // The repository write happens before the UI is updated, so the screen only
                    // shows an archived report once it has been saved locally.
                    analysisReportRepository.save(archived)
                    _uiState.update {
                        it.copy(
                            // On expose le rapport avec orientation + protocole.
                            report = archived,
                            protocol = archive?.protocol,
                            protocolState = if (archive != null) {
                                ProtocolState.Idle
                            } else {
                                // Orientation enregistree mais protocole a recuperer plus tard.
                                ProtocolState.Unavailable("orientation enregistree, protocole a recuperer")
                            },
                        )
                    }
                }
                .onFailure { err ->
                    if (_uiState.value.confirmedPathology != code) return@onFailure
                    _uiState.update {
                        it.copy(protocolState = ProtocolState.Unavailable(err.message ?: "serveur injoignable"))
                    }
                }
        }
    }

    /**
     * Efface la pathologie confirmée (sélecteur ramené à « Aucune confirmation »). Sans
     * pathologie confirmée, le protocole reste vide — on réinitialise donc aussi l'état de
     * protocole. Persiste l'orientation vide dans le rapport puis la republie via
     * [AnalysisReportRepository.save] ; un rapport non persisté n'a rien à mettre à jour.
     */
    fun clearPathology() {
        val report = _uiState.value.report
        // Effacer la pathologie retire aussi le protocole affiché.
        _uiState.update {
            it.copy(
                confirmedPathology = "",
                protocol = null,
                protocolState = ProtocolState.Idle,
            )
        }
        viewModelScope.launch {
            // The UI above is cleared in every case; only the persistence steps need an existing
            // report.
            if (report == null) return@launch
            // These are the same three fields that confirmPathology writes, reset together so they
            // cannot disagree.
            val cleared = report.copy(confirmedPathology = "", protocolJson = "", protocol = null)
            try {
                analysisReportRepository.save(cleared)
            } catch (t: Throwable) {
                _uiState.update { it.copy(errorMessage = t.message ?: "Erreur lors de la sauvegarde.") }
                return@launch
            }
            // On republie le rapport effacé pour que l'UI le voie immédiatement sans l'orientation.
            _uiState.update { it.copy(report = cleared) }
            // On vide aussi l'orientation côté serveur ; un échec y est ignoré.
            runCatching { protocolGateway.confirmOrientation(report.id, "") }
        }
    }

    /**
     * Relance la matérialisation du protocole de la **dernière** pathologie confirmée.
     * No-op si rien n'est confirmé. Réutilise le chemin de confirmation donc
     * la logique d'erreur/succès reste unique.
     */
    fun retryProtocol() {
        val code = _uiState.value.confirmedPathology
        // After clearPathology the code is an empty string, so a retry does nothing until a new
        // orientation is chosen.
        if (code.isBlank()) return
        confirmPathology(code)
    }

    /**
     * Calcule (si disponible) la mesure précédente comparable pour le client du rapport courant
     * (comparatif du suivi individuel). Critères de comparabilité : diamètre médian mesuré,
     * **même mode de mesure** (un tracé ne se compare pas à une mesure automatique), même zone,
     * netteté suffisante des DEUX images et nettetés voisines. Ne publie rien sinon → l'UI
     * cache le bloc.
     */
    private suspend fun chargerAnterieur(actuel: AnalysisReport) {
        // Each early return leaves previous unset, so the comparison block stays hidden
        // when there are no measurements, no zone or no median diameter.
        val mesures = actuel.results.measurements ?: return
        val zone = mesures.zone ?: return
        // Only the presence of the median diameter matters here; its value is not used.
        mesures.shaft?.medianUm ?: return
        // A missing sharpness counts as 0 and therefore always fails the minimum.
        val netteteActuelle = mesures.sharpness ?: 0f
        // For example, a current sharpness of 0.70 passes, but 0.60 stops the comparison right
        // away.
        if (netteteActuelle < NETTETE_COMPARAISON) return
        val historique = analysisReportRepository.getAllForClient(actuel.clientId)
            .catch { }
            .firstOrNull()
            .orEmpty()
        // On retient le rapport comparable le PLUS RÉCENT antérieur à l'actuel.
        val precedent = historique
            .filter { it.id != actuel.id && it.capturedAt.isBefore(actuel.capturedAt) }
            .sortedByDescending { it.capturedAt }
            .firstOrNull { r ->
                val m = r.results.measurements ?: return@firstOrNull false
                // Only reports captured strictly before the current one qualify, so a report with
                // the same instant is excluded. With a current sharpness of 0.70, an earlier 0.80
                // qualifies (gap 0.10) but 0.90 does not (gap 0.20), and 0.60 fails the minimum.
                m.zone == zone &&
                    m.shaft?.medianUm != null &&
                    m.method == mesures.method &&
                    (m.sharpness ?: 0f) >= NETTETE_COMPARAISON &&
                    nettetesVoisines(netteteActuelle, m.sharpness ?: 0f)
            }
            ?: return
        // The filter above already required measurements and a non-null median diameter on the
        // chosen report, so these forced reads hold.
        val mesurePrec = requireNotNull(precedent.results.measurements)
        _uiState.update {
            it.copy(
                previous = PreviousMeasure(
                    medianUm = mesurePrec.shaft!!.medianUm!!,
                    capturedAt = precedent.capturedAt,
                    zone = mesurePrec.zone,
                ),
            )
        }
    }

    /** L'utilisateur a consommé l'erreur (ex : snackbar fermé). */
    fun consumeError() {
        if (_uiState.value.errorMessage != null) {
            _uiState.value = _uiState.value.copy(errorMessage = null)
        }
    }

    /**
     * Partage le rapport via le [ReportShareManager]. Si un rapport persisté existe, le
     * déléguer directement ; sinon, un rapport transitoire est composé à la volée à partir
     * des résultats éphémères et transmis sans être inséré en base — la donnée de
     * l'utilisateur n'est PAS persistée par défaut.
     */
    fun share(context: Context) {
        val state = _uiState.value
        // Tentative de rapport réel d'abord (accessible via `report` ou construit
        // transitoirement depuis les résultats fraîchement calculés).
        val reportToShare = state.report ?: state.toTransientReport()

        // A null draft means results, client or module is missing.
        if (reportToShare == null) {
            _uiState.value = state.copy(errorMessage = "Aucun rapport à partager.")
            return
        }
        viewModelScope.launch {
            try {
                // The intent is launched from the context passed in by the caller, not from a
                // stored one.
                val intent = reportShareManager.shareReport(context, reportToShare)
                context.startActivity(intent)
            } catch (t: Throwable) {
                // Fallback de partage en texte brut : si la création du partage échoue,
                // l'utilisateur ne doit PAS se retrouver bloqué. On émet un chooser système
                // avec un texte récapitulatif ; l'erreur n'est affichée que si ce repli échoue.
                val fallback = runCatching {
                    // The fallback uses the state snapshot taken when share was called.
                    val intent = buildPlainTextShareFallback(state)
                    context.startActivity(intent)
                }
                // The message shown comes from the original sharing failure, not from the
                // fallback's own failure.
                if (fallback.isFailure) {
                    _uiState.value = _uiState.value.copy(
                        errorMessage = t.message ?: "Erreur lors du partage.",
                    )
                }
            }
        }
    }

    /**
     * Construit un intent de partage texte-brut (fallback de [share]). Compose un résumé
     * lisible des résultats effectifs ; à défaut, un simple titre.
     */
    private fun buildPlainTextShareFallback(state: ReportUiState): Intent {
        val results = state.effectiveResults
        // Without results, the shared text is reduced to the title.
        val text = results?.let { composeShareText(it, state.moduleId) } ?: "Rapport Exemplia"
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Rapport Exemplia")
            putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.let { Intent.createChooser(it, "Partager le rapport").apply {
            // createChooser returns a new intent, so NEW_TASK is added to it as well; otherwise a
            // non-Activity context could not start it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } }
    }

    /**
     * Construit un [AnalysisReport] transitoire (jamais inséré en DB) à partir des résultats
     * fraîchement calculés. Utilisé par [share] quand aucun rapport n'a encore été persisté —
     * l'utilisateur conserve le contrôle de sa donnée (l'insert est réservé à une éventuelle
     * action « Enregistrer » explicite). Retourne `null` si les résultats ou le client/module sont
     * manquants.
     */
    private fun ReportUiState.toTransientReport(): AnalysisReport? {
        val r = results ?: return null
        val cid = clientId ?: return null
        val mid = moduleId ?: return null
        return AnalysisReport(
            id = "draft-${UUID.randomUUID()}",
            clientId = cid,
            capturedAt = Instant.now(),
            imageUri = "",
            moduleId = mid,
            results = r,
            aiConfidence = r.imageConfidence,
            isOfflineFallback = isOffline,
        )
    }

    /** Force la présence d'une image en mémoire (réservé aux tests). */
    internal fun setBitmapForTest(bitmap: Bitmap?) {
        // This replaces only the bitmap and keeps every other field of the current state.
        _uiState.value = _uiState.value.copy(imageBitmap = bitmap)
    }

    /** Texte brut lisible pour le chooser fallback. */
    private fun composeShareText(results: AnalysisResult, moduleId: String?): String = buildString {
        append("Rapport d'analyse Exemplia").append('\n')
        moduleId?.let { append("Module : ").append(it).append('\n') }
        append("Qualité globale : ").append(results.overallQuality).append('\n')
        // Percentages are truncated, not rounded: 0.876 gives 87 %.
        append("Confiance dans les images : ")
            .append((results.imageConfidence * 100).toInt()).append(" %")
            .append(" · Force des critères : ").append((results.criteriaStrength * 100).toInt()).append(" %")
            .append('\n')
        append('\n')
        results.modules.forEach { module ->
            append("• ").append(module.id).append(" — ").append(module.levelLabel).append('\n')
            module.blocks.forEach { bloc ->
                append("  ").append(bloc.axis.label).append(" : ").append(bloc.level.label).append('\n')
            }
            module.description.takeIf(String::isNotBlank)?.let {
                append("  ").append(it).append('\n')
            }
            // At most three recommendations are listed per module. The trailing blank line left by
            // the last module is removed by the trimEnd below.
            module.recommendations.take(3).forEach { rec ->
                append("  - ").append(rec).append('\n')
            }
            append('\n')
        }
    }.trimEnd()

    /**
     * Vrai si les nettetés de l'image actuelle et du rapport antérieur diffèrent
     * d'au plus [ECART_NETTETE_MAX].
     */
    private fun nettetesVoisines(a: Float, b: Float): Boolean =
        kotlin.math.abs(a - b) <= ECART_NETTETE_MAX

    // Seuils du comparatif avec la mesure antérieure.
    private companion object {
        /**
         * Netteté **minimale** imposée sur CHAQUE image d'un comparatif. En deçà,
         * l'écart de diamètre confond amincissement et flou : on masque l'évolution.
         */
        const val NETTETE_COMPARAISON = 0.62f

        /**
         * Tolérance d'écart entre la netteté de l'image actuelle et celle du rapport antérieur
         * comparable. Au-delà, le changement de qualité d'image (et non de l'état du cheveu)
         * pourrait produire un écart de diamètre trompeur : l'image antérieure n'est donc PAS
         * comparable et l'évolution est masquée.
         */
        const val ECART_NETTETE_MAX = 0.15f
    }
}
