package com.dordetix.trichoscope.ui.screen.capture

/**
 * Clôt la séance et remonte son identifiant à l'écran appelant.
 */
internal suspend fun finishSessionAndNotify(viewModel: CaptureViewModel, onFinish: (String?) -> Unit) {
    // If finishSession throws, onFinish is never called.
    val id = viewModel.finishSession()
    onFinish(id)
}
