/*
 * Exposes the ClientDao held by a TrichoscopeDatabase: the database is taken from a provider
 * inside get() and passed to AppModule's singleton instance, which returns the DAO.
 */
package com.dordetix.trichoscope.di;

import com.dordetix.trichoscope.data.db.ClientDao;
import com.dordetix.trichoscope.data.db.TrichoscopeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideClientDaoFactory implements Factory<ClientDao> {
  private final Provider<TrichoscopeDatabase> dbProvider;

  public AppModule_ProvideClientDaoFactory(Provider<TrichoscopeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ClientDao get() {
    // The database provider is queried only when a DAO is actually needed, not when the factory is
    // built.
    return provideClientDao(dbProvider.get());
  }

  public static AppModule_ProvideClientDaoFactory create(
      Provider<TrichoscopeDatabase> dbProvider) {
    return new AppModule_ProvideClientDaoFactory(dbProvider);
  }

  public static ClientDao provideClientDao(TrichoscopeDatabase db) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideClientDao(db));
  }
}
