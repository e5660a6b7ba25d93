package com.dordetix.trichoscope.ui.screen.capture

import com.dordetix.trichoscope.domain.model.AcquisitionProfile
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class ProfileStepCollector(private val model: CaptureViewModel) : FlowCollector<AcquisitionProfile> {
    override suspend fun emit(profile: AcquisitionProfile) {
        // Only the first emission of sessionShots is read, so shots taken later do not change the
        // step until the profile emits again.
        val faites = model.steps(model.sessionShots.first())
        // First zone that still has a view left to shoot, otherwise the first zone of the profile.
        val zone = GuidedPath.zones(profile).firstOrNull { z -> GuidedPath.VIEWS.any { Step(z, it) !in faites } }
            ?: GuidedPath.zones(profile).first()
        model.step.value = GuidedPath.startOf(zone, faites)
    }
}
