/*
 * Builds QueueViewModel instances for Dagger from providers of an AnalysisQueue, a
 * ClientRepository and a ProbeWifiConnector. The providers are held from construction, and each
 * get() call reads one value from each and hands them to newInstance, which calls the view model
 * constructor; create() only wraps the providers in a new factory.
 */
package com.dordetix.trichoscope.ui.screen.queue;

import com.dordetix.trichoscope.data.device.ProbeWifiConnector;
import com.dordetix.trichoscope.data.queue.AnalysisQueue;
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
public final class QueueViewModel_Factory implements Factory<QueueViewModel> {
  private final Provider<AnalysisQueue> queueProvider;

  private final Provider<ClientRepository> clientRepositoryProvider;

  private final Provider<ProbeWifiConnector> probeWifiProvider;

  public QueueViewModel_Factory(Provider<AnalysisQueue> queueProvider,
      Provider<ClientRepository> clientRepositoryProvider,
      Provider<ProbeWifiConnector> probeWifiProvider) {
    this.queueProvider = queueProvider;
    this.clientRepositoryProvider = clientRepositoryProvider;
    this.probeWifiProvider = probeWifiProvider;
  }

  @Override
  public QueueViewModel get() {
    // No instance is cached: every call yields a new view model, with arguments in queue, client
    // repository, probe order.
    return newInstance(queueProvider.get(), clientRepositoryProvider.get(), probeWifiProvider.get());
  }

  public static QueueViewModel_Factory create(Provider<AnalysisQueue> queueProvider,
      Provider<ClientRepository> clientRepositoryProvider,
      Provider<ProbeWifiConnector> probeWifiProvider) {
    return new QueueViewModel_Factory(queueProvider, clientRepositoryProvider, probeWifiProvider);
  }

  // Shared by get() and by callers that already hold the three values.
  public static QueueViewModel newInstance(AnalysisQueue queue,
      ClientRepository clientRepository, ProbeWifiConnector probeWifi) {
    return new QueueViewModel(queue, clientRepository, probeWifi);
  }
}
