package com.dordetix.trichoscope.ui.screen.capture

import android.graphics.Bitmap
import com.dordetix.trichoscope.data.device.ConnectionState
import com.dordetix.trichoscope.data.device.ProbeWifiConnector

/** Assemble l’état UI de capture. */
internal fun buildCaptureUiState(
    live: Triple<ConnectionState, Pair<Bitmap, Int>?, Int>,
    state: ProbeWifiConnector.State,
    series: CaptureViewModel.Serie,
    side: CaptureViewModel.Reglages,
    extra: TransitionSigneInfos,
): CaptureUiState {
    val cs = live.first
    val live2 = live.second
    val live3 = live.third
    val p = series.profile
    val (s, illumination, hint) = side
    // Arguments are positional, so their order must follow the CaptureUiState constructor. With no
    // live frame, its paired Int falls back to 0.
    return CaptureUiState(
        cs,
        live2?.first,
        live2?.second ?: 0,
        live3,
        state,
        series.shots,
        s,
        series.current,
        illumination,
        GuidedPath.zones(p),
        series.counts,
        series.lesionLights,
        series.shampoo,
        extra.first?.quality,
        hint,
        extra.second,
        // l'affichage n'a de sens que si une trame est disponible
        extra.third && extra.second != null,
        p,
        series.client?.name,
        side.retake,
    )
}
