/*
 * Supplies BackendProtocolGateway instances by resolving a BackendApi through the stored provider
 * on each get() and building the gateway around it. newInstance lets a caller that already holds
 * an api skip the provider.
 */
package com.dordetix.trichoscope.data.backend;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BackendProtocolGateway_Factory implements Factory<BackendProtocolGateway> {
  private final Provider<BackendApi> apiProvider;

  public BackendProtocolGateway_Factory(Provider<BackendApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public BackendProtocolGateway get() {
    return newInstance(apiProvider.get());
  }

  public static BackendProtocolGateway_Factory create(Provider<BackendApi> apiProvider) {
    return new BackendProtocolGateway_Factory(apiProvider);
  }

  public static BackendProtocolGateway newInstance(BackendApi api) {
    return new BackendProtocolGateway(api);
  }
}
