package com.dordetix.trichoscope.ui.screen.session

/** Ce que la file fait, dérivé de l'état du travail de fond. */
enum class QueueActivity { RUNNING, WAITING, STALLED }
