/*
 * Produces an OkHttpClient by handing a base OkHttpClient and a SettingsRepository to AiModule's
 * companion method provideBackendOkHttpClient(). Both inputs come from providers that are resolved
 * only when get() is called, so the settings repository is not created while the graph is being
 * wired.
 */
package com.dordetix.trichoscope.di;

import com.dordetix.trichoscope.data.settings.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class AiModule_Companion_ProvideBackendOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<OkHttpClient> baseProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public AiModule_Companion_ProvideBackendOkHttpClientFactory(
      Provider<OkHttpClient> baseProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.baseProvider = baseProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public OkHttpClient get() {
    // The base client is requested before the settings repository, and both are passed in the
    // order the module method declares them.
    return provideBackendOkHttpClient(baseProvider.get(), settingsRepositoryProvider.get());
  }

  public static AiModule_Companion_ProvideBackendOkHttpClientFactory create(
      Provider<OkHttpClient> baseProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new AiModule_Companion_ProvideBackendOkHttpClientFactory(baseProvider, settingsRepositoryProvider);
  }

  public static OkHttpClient provideBackendOkHttpClient(OkHttpClient base,
      SettingsRepository settingsRepository) {
    // A null result from the module method is turned into a NullPointerException here, so every
    // consumer of this binding receives a non-null client.
    return Preconditions.checkNotNullFromProvides(AiModule.Companion.provideBackendOkHttpClient(base, settingsRepository));
  }
}
