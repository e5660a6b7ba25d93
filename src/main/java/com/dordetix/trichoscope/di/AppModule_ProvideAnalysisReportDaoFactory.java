/*
 * Exposes the AnalysisReportDao held by a TrichoscopeDatabase. get() pulls the database from its
 * provider and routes it through AppModule's Kotlin object singleton, whose
 * provideAnalysisReportDao() returns the DAO.
 */
package com.dordetix.trichoscope.di;

import com.dordetix.trichoscope.data.db.AnalysisReportDao;
import com.dordetix.trichoscope.data.db.TrichoscopeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideAnalysisReportDaoFactory implements Factory<AnalysisReportDao> {
  private final Provider<TrichoscopeDatabase> dbProvider;

  public AppModule_ProvideAnalysisReportDaoFactory(Provider<TrichoscopeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public AnalysisReportDao get() {
    // The database is requested on each call, so whether every DAO comes from the same database
    // object depends on how that provider is bound.
    return provideAnalysisReportDao(dbProvider.get());
  }

  public static AppModule_ProvideAnalysisReportDaoFactory create(
      Provider<TrichoscopeDatabase> dbProvider) {
    return new AppModule_ProvideAnalysisReportDaoFactory(dbProvider);
  }

  public static AnalysisReportDao provideAnalysisReportDao(TrichoscopeDatabase db) {
    // A null DAO from the module is rejected with a NullPointerException at this point.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAnalysisReportDao(db));
  }
}
