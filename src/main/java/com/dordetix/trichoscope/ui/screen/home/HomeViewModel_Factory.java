/*
 * Builds HomeViewModel instances for Dagger from three providers: client repository, analysis
 * report repository and analysis queue. The providers are stored once at construction. Each get()
 * call asks every provider for a value and passes the three to newInstance, which runs the view
 * model constructor. The static create() just wraps the providers in a new factory.
 */
package com.dordetix.trichoscope.ui.screen.home;

import com.dordetix.trichoscope.data.queue.AnalysisQueue;
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository;
import com.dordetix.trichoscope.domain.repository.ClientRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<ClientRepository> clientRepositoryProvider;

  private final Provider<AnalysisReportRepository> analysisReportRepositoryProvider;

  private final Provider<AnalysisQueue> queueProvider;

  public HomeViewModel_Factory(Provider<ClientRepository> clientRepositoryProvider,
      Provider<AnalysisReportRepository> analysisReportRepositoryProvider,
      Provider<AnalysisQueue> queueProvider) {
    this.clientRepositoryProvider = clientRepositoryProvider;
    this.analysisReportRepositoryProvider = analysisReportRepositoryProvider;
    this.queueProvider = queueProvider;
  }

  @Override
  public HomeViewModel get() {
    // Each provider is queried once per view model, in constructor order, and no instance is
    // cached, so two calls yield two view models.
    return newInstance(clientRepositoryProvider.get(), analysisReportRepositoryProvider.get(), queueProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<ClientRepository> clientRepositoryProvider,
      Provider<AnalysisReportRepository> analysisReportRepositoryProvider,
      Provider<AnalysisQueue> queueProvider) {
    return new HomeViewModel_Factory(clientRepositoryProvider, analysisReportRepositoryProvider, queueProvider);
  }

  // Takes ready values instead of providers; get() delegates here so both paths construct alike.
  public static HomeViewModel newInstance(ClientRepository clientRepository,
      AnalysisReportRepository analysisReportRepository, AnalysisQueue queue) {
    return new HomeViewModel(clientRepository, analysisReportRepository, queue);
  }
}
