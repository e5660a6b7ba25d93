/*
 * Builds a ClientSyncWatermarkStore from an Android Context held behind a provider, which is
 * resolved lazily in get() and forwarded to newInstance() for the actual construction.
 */
package com.dordetix.trichoscope.data.sync;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ClientSyncWatermarkStore_Factory implements Factory<ClientSyncWatermarkStore> {
  private final Provider<Context> contextProvider;

  public ClientSyncWatermarkStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ClientSyncWatermarkStore get() {
    // Every call yields a separate store object built from whatever Context the provider returns
    // at that moment.
    return newInstance(contextProvider.get());
  }

  public static ClientSyncWatermarkStore_Factory create(Provider<Context> contextProvider) {
    return new ClientSyncWatermarkStore_Factory(contextProvider);
  }

  public static ClientSyncWatermarkStore newInstance(Context context) {
    return new ClientSyncWatermarkStore(context);
  }
}
