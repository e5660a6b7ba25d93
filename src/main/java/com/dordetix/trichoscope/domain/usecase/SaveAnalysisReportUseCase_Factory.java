/*
 * Builds a SaveAnalysisReportUseCase around an AnalysisReportRepository. The repository is taken
 * from a provider only when get() is called, so the domain layer receives the repository through
 * its interface type rather than a concrete implementation.
 */
package com.dordetix.trichoscope.domain.usecase;

import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SaveAnalysisReportUseCase_Factory implements Factory<SaveAnalysisReportUseCase> {
  private final Provider<AnalysisReportRepository> reportRepositoryProvider;

  public SaveAnalysisReportUseCase_Factory(
      Provider<AnalysisReportRepository> reportRepositoryProvider) {
    this.reportRepositoryProvider = reportRepositoryProvider;
  }

  @Override
  public SaveAnalysisReportUseCase get() {
    // A fresh use case is constructed on each call, and the repository is obtained again from the
    // provider every time.
    return newInstance(reportRepositoryProvider.get());
  }

  public static SaveAnalysisReportUseCase_Factory create(
      Provider<AnalysisReportRepository> reportRepositoryProvider) {
    return new SaveAnalysisReportUseCase_Factory(reportRepositoryProvider);
  }

  public static SaveAnalysisReportUseCase newInstance(
      AnalysisReportRepository reportRepository) {
    // newInstance() lets callers that already hold a repository build the use case without going
    // through a provider.
    return new SaveAnalysisReportUseCase(reportRepository);
  }
}
