/*
 * Supplies ProbeWifiConnector instances from an Android Context and a SettingsRepository, each
 * fetched from its provider when get() is called. create() and the constructor only keep the
 * providers, so building the factory does not touch the Context.
 */
package com.dordetix.trichoscope.data.device;

import android.content.Context;

import com.dordetix.trichoscope.data.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProbeWifiConnector_Factory implements Factory<ProbeWifiConnector> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public ProbeWifiConnector_Factory(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public ProbeWifiConnector get() {
    // Both providers are queried on every call, so two get() calls give two connectors; whether
    // they share a context or repository depends on those providers.
    return newInstance(contextProvider.get(), settingsRepositoryProvider.get());
  }

  public static ProbeWifiConnector_Factory create(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new ProbeWifiConnector_Factory(contextProvider, settingsRepositoryProvider);
  }

  public static ProbeWifiConnector newInstance(Context context,
      SettingsRepository settingsRepository) {
    return new ProbeWifiConnector(context, settingsRepository);
  }
}
