package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.domain.model.Client

internal class CibleRepereLambda : suspend (Client?, Step) -> CaptureViewModel.CibleRepere {
    override suspend fun invoke(client: Client?, demande: Step): CaptureViewModel.CibleRepere {
        // A null client gives a null id; zone and view come from the step.
        return CaptureViewModel.CibleRepere(client?.id, demande.zone, demande.view)
    }
}
