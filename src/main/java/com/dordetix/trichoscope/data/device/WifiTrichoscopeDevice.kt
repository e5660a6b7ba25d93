package com.dordetix.trichoscope.data.device

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.system.ErrnoException
import android.system.OsConstants
import android.util.Log
import com.dordetix.trichoscope.data.settings.SettingsRepository
import java.io.IOException
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.withContext

/**
 * Pilotage de la sonde Wi-Fi, par un protocole UDP propre à la sonde (voir [UavProtocol] pour le
 * détail des paquets). En bref :
 *
 *  - la sonde **diffuse** des trames JPEG en UDP sur le port 8800 : il suffit de lire la socket,
 *    après l'envoi d'une commande d'amorce, renvoyée à chaque silence de réception ;
 *  - l'éclairage est une commande UDP distincte ;
 *  - le **bouton mécanique de la sonde** arrive sur ce même canal comme un message de contrôle.
 *
 * Une trame JPEG arrive fragmentée en plusieurs paquets : [UavFrameAssembler] la réassemble.
 *
 * Sentinelle de déconnexion à la fin du Flow via `onCompletion`, et gestion du cancel coopératif via
 * `ensureActive()`.
 */
@Singleton
class WifiTrichoscopeDevice internal constructor(
    private val settingsRepository: SettingsRepository,
    private val probeWifi: ProbeWifiConnector?,
    private val ioDispatcher: CoroutineDispatcher,
) : TrichoscopeDevice {

    /**
     * Injection always uses Dispatchers.IO and a non-null connector. The internal constructor also
     * accepts another dispatcher or no connector.
     */
    @Inject
    constructor(
        settingsRepository: SettingsRepository,
        probeWifi: ProbeWifiConnector,
    ) : this(settingsRepository, probeWifi, Dispatchers.IO)

    /**
     * With no subscriber, tryEmit succeeds and the press is lost. While one press is still
     * buffered, a second one is dropped.
     */
    private val _shutterPresses =
        MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    override val shutterPresses: SharedFlow<Unit> = _shutterPresses.asSharedFlow()

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Socket et cible actives : gardées hors du Flow pour que [setIllumination] puisse envoyer une
     * commande UDP pendant que le flux est ouvert.
     */
    @Volatile
    private var activeSocket: DatagramSocket? = null

    @Volatile
    private var activeTarget: InetAddress? = null

    /** Numéro de séquence des commandes UDP, incrémenté à chaque envoi, à partir de 0x0001. */
    private val commandSequence = AtomicInteger(1)

    /** Débounce du bouton de la sonde (voir [SHUTTER_DEBOUNCE_MS]). */
    private var lastShutterAt = 0L

    /**
     * Charges utiles de messages de contrôle déjà vues et non reconnues, pour ne les journaliser
     * qu'une fois.
     */
    private val seenControlPayloads = HashSet<String>()

    /**
     * flowOn moves this body to ioDispatcher. onCompletion still runs in the collector's context.
     */
    override fun frames(): Flow<TrichoscopeFrame> = flow {
        _connectionState.value = ConnectionState.Connecting

        // The flow ends without emitting; the Error published by openSocket stays in place after
        // onCompletion.
        val socket = openSocket() ?: return@flow

        // Settings are read once per collection, so a host change only takes effect on the next
        // call to frames().
        val settings = settingsRepository.settings.value
        // The socket is closed when the host cannot be resolved, as the finally below would.
        val target = runCatching { InetAddress.getByName(settings.deviceHost) }
            .onFailure { socket.close() }.getOrThrow()
        val assembler = UavFrameAssembler()
        // Tampon d'un datagramme de la sonde, avec de la marge.
        val buffer = ByteArray(UavProtocol.MAX_DATAGRAM_SIZE)
        val packet = DatagramPacket(buffer, buffer.size)

        var streamingReported = false
        var silenceMs = 0L

        // Compteurs de diagnostic du flux (journal).
        var framesEmitted = 0
        var statsSince = System.currentTimeMillis()

        activeSocket = socket
        activeTarget = target
        try {
            requestStream(socket, target)

            while (true) {
                // A blocking receive does not see coroutine cancellation, so cancellation is
                // checked once per loop, at most about one receive timeout late.
                currentCoroutineContext().ensureActive()
                try {
                    socket.receive(packet)
                    // Any datagram resets the silence count, even one from another host or a
                    // control message.
                    silenceMs = 0L
                } catch (e: SocketTimeoutException) {
                    // Rien reçu dans la fenêtre : on compte le silence, on renvoie l'amorce puis
                    // on recommence.
                    silenceMs += RECEIVE_TIMEOUT_MS
                    // Aucune trame reçue après [FIRST_FRAME_TIMEOUT_MS] de silence : la sonde ne
                    // répond pas, on déclare l'échec et on arrête le flux.
                    if (!streamingReported && silenceMs >= FIRST_FRAME_TIMEOUT_MS) {
                        _connectionState.value =
                            ConnectionState.Error(ConnectionState.Error.Reason.NoResponse)
                        // Leaving here still runs the finally block, and onCompletion keeps this
                        // Error instead of replacing it with Disconnected.
                        return@flow
                    }
                    requestStream(socket, target)
                    continue
                }
                // Une socket UDP peut recevoir d'autres sources : on ne lit que la sonde.
                if (packet.address != target) continue

                // Le canal porte aussi les messages de contrôle (dont le bouton de la sonde), qui ne
                // doivent surtout pas atterrir dans l'assembleur de trames.
                val control = UavProtocol.parseControlMessage(packet.data, packet.length)
                if (control != null) {
                    handleControlMessage(control)
                    continue
                }

                // packet.data is the same buffer on every receive, so its contents are only valid
                // until the next receive call.
                val frame = assembler.offer(packet.data, packet.length) ?: continue

                val bitmap = decode(frame)
                if (bitmap == null) {
                    Log.w(
                        TAG,
                        "trame ${frame.width}x${frame.height} non décodable, ignorée",
                    )
                    continue
                }

                // Reported once, with the size of the first decodable frame. Later size changes do
                // not update the state.
                if (!streamingReported) {
                    streamingReported = true
                    _connectionState.value =
                        ConnectionState.Streaming(frame.width, frame.height)
                }

                framesEmitted++
                val now = System.currentTimeMillis()
                // elapsed is at least 5000 here, so the rate never divides by zero. For example,
                // 75 frames in 5000 ms gives 15.0 frames per second.
                if (now - statsSince >= STATS_PERIOD_MS) {
                    val elapsed = now - statsSince
                    val packets = assembler.receivedPackets
                    // The value is cumulative since the assembler was created. For example, 50
                    // retransmitted out of 1000 packets gives 5 %.
                    val lossPercent =
                        if (packets > 0) assembler.retransmitted * 100.0 / packets else 0.0
                    Log.i(
                        TAG,
                        "flux %.1f i/s — %d trames | cumul : %d paquets, %d retransmis (%.0f %%), %d trames incomplètes, %d écartés"
                            .format(
                                framesEmitted * 1000.0 / elapsed,
                                framesEmitted,
                                packets,
                                assembler.retransmitted,
                                lossPercent,
                                assembler.incompleteFrames,
                                assembler.discardedPackets,
                            ),
                    )
                    framesEmitted = 0
                    statsSince = now
                }

                // The timestamp is taken after decoding, not when the last packet arrived.
                emit(TrichoscopeFrame(bitmap, frame.quality, System.currentTimeMillis()))
            }
        } catch (e: IOException) {
            // Only ENETUNREACH and EHOSTUNREACH anywhere in the cause chain count as a lost
            // network. Any other I/O error is reported as a Network error.
            if (e.isNetworkGone()) {
                // Pas une erreur : le wifi de la sonde a disparu. On s'arrête proprement, sans
                // nouvelle tentative.
                Log.i(TAG, "réseau de la sonde retiré, flux arrêté")
                _connectionState.value = ConnectionState.Disconnected
            } else {
                Log.w(TAG, "erreur d'entrée/sortie sur la socket", e)
                _connectionState.value =
                    ConnectionState.Error(ConnectionState.Error.Reason.Network, e)
            }
        } finally {
            // Filet de sécurité : on éteint l'éclairage avant de fermer la socket.
            runCatching {
                val command = UavProtocol.buildCommand(
                    commandSequence.getAndIncrement(),
                    byteArrayOf(Illumination.OFF.code),
                )
                socket.send(DatagramPacket(command, command.size, target, UavProtocol.DEFAULT_PORT))
            }
            // Cleared before close so that a later setIllumination reports that no stream is open.
            activeSocket = null
            activeTarget = null
            socket.close()
        }
    }
        .flowOn(ioDispatcher)
        .onCompletion {
            // On ne remplace jamais un état Error existant : on veut propager l'info d'échec au viewmodel
            // sans être écrasé à la fin du flow.
            if (_connectionState.value !is ConnectionState.Error) {
                _connectionState.value = ConnectionState.Disconnected
            }
        }

    /**
     * Ouvre la socket UDP et mappe chaque échec sur un [ConnectionState.Error] typé.
     * Retourne null si l'ouverture a échoué (l'erreur est déjà publiée sur [connectionState]).
     */
    private fun openSocket(): DatagramSocket? {
        return try {
            // The socket is created unbound so that reuseAddress can be set before bind; the
            // option must be set before binding to have a defined effect.
            DatagramSocket(null).also { socket ->
                // A socket that fails to be set up is closed before the failure is reported.
                try {
                    socket.reuseAddress = true
                    // Binds port 8800 on every local address.
                    socket.bind(InetSocketAddress(UavProtocol.DEFAULT_PORT))
                    // Avec un timeout la réception s'interrompt régulièrement : on profite des
                    // réveils pour renvoyer l'amorce, sans boucle active.
                    socket.soTimeout = RECEIVE_TIMEOUT_MS.toInt()
                    // Les rafales de trames sont lues après le décodage : on les tamponne largement
                    // pour ne pas perdre de paquets pendant qu'un bitmap est construit.
                    socket.receiveBufferSize = RECEIVE_BUFFER_BYTES
                    // Sous Android, on oriente les datagrammes vers le réseau Wi-Fi de la sonde et
                    // non le réseau par défaut (voir [ProbeWifiConnector]).
                    bindToProbeNetwork(socket)
                } catch (e: IOException) {
                    socket.close()
                    throw e
                }
            }
        } catch (e: BindException) {
            Log.w(TAG, "port 8800 déjà occupé", e)
            _connectionState.value =
                ConnectionState.Error(ConnectionState.Error.Reason.PortUnavailable, e)
            null
        } catch (e: IOException) {
            Log.w(TAG, "ouverture de la socket impossible", e)
            _connectionState.value =
                ConnectionState.Error(ConnectionState.Error.Reason.Network, e)
            null
        }
    }

    /**
     * Silencieux si le réseau de la sonde est absent.
     * Si le liage échoue, logue et continue sur le réseau par défaut — meilleur effort, l'UI ne
     * propagera pas l'erreur.
     */
    private fun bindToProbeNetwork(socket: DatagramSocket) {
        // Without a connector or a probe network, the socket stays on the default network.
        val network = probeWifi?.probeNetwork ?: return
        runCatching { network.bindSocket(socket) }
            .onSuccess { Log.i(TAG, "socket épinglée au réseau de la sonde") }
            .onFailure { e -> Log.w(TAG, "épinglage impossible, repli sur le réseau par défaut", e) }
    }

    /**
     * Envoie la commande Éclairage au flux actuellement ouvert (voir [UavProtocol]). Aucun accusé de
     * réception n'est attendu : c'est un envoi UDP fire-and-forget.
     */
    override suspend fun setIllumination(mode: Illumination): Boolean = withContext(ioDispatcher) {
        // Each volatile field is read once, so the null check and the send use the same values.
        val socket = activeSocket
        val target = activeTarget
        if (socket == null || target == null) {
            Log.w(TAG, "éclairage impossible : aucun flux ouvert")
            return@withContext false
        }
        val command = UavProtocol.buildCommand(
            commandSequence.getAndIncrement(),
            byteArrayOf(mode.code),
        )
        runCatching { socket.send(DatagramPacket(command, command.size, target, UavProtocol.DEFAULT_PORT)) }
            .onSuccess {
                Log.i(
                    TAG,
                    "éclairage ${mode.label} : ${command.joinToString(" ") { "%02x".format(it.toInt() and 0xff) }}",
                )
            }
            .onFailure { e ->
                Log.w(TAG, "envoi de la commande d'éclairage impossible", e)
            }
            .isSuccess
    }

    /**
     * Interprète un message de contrôle reçu sur le canal vidéo :
     *
     *  - **bouton mécanique de la sonde** : [emitShutterPress] filtre les rafales par temporisation ;
     *  - **autres messages** : journalisés une seule fois par charge utile distincte. Au-delà de
     *    [MAX_DISTINCT_PAYLOADS] charges utiles distinctes, [seenControlPayloads] n'accumule plus.
     */
    private fun handleControlMessage(message: UavControlMessage) {
        if (message.isShutterPress()) {
            emitShutterPress()
            return
        }
        val payload = message.payloadHex()
        // The size is checked before add. Once 30 payloads are stored, new ones are neither stored
        // nor logged.
        if (seenControlPayloads.size < MAX_DISTINCT_PAYLOADS && seenControlPayloads.add(payload)) {
            Log.i(
                TAG,
                "message de controle inconnu, type 0x%04x : %s".format(message.type, payload),
            )
        }
    }

    /**
     * Diffuse un appui sur le bouton mécanique, en ignorant les répétitions survenues à moins de
     * [SHUTTER_DEBOUNCE_MS] du précédent.
     */
    private fun emitShutterPress() {
        val now = System.currentTimeMillis()
        // Only accepted presses move lastShutterAt. For presses at 0, 300 and 700 ms, the one at
        // 300 is ignored and the one at 700 passes, since 700 − 0 ≥ 500.
        if (now - lastShutterAt < SHUTTER_DEBOUNCE_MS) return
        lastShutterAt = now
        Log.i(TAG, "bouton de la sonde")
        // Non suspendant : le tampon d'un élément garde l'appui si un collecteur est occupé.
        _shutterPresses.tryEmit(Unit)
    }

    /**
     * Vrai si la cause de l'erreur remonte à un réseau ou un hôte injoignable, c'est-à-dire que le
     * réseau de la sonde a disparu.
     */
    private fun IOException.isNetworkGone(): Boolean {
        var cause: Throwable? = this
        while (cause != null) {
            if (cause is ErrnoException &&
                (cause.errno == OsConstants.ENETUNREACH || cause.errno == OsConstants.EHOSTUNREACH)
            ) {
                return true
            }
            cause = cause.cause
        }
        return false
    }

    @Throws(IOException::class)
    private fun requestStream(socket: DatagramSocket, target: InetAddress) {
        val amorce = UavProtocol.START_STREAM
        // Sent before the loop and again after every receive timeout.
        socket.send(DatagramPacket(amorce, amorce.size, target, UavProtocol.DEFAULT_PORT))
    }

    /**
     * Returns null when the bytes are not a decodable image.
     */
    private fun decode(frame: JpegFrame): Bitmap? =
        BitmapFactory.decodeByteArray(frame.bytes, 0, frame.bytes.size)

    private companion object {
        const val TAG = "WifiTrichoscope"

        /** Délai de réception de la socket, après lequel l'amorce est renvoyée. */
        const val RECEIVE_TIMEOUT_MS = 300L

        /** Silence maximal avant la première trame pour admettre que la sonde ne répond pas. */
        const val FIRST_FRAME_TIMEOUT_MS = 6000L

        /**
         * Grande : avec la petite valeur par défaut de l'OS, quelques ms de blocage suffisent à
         * déborder la file et à jeter des trames entières.
         */
        const val RECEIVE_BUFFER_BYTES = 1 shl 20

        /** Période du bilan de diagnostic du flux dans le journal. */
        const val STATS_PERIOD_MS = 5000L

        /** Nombre maximal de charges utiles distinctes journalisées pour les messages de contrôle inconnus. */
        const val MAX_DISTINCT_PAYLOADS = 30

        /** Fenêtre en deçà de laquelle un second déclenchement du bouton est ignoré. */
        const val SHUTTER_DEBOUNCE_MS = 500L
    }
}
