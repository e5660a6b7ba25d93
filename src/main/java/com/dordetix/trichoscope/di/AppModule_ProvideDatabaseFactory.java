/*
 * Builds the TrichoscopeDatabase through AppModule.provideDatabase. The factory keeps only a
 * Context provider and asks it for a Context on each get. The static method passes the result
 * through checkNotNullFromProvides, which throws when the module returns null.
 */
package com.dordetix.trichoscope.di;

import android.content.Context;

import com.dordetix.trichoscope.data.db.TrichoscopeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideDatabaseFactory implements Factory<TrichoscopeDatabase> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TrichoscopeDatabase get() {
    // The Context is fetched here, at call time, not when the factory is constructed.
    return provideDatabase(contextProvider.get());
  }

  public static AppModule_ProvideDatabaseFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideDatabaseFactory(contextProvider);
  }

  public static TrichoscopeDatabase provideDatabase(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDatabase(context));
  }
}
