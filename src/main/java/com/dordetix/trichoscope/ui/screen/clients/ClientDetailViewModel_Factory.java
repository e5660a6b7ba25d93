/*
 * Builds ClientDetailViewModel instances for Dagger from five providers: saved state handle,
 * client repository, report repository, selected client store and analysis queue. The constructor
 * only stores the providers. get() resolves each one and passes the results to newInstance, which
 * calls the view model constructor in that same order.
 */
package com.dordetix.trichoscope.ui.screen.clients;

import androidx.lifecycle.SavedStateHandle;

import com.dordetix.trichoscope.data.queue.AnalysisQueue;
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository;
import com.dordetix.trichoscope.domain.repository.ClientRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ClientDetailViewModel_Factory implements Factory<ClientDetailViewModel> {
  /**
   * The SavedStateHandle is supplied through a provider like the other dependencies, so each view
   * model receives whatever handle that provider yields at the moment get() runs.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ClientRepository> clientRepositoryProvider;

  private final Provider<AnalysisReportRepository> reportRepositoryProvider;

  private final Provider<SelectedClientStore> selectedClientStoreProvider;

  private final Provider<AnalysisQueue> queueProvider;

  public ClientDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ClientRepository> clientRepositoryProvider,
      Provider<AnalysisReportRepository> reportRepositoryProvider,
      Provider<SelectedClientStore> selectedClientStoreProvider,
      Provider<AnalysisQueue> queueProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.clientRepositoryProvider = clientRepositoryProvider;
    this.reportRepositoryProvider = reportRepositoryProvider;
    this.selectedClientStoreProvider = selectedClientStoreProvider;
    this.queueProvider = queueProvider;
  }

  @Override
  public ClientDetailViewModel get() {
    // Nothing is cached: each call yields a new view model, and an exception thrown by any
    // provider propagates before the constructor runs.
    return newInstance(savedStateHandleProvider.get(), clientRepositoryProvider.get(), reportRepositoryProvider.get(), selectedClientStoreProvider.get(), queueProvider.get());
  }

  public static ClientDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ClientRepository> clientRepositoryProvider,
      Provider<AnalysisReportRepository> reportRepositoryProvider,
      Provider<SelectedClientStore> selectedClientStoreProvider,
      Provider<AnalysisQueue> queueProvider) {
    return new ClientDetailViewModel_Factory(savedStateHandleProvider, clientRepositoryProvider, reportRepositoryProvider, selectedClientStoreProvider, queueProvider);
  }

  /**
   * All five parameter types differ, so misordered arguments would not compile. Callers that
   * already hold resolved dependencies can build the view model here directly.
   */
  public static ClientDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      ClientRepository clientRepository, AnalysisReportRepository reportRepository,
      SelectedClientStore selectedClientStore, AnalysisQueue queue) {
    return new ClientDetailViewModel(savedStateHandle, clientRepository, reportRepository, selectedClientStore, queue);
  }
}
