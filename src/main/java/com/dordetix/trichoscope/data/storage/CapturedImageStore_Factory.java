/*
 * Builds a CapturedImageStore from an Android Context supplied through a provider; the context is
 * resolved only inside get(), and newInstance() performs the plain constructor call.
 */
package com.dordetix.trichoscope.data.storage;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CapturedImageStore_Factory implements Factory<CapturedImageStore> {
  private final Provider<Context> contextProvider;

  public CapturedImageStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CapturedImageStore get() {
    // A new store is constructed on every call, so two callers of this factory alone do not share
    // one instance.
    return newInstance(contextProvider.get());
  }

  public static CapturedImageStore_Factory create(Provider<Context> contextProvider) {
    return new CapturedImageStore_Factory(contextProvider);
  }

  public static CapturedImageStore newInstance(Context context) {
    return new CapturedImageStore(context);
  }
}
