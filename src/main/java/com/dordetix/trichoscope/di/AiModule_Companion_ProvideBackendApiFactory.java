/*
 * Supplies a BackendApi by taking an OkHttpClient from a provider and passing it to
 * provideBackendApi() on AiModule's Kotlin companion object. The result is checked for null before
 * it reaches any consumer.
 */
package com.dordetix.trichoscope.di;

import com.dordetix.trichoscope.data.backend.BackendApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class AiModule_Companion_ProvideBackendApiFactory implements Factory<BackendApi> {
  private final Provider<OkHttpClient> clientProvider;

  public AiModule_Companion_ProvideBackendApiFactory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public BackendApi get() {
    return provideBackendApi(clientProvider.get());
  }

  public static AiModule_Companion_ProvideBackendApiFactory create(
      Provider<OkHttpClient> clientProvider) {
    return new AiModule_Companion_ProvideBackendApiFactory(clientProvider);
  }

  public static BackendApi provideBackendApi(OkHttpClient client) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a missing API object fails here instead of at a later call site.
    return Preconditions.checkNotNullFromProvides(AiModule.Companion.provideBackendApi(client));
  }
}
