/*
 * Supplies BackendReportPageGateway instances that need both a BackendApi and a
 * SettingsRepository. The factory keeps only providers, so both dependencies are looked up on each
 * get() call. newInstance is the single place here that calls the gateway constructor.
 */
package com.dordetix.trichoscope.data.backend;

import com.dordetix.trichoscope.data.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BackendReportPageGateway_Factory implements Factory<BackendReportPageGateway> {
  private final Provider<BackendApi> apiProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public BackendReportPageGateway_Factory(Provider<BackendApi> apiProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.apiProvider = apiProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public BackendReportPageGateway get() {
    return newInstance(apiProvider.get(), settingsRepositoryProvider.get());
  }

  public static BackendReportPageGateway_Factory create(Provider<BackendApi> apiProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new BackendReportPageGateway_Factory(apiProvider, settingsRepositoryProvider);
  }

  /**
   * The argument order must match the BackendReportPageGateway constructor: the api first, then
   * the settings repository.
   */
  public static BackendReportPageGateway newInstance(BackendApi api,
      SettingsRepository settingsRepository) {
    return new BackendReportPageGateway(api, settingsRepository);
  }
}
