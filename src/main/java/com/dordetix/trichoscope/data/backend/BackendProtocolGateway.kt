package com.dordetix.trichoscope.data.backend

import com.dordetix.trichoscope.domain.model.Protocol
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
     * A missing or blank title falls back to the code; missing signs become an empty list.
     */
    override suspend fun pathologies(): List<PathologyInfo> =
        api.listPathologies().pathologies.map { summary ->
            PathologyInfo(
                code = summary.code,
                title = summary.title?.takeIf { it.isNotBlank() } ?: summary.code,
                severity = summary.severity,
                visualSigns = summary.signs ?: emptyList(),
            )
        }

    /**
     * Null when the response carries no protocol.
     */
    override suspend fun protocol(code: String): Protocol? =
        api.getProtocol(code).protocol?.toDomain()

    override suspend fun confirmOrientation(
        analysisId: String,
        code: String,
    ): ArchivedProtocol? {
        val closed = api.putOrientation(analysisId, OrientationRequest(code)).analysis
        // Null when the closed analysis or its protocol is absent; nothing is then archived.
        val remote = closed?.protocol ?: return null
        // The archive is encoded from the remote form, not the domain model.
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
