package com.dordetix.trichoscope.domain.usecase

import com.dordetix.trichoscope.domain.repository.ClientRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Tente d'envoyer les clients en attente (`pending()`), puis les marque synchronisés.
 * Une erreur réseau interrompt la passe ; toute autre erreur compte le client comme refusé.
 */
@Singleton
class PushPendingClients @Inject constructor(
    private val gateway: ClientGateway,
    private val repository: ClientRepository
) {
    suspend operator fun invoke(): PushSummary {
        var sent = 0
        var refused = 0
        var interrupted = false
        // pending() is read once, so entries added during the pass wait for the next one.
        for (client in repository.pending()) {
            try {
                gateway.push(client)
                // Marked synced only after push returns, so a failed push leaves the client
                // pending.
                repository.markSynced(client)
                sent++
            } catch (_: IOException) {
                // Plus de réseau : on s'arrête, l'entrée reste pour la prochaine passe.
                interrupted = true
                break
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                // Autre échec : compté comme refus, on passe au client suivant.
                refused++
            }
        }
        // When interrupted, sent plus refused can be less than the pending count.
        return PushSummary(sent = sent, refused = refused, interrupted = interrupted)
    }
}
