/*
 * Builds a PullClientsFromServer use case from three collaborators: a ClientGateway, a
 * ClientRepository and a ClientSyncWatermark. The constructor only stores the three providers.
 * get() resolves each one and hands the results to newInstance(), which calls the use case
 * constructor. Nothing is resolved until an instance is requested, so wiring this factory does not
 * build the gateway, the repository or the watermark.
 */
package com.dordetix.trichoscope.domain.usecase;

import com.dordetix.trichoscope.domain.repository.ClientRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PullClientsFromServer_Factory implements Factory<PullClientsFromServer> {
  private final Provider<ClientGateway> gatewayProvider;

  private final Provider<ClientRepository> repositoryProvider;

  private final Provider<ClientSyncWatermark> watermarkProvider;

  public PullClientsFromServer_Factory(Provider<ClientGateway> gatewayProvider,
      Provider<ClientRepository> repositoryProvider,
      Provider<ClientSyncWatermark> watermarkProvider) {
    this.gatewayProvider = gatewayProvider;
    this.repositoryProvider = repositoryProvider;
    this.watermarkProvider = watermarkProvider;
  }

  @Override
  public PullClientsFromServer get() {
    // The providers are resolved in the order gateway, repository, watermark, which is both the
    // constructor's parameter order and the order in which any side effects of building them
    // occur.
    return newInstance(gatewayProvider.get(), repositoryProvider.get(), watermarkProvider.get());
  }

  public static PullClientsFromServer_Factory create(Provider<ClientGateway> gatewayProvider,
      Provider<ClientRepository> repositoryProvider,
      Provider<ClientSyncWatermark> watermarkProvider) {
    return new PullClientsFromServer_Factory(gatewayProvider, repositoryProvider, watermarkProvider);
  }

  public static PullClientsFromServer newInstance(ClientGateway gateway,
      ClientRepository repository, ClientSyncWatermark watermark) {
    // Arguments are forwarded unchanged.
    return new PullClientsFromServer(gateway, repository, watermark);
  }
}
