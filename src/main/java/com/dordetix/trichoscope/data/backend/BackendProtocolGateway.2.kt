package com.dordetix.trichoscope.data.backend

import com.dordetix.trichoscope.domain.model.ProblemLabel
import com.dordetix.trichoscope.domain.model.Protocol
import com.dordetix.trichoscope.domain.model.ProtocolBundle
import com.dordetix.trichoscope.domain.model.ProtocolIndicator
import com.dordetix.trichoscope.domain.model.ProtocolProduct
import com.dordetix.trichoscope.domain.model.ProtocolStep

/** Mappe la réponse brute du backend vers les modèles domaine. */
fun RemoteProtocol.toDomain(): Protocol = Protocol(
    analysisId = code,
    mainProblem = mainProblem?.toDomain(),
    secondaryProblem = secondaryProblem?.toDomain(),
    indicateurs = radarIndicators.orEmpty().map {
        // A null or blank label falls back to the key, so the label is never blank unless the key
        // is.
        ProtocolIndicator(
            key = it.key,
            label = it.label.takeUnless { label -> label.isNullOrBlank() } ?: it.key,
            score = it.score,
            description = it.description?.takeUnless { d -> d.isBlank() },
        )
    },
    etapes = protocolSteps.orEmpty().map { it.toDomain() }.sortedBy { it.order },
    produits = complementaryProducts.orEmpty().map { it.toDomain() },
    lot = bundle?.let {
        // A bundle that is present always yields a ProtocolBundle, even when all three fields are
        // blank and become null.
        ProtocolBundle(
            titre = it.title?.takeUnless { t -> t.isBlank() },
            titrePourquoi = it.whyHeading?.takeUnless { t -> t.isBlank() },
            pourquoi = it.whyText?.takeUnless { t -> t.isBlank() },
        )
    },
)

fun RemoteProblem.toDomain(): ProblemLabel = ProblemLabel(
    title = title,
    severity = severity?.takeUnless { it.isBlank() },
)

fun RemoteStep.toDomain(): ProtocolStep = ProtocolStep(
    order = order,
    phase = phase?.takeUnless { it.isBlank() },
    posologie = posologie?.takeUnless { it.isBlank() },
    lienEnSavoirPlus = learnMoreUrl?.takeUnless { it.isBlank() },
    produit = product?.let {
        // A blank title falls back to the handle, and other blank strings become null, so
        // consumers only test for null.
        ProtocolProduct(
            handle = it.handle,
            titre = it.title.takeIf { t -> t.isNotBlank() } ?: it.handle,
            url = it.url?.takeUnless { u -> u.isBlank() },
            imageUrl = it.imageUrl?.takeUnless { u -> u.isBlank() },
            prix = it.price?.takeUnless { p -> p.isBlank() },
            devise = it.currency?.takeUnless { c -> c.isBlank() },
        )
    },
)
