/*
 * Builds CaptureViewModel instances for Dagger from seven injected providers: device, probe Wi-Fi
 * connector, analysis queue, captured image store, selected client store, quality checker and
 * report repository. The constructor only stores the providers, so nothing is resolved until get()
 * runs. get() pulls one value from each provider and hands them to newInstance, which calls the
 * CaptureViewModel constructor. create is the static entry point that builds the factory itself.
 */
package com.dordetix.trichoscope.ui.screen.capture;

import com.dordetix.trichoscope.data.device.ProbeWifiConnector;
import com.dordetix.trichoscope.data.device.TrichoscopeDevice;
import com.dordetix.trichoscope.data.queue.AnalysisQueue;
import com.dordetix.trichoscope.data.storage.CapturedImageStore;
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository;
import com.dordetix.trichoscope.ui.screen.clients.SelectedClientStore;
import com.dordetix.trichoscope.util.CaptureQualityChecker;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CaptureViewModel_Factory implements Factory<CaptureViewModel> {
  /**
   * Each provider field is final and set once in the constructor. None is null-checked here, so a
   * null provider fails with NullPointerException only when get() is called.
   */
  private final Provider<TrichoscopeDevice> deviceProvider;

  private final Provider<ProbeWifiConnector> probeWifiProvider;

  private final Provider<AnalysisQueue> queueProvider;

  private final Provider<CapturedImageStore> imageStoreProvider;

  private final Provider<SelectedClientStore> selectedClientStoreProvider;

  private final Provider<CaptureQualityChecker> qualityCheckerProvider;

  private final Provider<AnalysisReportRepository> reportRepositoryProvider;

  public CaptureViewModel_Factory(Provider<TrichoscopeDevice> deviceProvider,
      Provider<ProbeWifiConnector> probeWifiProvider, Provider<AnalysisQueue> queueProvider,
      Provider<CapturedImageStore> imageStoreProvider,
      Provider<SelectedClientStore> selectedClientStoreProvider,
      Provider<CaptureQualityChecker> qualityCheckerProvider,
      Provider<AnalysisReportRepository> reportRepositoryProvider) {
    this.deviceProvider = deviceProvider;
    this.probeWifiProvider = probeWifiProvider;
    this.queueProvider = queueProvider;
    this.imageStoreProvider = imageStoreProvider;
    this.selectedClientStoreProvider = selectedClientStoreProvider;
    this.qualityCheckerProvider = qualityCheckerProvider;
    this.reportRepositoryProvider = reportRepositoryProvider;
  }

  @Override
  public CaptureViewModel get() {
    // Every call resolves all seven providers anew and returns a fresh view model, since this
    // class caches nothing; arguments follow the constructor's parameter order.
    return newInstance(deviceProvider.get(), probeWifiProvider.get(), queueProvider.get(), imageStoreProvider.get(), selectedClientStoreProvider.get(), qualityCheckerProvider.get(), reportRepositoryProvider.get());
  }

  public static CaptureViewModel_Factory create(Provider<TrichoscopeDevice> deviceProvider,
      Provider<ProbeWifiConnector> probeWifiProvider, Provider<AnalysisQueue> queueProvider,
      Provider<CapturedImageStore> imageStoreProvider,
      Provider<SelectedClientStore> selectedClientStoreProvider,
      Provider<CaptureQualityChecker> qualityCheckerProvider,
      Provider<AnalysisReportRepository> reportRepositoryProvider) {
    return new CaptureViewModel_Factory(deviceProvider, probeWifiProvider, queueProvider, imageStoreProvider, selectedClientStoreProvider, qualityCheckerProvider, reportRepositoryProvider);
  }

  /**
   * Arguments pass through by position. Because all seven parameter types differ, a reordered
   * argument list would fail to compile rather than silently swap dependencies; callers that
   * already hold resolved dependencies can use this directly.
   */
  public static CaptureViewModel newInstance(TrichoscopeDevice device,
      ProbeWifiConnector probeWifi, AnalysisQueue queue, CapturedImageStore imageStore,
      SelectedClientStore selectedClientStore, CaptureQualityChecker qualityChecker,
      AnalysisReportRepository reportRepository) {
    return new CaptureViewModel(device, probeWifi, queue, imageStore, selectedClientStore, qualityChecker, reportRepository);
  }
}
