/*
 * Obtains ProductDao from AppModule.provideProductDao, given a database taken from the injected
 * provider. The database is requested on each get and not stored by the factory. The static method
 * throws through checkNotNullFromProvides when the module returns null.
 */
package com.dordetix.trichoscope.di;

import com.dordetix.trichoscope.data.db.ProductDao;
import com.dordetix.trichoscope.data.db.TrichoscopeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideProductDaoFactory implements Factory<ProductDao> {
  private final Provider<TrichoscopeDatabase> dbProvider;

  public AppModule_ProvideProductDaoFactory(Provider<TrichoscopeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ProductDao get() {
    return provideProductDao(dbProvider.get());
  }

  public static AppModule_ProvideProductDaoFactory create(Provider<TrichoscopeDatabase> dbProvider) {
    return new AppModule_ProvideProductDaoFactory(dbProvider);
  }

  public static ProductDao provideProductDao(TrichoscopeDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideProductDao(db));
  }
}
