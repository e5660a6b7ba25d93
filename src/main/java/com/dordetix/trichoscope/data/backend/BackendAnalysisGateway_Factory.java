/*
 * Supplies BackendAnalysisGateway instances to the injector: get() asks the held provider for a
 * BackendApi and hands it to newInstance, which calls the constructor, so every get() yields a new
 * gateway.
 */
package com.dordetix.trichoscope.data.backend;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BackendAnalysisGateway_Factory implements Factory<BackendAnalysisGateway> {
  private final Provider<BackendApi> apiProvider;

  public BackendAnalysisGateway_Factory(Provider<BackendApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public BackendAnalysisGateway get() {
    return newInstance(apiProvider.get());
  }

  public static BackendAnalysisGateway_Factory create(Provider<BackendApi> apiProvider) {
    return new BackendAnalysisGateway_Factory(apiProvider);
  }

  public static BackendAnalysisGateway newInstance(BackendApi api) {
    return new BackendAnalysisGateway(api);
  }
}
