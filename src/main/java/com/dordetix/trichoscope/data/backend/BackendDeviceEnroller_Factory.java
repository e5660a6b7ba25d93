/*
 * Supplies BackendDeviceEnroller instances, each built from a BackendApi and a SettingsRepository
 * taken from two providers held since construction. create() and the constructor only store the
 * providers, and nothing is resolved until get() runs.
 */
package com.dordetix.trichoscope.data.backend;

import com.dordetix.trichoscope.data.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BackendDeviceEnroller_Factory implements Factory<BackendDeviceEnroller> {
  private final Provider<BackendApi> apiProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public BackendDeviceEnroller_Factory(Provider<BackendApi> apiProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.apiProvider = apiProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public BackendDeviceEnroller get() {
    // Resolves the api before the settings repository, which is the same order newInstance and the
    // enroller constructor take them in.
    return newInstance(apiProvider.get(), settingsRepositoryProvider.get());
  }

  public static BackendDeviceEnroller_Factory create(Provider<BackendApi> apiProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new BackendDeviceEnroller_Factory(apiProvider, settingsRepositoryProvider);
  }

  public static BackendDeviceEnroller newInstance(BackendApi api,
      SettingsRepository settingsRepository) {
    return new BackendDeviceEnroller(api, settingsRepository);
  }
}
