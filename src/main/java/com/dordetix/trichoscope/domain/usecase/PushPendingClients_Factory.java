/*
 * Builds a PushPendingClients use case from a ClientGateway and a ClientRepository. Both
 * dependencies sit behind providers that are resolved only in get(), and newInstance() performs
 * the plain constructor call for callers that already hold both objects.
 */
package com.dordetix.trichoscope.domain.usecase;

import com.dordetix.trichoscope.domain.repository.ClientRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PushPendingClients_Factory implements Factory<PushPendingClients> {
  private final Provider<ClientGateway> gatewayProvider;

  private final Provider<ClientRepository> repositoryProvider;

  public PushPendingClients_Factory(Provider<ClientGateway> gatewayProvider,
      Provider<ClientRepository> repositoryProvider) {
    this.gatewayProvider = gatewayProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public PushPendingClients get() {
    // The gateway is resolved before the repository, and every call yields a new use case object.
    return newInstance(gatewayProvider.get(), repositoryProvider.get());
  }

  public static PushPendingClients_Factory create(Provider<ClientGateway> gatewayProvider,
      Provider<ClientRepository> repositoryProvider) {
    return new PushPendingClients_Factory(gatewayProvider, repositoryProvider);
  }

  public static PushPendingClients newInstance(ClientGateway gateway,
      ClientRepository repository) {
    // The gateway comes first and the repository second, matching the constructor's parameter
    // order.
    return new PushPendingClients(gateway, repository);
  }
}
