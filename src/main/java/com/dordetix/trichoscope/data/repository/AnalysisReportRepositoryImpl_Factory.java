/*
 * Builds an AnalysisReportRepositoryImpl for the injection graph by fetching an AnalysisReportDao
 * from the stored provider when get() runs and passing it to the constructor; create() wraps the
 * provider once and get() may then be called repeatedly.
 */
package com.dordetix.trichoscope.data.repository;

import com.dordetix.trichoscope.data.db.AnalysisReportDao;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AnalysisReportRepositoryImpl_Factory implements Factory<AnalysisReportRepositoryImpl> {
  private final Provider<AnalysisReportDao> daoProvider;

  public AnalysisReportRepositoryImpl_Factory(Provider<AnalysisReportDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public AnalysisReportRepositoryImpl get() {
    // The DAO is fetched here rather than in the constructor, so wiring the factory never forces
    // the database layer to be built, and each call constructs a fresh repository.
    return newInstance(daoProvider.get());
  }

  public static AnalysisReportRepositoryImpl_Factory create(
      Provider<AnalysisReportDao> daoProvider) {
    return new AnalysisReportRepositoryImpl_Factory(daoProvider);
  }

  public static AnalysisReportRepositoryImpl newInstance(AnalysisReportDao dao) {
    return new AnalysisReportRepositoryImpl(dao);
  }
}
