/*
 * Supplies WifiTrichoscopeDevice instances built from a SettingsRepository and a
 * ProbeWifiConnector, both resolved from providers only when get() runs. The two dependencies keep
 * the same order through the constructor, get(), create() and newInstance: settings first,
 * connector second.
 */
package com.dordetix.trichoscope.data.device;

import com.dordetix.trichoscope.data.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WifiTrichoscopeDevice_Factory implements Factory<WifiTrichoscopeDevice> {
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<ProbeWifiConnector> probeWifiProvider;

  public WifiTrichoscopeDevice_Factory(Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ProbeWifiConnector> probeWifiProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.probeWifiProvider = probeWifiProvider;
  }

  @Override
  public WifiTrichoscopeDevice get() {
    return newInstance(settingsRepositoryProvider.get(), probeWifiProvider.get());
  }

  public static WifiTrichoscopeDevice_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ProbeWifiConnector> probeWifiProvider) {
    return new WifiTrichoscopeDevice_Factory(settingsRepositoryProvider, probeWifiProvider);
  }

  /**
   * Calls the device constructor directly with parts the caller has already resolved, so no
   * factory instance or provider is needed.
   */
  public static WifiTrichoscopeDevice newInstance(SettingsRepository settingsRepository,
      ProbeWifiConnector probeWifi) {
    return new WifiTrichoscopeDevice(settingsRepository, probeWifi);
  }
}
