/*
 * Adds the AnalysisWorker assisted factory to the app-wide map of worker factories.
 */
package com.dordetix.trichoscope.data.queue;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
@InstallIn(SingletonComponent.class)
public interface AnalysisWorker_HiltModule {
  /**
   * The string key must equal AnalysisWorker's fully qualified class name, because that name is
   * used to look up its factory.
   */
  @Binds
  @IntoMap
  @StringKey("com.dordetix.trichoscope.data.queue.AnalysisWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(AnalysisWorker_AssistedFactory factory);
}
