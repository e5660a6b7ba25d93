/*
 * Supplies the application's base OkHttpClient from AppModule. It takes no inputs, so a single
 * shared factory object suffices.
 */
package com.dordetix.trichoscope.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    return provideOkHttpClient();
  }

  public static AppModule_ProvideOkHttpClientFactory create() {
    // The factory holds no state, so every caller receives the one instance held by
    // InstanceHolder.
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideOkHttpClient() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOkHttpClient());
  }

  /**
   * The nested class is initialized by the JVM only on first access, which makes creating the
   * single instance lazy and thread-safe without locking.
   */
  private static final class InstanceHolder {
    static final AppModule_ProvideOkHttpClientFactory INSTANCE = new AppModule_ProvideOkHttpClientFactory();
  }
}
