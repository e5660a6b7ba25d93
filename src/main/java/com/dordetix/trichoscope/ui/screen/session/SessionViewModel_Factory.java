/*
 * Builds a SessionViewModel for Dagger from five providers, one per constructor argument. Each
 * get() asks every provider for a value, in constructor order, and hands them to newInstance,
 * which calls the constructor. The factory caches nothing, so each get() yields a new view model.
 * Whether the queue, connector, repository, client store and saved state are shared depends on the
 * providers passed in.
 */
package com.dordetix.trichoscope.ui.screen.session;

import androidx.lifecycle.SavedStateHandle;

import com.dordetix.trichoscope.data.device.ProbeWifiConnector;
import com.dordetix.trichoscope.data.queue.AnalysisQueue;
import com.dordetix.trichoscope.data.settings.SettingsRepository;
import com.dordetix.trichoscope.ui.screen.clients.SelectedClientStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SessionViewModel_Factory implements Factory<SessionViewModel> {
  /**
   * Stored unresolved: a provider is only queried inside get(), never at construction.
   */
  private final Provider<AnalysisQueue> queueProvider;

  private final Provider<ProbeWifiConnector> probeWifiProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<SelectedClientStore> selectedClientStoreProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public SessionViewModel_Factory(Provider<AnalysisQueue> queueProvider,
      Provider<ProbeWifiConnector> probeWifiProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SelectedClientStore> selectedClientStoreProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.queueProvider = queueProvider;
    this.probeWifiProvider = probeWifiProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.selectedClientStoreProvider = selectedClientStoreProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public SessionViewModel get() {
    // Providers are called left to right in parameter order. If one throws, creation stops before
    // the SessionViewModel constructor runs and later providers are not asked.
    return newInstance(queueProvider.get(), probeWifiProvider.get(), settingsRepositoryProvider.get(), selectedClientStoreProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Only wraps the five providers without calling any of them, so building the factory creates no
   * dependencies until get() is invoked.
   */
  public static SessionViewModel_Factory create(Provider<AnalysisQueue> queueProvider,
      Provider<ProbeWifiConnector> probeWifiProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SelectedClientStore> selectedClientStoreProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new SessionViewModel_Factory(queueProvider, probeWifiProvider, settingsRepositoryProvider, selectedClientStoreProvider, savedStateHandleProvider);
  }

  /**
   * Calls the constructor directly, for callers that already hold all five arguments and need no
   * providers.
   */
  public static SessionViewModel newInstance(AnalysisQueue queue, ProbeWifiConnector probeWifi,
      SettingsRepository settingsRepository, SelectedClientStore selectedClientStore,
      SavedStateHandle savedStateHandle) {
    return new SessionViewModel(queue, probeWifi, settingsRepository, selectedClientStore, savedStateHandle);
  }
}
