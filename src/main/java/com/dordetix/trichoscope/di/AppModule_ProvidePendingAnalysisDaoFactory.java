/*
 * Exposes the PendingAnalysisDao held by a TrichoscopeDatabase. get() fetches the database from
 * its provider and passes it to AppModule's singleton instance, whose providePendingAnalysisDao()
 * returns the DAO.
 */
package com.dordetix.trichoscope.di;

import com.dordetix.trichoscope.data.db.PendingAnalysisDao;
import com.dordetix.trichoscope.data.db.TrichoscopeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvidePendingAnalysisDaoFactory implements Factory<PendingAnalysisDao> {
  private final Provider<TrichoscopeDatabase> dbProvider;

  public AppModule_ProvidePendingAnalysisDaoFactory(Provider<TrichoscopeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public PendingAnalysisDao get() {
    // Each call asks the provider again, so the database is not captured when the factory is
    // constructed.
    return providePendingAnalysisDao(dbProvider.get());
  }

  public static AppModule_ProvidePendingAnalysisDaoFactory create(
      Provider<TrichoscopeDatabase> dbProvider) {
    return new AppModule_ProvidePendingAnalysisDaoFactory(dbProvider);
  }

  public static PendingAnalysisDao providePendingAnalysisDao(TrichoscopeDatabase db) {
    // If the module method returns null, this throws a NullPointerException instead of passing
    // null to a caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePendingAnalysisDao(db));
  }
}
