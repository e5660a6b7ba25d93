package com.dordetix.trichoscope.data.backend

import com.dordetix.trichoscope.domain.model.ProblemLabel
import com.dordetix.trichoscope.domain.model.Protocol
import com.dordetix.trichoscope.domain.model.ProtocolBundle
import com.dordetix.trichoscope.domain.model.ProtocolIndicator
import com.dordetix.trichoscope.domain.model.ProtocolProduct
import com.dordetix.trichoscope.domain.model.ProtocolStep
import com.dordetix.trichoscope.domain.usecase.ArchivedProtocol
import com.dordetix.trichoscope.domain.usecase.PathologyInfo
import com.dordetix.trichoscope.domain.usecase.ProtocolGateway
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

/**
 * Catalogue et protocole côté backend :
 * liste des pathologies, ouverture du protocole d'une pathologie,
 * puis confirmation d'orientation qui archive le protocole retenu.
 */
@Singleton
class BackendProtocolGateway @Inject constructor(
    private val api: BackendApi,
) : ProtocolGateway {

    /**
     * A null or blank title falls back to the code, e.g. code "X1" with title "" gives title "X1";
     * null signs become an empty list.
     */
    override suspend fun pathologies(): List<PathologyInfo> =
        api.listPathologies().pathologies.map { summary ->
            PathologyInfo(
                code = summary.code,
                title = summary.title?.takeIf { it.isNotBlank() } ?: summary.code,
                severity = summary.severity,
                signs = summary.signs ?: emptyList(),
            )
        }

    /**
     * Returns null when the response carries no protocol.
     */
    override suspend fun protocol(code: String): Protocol? =
        api.getProtocol(code).protocol?.toDomain()

    override suspend fun confirmOrientation(
        analysisId: String,
        code: String,
    ): ArchivedProtocol? {
        // The orientation is sent before anything is checked; the method returns null if the
        // response has no analysis or that analysis has no protocol.
        val closed = api.putOrientation(analysisId, OrientationRequest(code)).analysis
        val remote = closed?.protocol ?: return null
        // The JSON encodes the remote model rather than the domain one, so it keeps values the
        // mapping rewrites, such as blank strings.
        return ArchivedProtocol(
            protocol = remote.toDomain(),
            json = archiveJson.encodeToString(RemoteProtocol.serializer(), remote),
        )
    }

    private companion object {
        // encodeDefaults : l'archive conserve aussi les champs à leur valeur par défaut.
        val archiveJson = Json { encodeDefaults = true }
    }
}

/** Mappe la réponse brute du backend vers les modèles domaine. */
fun RemoteProtocol.toDomain(): Protocol = Protocol(
    code = code,
    mainProblem = mainProblem?.toDomain(),
    secondaryProblem = secondaryProblem?.toDomain(),
    indicators = radarIndicators.orEmpty().map {
        // isNullOrBlank makes both a null and a blank label fall back to the key.
        ProtocolIndicator(
            key = it.key,
            label = it.label.takeUnless { label -> label.isNullOrBlank() } ?: it.key,
            score = it.score,
            description = it.description?.takeUnless { d -> d.isBlank() },
        )
    },
    steps = protocolSteps.orEmpty().map { it.toDomain() }.sortedBy { it.order },
    complementary = complementaryProducts.orEmpty().map { it.toDomain() },
    bundle = bundle?.let {
        ProtocolBundle(
            title = it.title?.takeUnless { t -> t.isBlank() },
            whyHeading = it.whyHeading?.takeUnless { t -> t.isBlank() },
            whyText = it.whyText?.takeUnless { t -> t.isBlank() },
        )
    },
)

/**
 * The title is passed through unchanged; only a blank severity becomes null.
 */
fun RemoteProblem.toDomain(): ProblemLabel = ProblemLabel(
    title = title,
    severity = severity?.takeUnless { it.isBlank() },
)

/**
 * The domain posology is read from the remote posologie field.
 */
fun RemoteStep.toDomain(): ProtocolStep = ProtocolStep(
    order = order,
    phase = phase?.takeUnless { it.isBlank() },
    posology = posologie?.takeUnless { it.isBlank() },
    learnMoreUrl = learnMoreUrl?.takeUnless { it.isBlank() },
    product = product?.let {
        // A blank product title falls back to the handle, and blank URL, image, price or currency
        // strings become null.
        ProtocolProduct(
            handle = it.handle,
            title = it.title.takeIf { t -> t.isNotBlank() } ?: it.handle,
            url = it.url?.takeUnless { u -> u.isBlank() },
            imageUrl = it.imageUrl?.takeUnless { u -> u.isBlank() },
            price = it.price?.takeUnless { p -> p.isBlank() },
            currency = it.currency?.takeUnless { c -> c.isBlank() },
        )
    },
)
