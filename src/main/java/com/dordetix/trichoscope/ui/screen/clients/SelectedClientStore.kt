package com.dordetix.trichoscope.ui.screen.clients

import com.dordetix.trichoscope.domain.model.AcquisitionProfile
import com.dordetix.trichoscope.domain.model.Client
import com.dordetix.trichoscope.domain.model.ShampooRecency
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * État du parcours guidé : client sélectionné, session courante et décisions avant/pendant
 * l'analyse. In-memory : ne survit pas au processus.
 */
@Singleton
class SelectedClientStore @Inject constructor() {

    private val _selected = MutableStateFlow<Client?>(null)
    val selected: StateFlow<Client?> = _selected.asStateFlow()

    private val _sessionId = MutableStateFlow<String?>(null)

    /** Profil d'acquisition choisi pour le client courant. */
    private val _profile = MutableStateFlow<AcquisitionProfile?>(null)
    val profile: StateFlow<AcquisitionProfile?> = _profile.asStateFlow()

    /** Récence shampoing déclarée pour la scalpe courante. */
    private val _shampoo = MutableStateFlow<ShampooRecency?>(null)
    val shampoo: StateFlow<ShampooRecency?> = _shampoo.asStateFlow()

    val sessionId: StateFlow<String?> = _sessionId.asStateFlow()

    /** Enregistre la décision de profil du client courant (contrôlée par l'opérateur). */
    fun selectProfile(value: AcquisitionProfile) {
        _profile.value = value
    }

    /** Enregistre la récence shampoing de la scalpe courante (contrôlée par l'opérateur). */
    fun selectShampoo(value: ShampooRecency) {
        _shampoo.value = value
    }

    /** Sélection explicite par l'opérateur — ouvre une nouvelle session. */
    fun select(client: Client) {
        // Selecting a client always starts a fresh session and clears the previous profile and
        // shampoo choices, so none carry over to the new client.
        _selected.value = client
        _sessionId.value = UUID.randomUUID().toString()
        _profile.value = null
        _shampoo.value = null
    }

    /** Identifiant de la session courante ; en ouvre une implicitement si aucune n'existe. */
    fun currentOrNewSessionId(): String {
        // Returns the existing id unchanged; a new random UUID is created only when no session is
        // open, for example after endSession or clear.
        val existing = _sessionId.value
        if (existing != null) return existing
        val created = UUID.randomUUID().toString()
        _sessionId.value = created
        return created
    }

    /** Clôture de session explicite. */
    fun endSession() {
        // Only the session id is reset; client, profile and shampoo stay, and the next
        // currentOrNewSessionId call opens a new session.
        _sessionId.value = null
    }

    fun clear() {
        _selected.value = null
        _sessionId.value = null
        _profile.value = null
        _shampoo.value = null
    }
}
