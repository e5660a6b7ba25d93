/*
 * Lets the injector create AnalysisWorker objects from a WorkManager-supplied Context and
 * WorkerParameters.
 */
package com.dordetix.trichoscope.data.queue;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface AnalysisWorker_AssistedFactory extends WorkerAssistedFactory<AnalysisWorker> {
}
