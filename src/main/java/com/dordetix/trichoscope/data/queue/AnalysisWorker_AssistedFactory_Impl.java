/*
 * Forwards the Context and WorkerParameters given at creation time, unchanged, to the delegate
 * factory's get. createFactoryProvider builds one instance and wraps it in InstanceFactory, so
 * that provider returns the same adapter object on every request.
 */
package com.dordetix.trichoscope.data.queue;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

/**
 * Hands the per-run Context and WorkerParameters to AnalysisWorker_Factory, which supplies the
 * injected dependencies.
 */
public final class AnalysisWorker_AssistedFactory_Impl implements AnalysisWorker_AssistedFactory {
  private final AnalysisWorker_Factory delegateFactory;

  AnalysisWorker_AssistedFactory_Impl(AnalysisWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public AnalysisWorker create(Context context, WorkerParameters parameters) {
    return delegateFactory.get(context, parameters);
  }

  public static Provider<AnalysisWorker_AssistedFactory> createFactoryProvider(
      AnalysisWorker_Factory delegateFactory) {
    return InstanceFactory.create(new AnalysisWorker_AssistedFactory_Impl(delegateFactory));
  }
}
