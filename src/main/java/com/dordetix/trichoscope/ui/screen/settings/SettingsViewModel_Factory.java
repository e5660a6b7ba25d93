/*
 * Builds a SettingsViewModel for Dagger from providers of the settings repository, the probe Wi-Fi
 * connector and the device enroller. Each get() resolves all three in constructor order and passes
 * them to newInstance. The factory holds no instance, so every get() returns a fresh view model.
 */
package com.dordetix.trichoscope.ui.screen.settings;

import com.dordetix.trichoscope.data.device.ProbeWifiConnector;
import com.dordetix.trichoscope.data.settings.SettingsRepository;
import com.dordetix.trichoscope.domain.usecase.DeviceEnroller;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<SettingsRepository> repositoryProvider;

  private final Provider<ProbeWifiConnector> probeWifiProvider;

  private final Provider<DeviceEnroller> enrollerProvider;

  public SettingsViewModel_Factory(Provider<SettingsRepository> repositoryProvider,
      Provider<ProbeWifiConnector> probeWifiProvider, Provider<DeviceEnroller> enrollerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.probeWifiProvider = probeWifiProvider;
    this.enrollerProvider = enrollerProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Providers are called in parameter order. A failure in one stops creation before the
    // constructor runs.
    return newInstance(repositoryProvider.get(), probeWifiProvider.get(), enrollerProvider.get());
  }

  /**
   * Wraps the providers without resolving them; no dependency is built until get().
   */
  public static SettingsViewModel_Factory create(Provider<SettingsRepository> repositoryProvider,
      Provider<ProbeWifiConnector> probeWifiProvider, Provider<DeviceEnroller> enrollerProvider) {
    return new SettingsViewModel_Factory(repositoryProvider, probeWifiProvider, enrollerProvider);
  }

  /**
   * Direct constructor call for callers that already have the repository, connector and enroller.
   */
  public static SettingsViewModel newInstance(SettingsRepository repository,
      ProbeWifiConnector probeWifi, DeviceEnroller enroller) {
    return new SettingsViewModel(repository, probeWifi, enroller);
  }
}
