/*
 * Builds ClientsViewModel instances for Dagger from five providers: client repository, selected
 * client store, client gateway, and the use cases that pull clients from the server and push
 * pending clients. The constructor only stores the providers. get() resolves each one and passes
 * the results to newInstance, which calls the view model constructor in that order.
 */
package com.dordetix.trichoscope.ui.screen.clients;

import com.dordetix.trichoscope.domain.repository.ClientRepository;
import com.dordetix.trichoscope.domain.usecase.ClientGateway;
import com.dordetix.trichoscope.domain.usecase.PullClientsFromServer;
import com.dordetix.trichoscope.domain.usecase.PushPendingClients;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ClientsViewModel_Factory implements Factory<ClientsViewModel> {
  /**
   * Provider fields are final and not null-checked, so a null provider surfaces as
   * NullPointerException only when get() runs.
   */
  private final Provider<ClientRepository> repositoryProvider;

  private final Provider<SelectedClientStore> selectedClientStoreProvider;

  private final Provider<ClientGateway> clientGatewayProvider;

  private final Provider<PullClientsFromServer> pullClientsProvider;

  private final Provider<PushPendingClients> pushClientsProvider;

  public ClientsViewModel_Factory(Provider<ClientRepository> repositoryProvider,
      Provider<SelectedClientStore> selectedClientStoreProvider,
      Provider<ClientGateway> clientGatewayProvider,
      Provider<PullClientsFromServer> pullClientsProvider,
      Provider<PushPendingClients> pushClientsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.selectedClientStoreProvider = selectedClientStoreProvider;
    this.clientGatewayProvider = clientGatewayProvider;
    this.pullClientsProvider = pullClientsProvider;
    this.pushClientsProvider = pushClientsProvider;
  }

  @Override
  public ClientsViewModel get() {
    // Each call builds a fresh view model with freshly resolved arguments; nothing is kept between
    // calls.
    return newInstance(repositoryProvider.get(), selectedClientStoreProvider.get(), clientGatewayProvider.get(), pullClientsProvider.get(), pushClientsProvider.get());
  }

  public static ClientsViewModel_Factory create(Provider<ClientRepository> repositoryProvider,
      Provider<SelectedClientStore> selectedClientStoreProvider,
      Provider<ClientGateway> clientGatewayProvider,
      Provider<PullClientsFromServer> pullClientsProvider,
      Provider<PushPendingClients> pushClientsProvider) {
    return new ClientsViewModel_Factory(repositoryProvider, selectedClientStoreProvider, clientGatewayProvider, pullClientsProvider, pushClientsProvider);
  }

  /**
   * All parameter types differ, so a misordered argument fails to compile. Callers with resolved
   * dependencies can use this directly.
   */
  public static ClientsViewModel newInstance(ClientRepository repository,
      SelectedClientStore selectedClientStore, ClientGateway clientGateway,
      PullClientsFromServer pullClients, PushPendingClients pushClients) {
    return new ClientsViewModel(repository, selectedClientStore, clientGateway, pullClients, pushClients);
  }
}
