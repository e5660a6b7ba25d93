/*
 * Builds a SettingsRepository from an Android Context and a CoroutineScope, both taken from
 * providers that are held untouched until get() runs. The static newInstance() lets callers that
 * already hold both objects skip the providers entirely.
 */
package com.dordetix.trichoscope.data.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class SettingsRepository_Factory implements Factory<SettingsRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineScope> scopeProvider;

  public SettingsRepository_Factory(Provider<Context> contextProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.contextProvider = contextProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public SettingsRepository get() {
    // Both providers are queried on every call, context first, then scope, matching the
    // constructor's parameter order; swapping them would not compile since the types differ.
    return newInstance(contextProvider.get(), scopeProvider.get());
  }

  public static SettingsRepository_Factory create(Provider<Context> contextProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new SettingsRepository_Factory(contextProvider, scopeProvider);
  }

  public static SettingsRepository newInstance(Context context, CoroutineScope scope) {
    return new SettingsRepository(context, scope);
  }
}
