/*
 * Supplies BackendClientGateway instances: get() fetches a BackendApi from the stored provider at
 * call time rather than at construction and passes it to newInstance, so each call builds a
 * separate gateway.
 */
package com.dordetix.trichoscope.data.backend;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BackendClientGateway_Factory implements Factory<BackendClientGateway> {
  private final Provider<BackendApi> apiProvider;

  public BackendClientGateway_Factory(Provider<BackendApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public BackendClientGateway get() {
    return newInstance(apiProvider.get());
  }

  public static BackendClientGateway_Factory create(Provider<BackendApi> apiProvider) {
    return new BackendClientGateway_Factory(apiProvider);
  }

  public static BackendClientGateway newInstance(BackendApi api) {
    return new BackendClientGateway(api);
  }
}
