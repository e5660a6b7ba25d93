/*
 * Builds ReportViewModel instances for Dagger from six providers: the save report use case, report
 * repository, captured frame holder, report share manager, captured image store and protocol
 * gateway. Construction only stores the providers. Each get() call pulls one value from every
 * provider and passes all six to newInstance, which runs the view model constructor, while
 * create() wraps the providers in a new factory.
 */
package com.dordetix.trichoscope.ui.screen.report;

import com.dordetix.trichoscope.data.storage.CapturedImageStore;
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository;
import com.dordetix.trichoscope.domain.usecase.ProtocolGateway;
import com.dordetix.trichoscope.domain.usecase.SaveAnalysisReportUseCase;
import com.dordetix.trichoscope.ui.screen.capture.CapturedFrameHolder;
import com.dordetix.trichoscope.util.ReportShareManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ReportViewModel_Factory implements Factory<ReportViewModel> {
  // One provider per constructor parameter, in the same order as the parameters of newInstance.
  private final Provider<SaveAnalysisReportUseCase> saveAnalysisReportUseCaseProvider;

  private final Provider<AnalysisReportRepository> analysisReportRepositoryProvider;

  private final Provider<CapturedFrameHolder> capturedFrameHolderProvider;

  private final Provider<ReportShareManager> reportShareManagerProvider;

  private final Provider<CapturedImageStore> capturedImageStoreProvider;

  private final Provider<ProtocolGateway> protocolGatewayProvider;

  // Stores the providers without calling them, so no dependency is built until get().
  public ReportViewModel_Factory(
      Provider<SaveAnalysisReportUseCase> saveAnalysisReportUseCaseProvider,
      Provider<AnalysisReportRepository> analysisReportRepositoryProvider,
      Provider<CapturedFrameHolder> capturedFrameHolderProvider,
      Provider<ReportShareManager> reportShareManagerProvider,
      Provider<CapturedImageStore> capturedImageStoreProvider,
      Provider<ProtocolGateway> protocolGatewayProvider) {
    this.saveAnalysisReportUseCaseProvider = saveAnalysisReportUseCaseProvider;
    this.analysisReportRepositoryProvider = analysisReportRepositoryProvider;
    this.capturedFrameHolderProvider = capturedFrameHolderProvider;
    this.reportShareManagerProvider = reportShareManagerProvider;
    this.capturedImageStoreProvider = capturedImageStoreProvider;
    this.protocolGatewayProvider = protocolGatewayProvider;
  }

  @Override
  public ReportViewModel get() {
    // Providers are queried left to right, once each, and a provider that throws ends the call
    // before the view model exists. No result is cached, so each call builds a new view model.
    return newInstance(saveAnalysisReportUseCaseProvider.get(), analysisReportRepositoryProvider.get(), capturedFrameHolderProvider.get(), reportShareManagerProvider.get(), capturedImageStoreProvider.get(), protocolGatewayProvider.get());
  }

  // Equivalent to the constructor; it does not query the providers.
  public static ReportViewModel_Factory create(
      Provider<SaveAnalysisReportUseCase> saveAnalysisReportUseCaseProvider,
      Provider<AnalysisReportRepository> analysisReportRepositoryProvider,
      Provider<CapturedFrameHolder> capturedFrameHolderProvider,
      Provider<ReportShareManager> reportShareManagerProvider,
      Provider<CapturedImageStore> capturedImageStoreProvider,
      Provider<ProtocolGateway> protocolGatewayProvider) {
    return new ReportViewModel_Factory(saveAnalysisReportUseCaseProvider, analysisReportRepositoryProvider, capturedFrameHolderProvider, reportShareManagerProvider, capturedImageStoreProvider, protocolGatewayProvider);
  }

  // The values reach the ReportViewModel constructor in the order received; get() delegates here,
  // so both routes construct the view model identically.
  public static ReportViewModel newInstance(
      SaveAnalysisReportUseCase saveAnalysisReportUseCase,
      AnalysisReportRepository analysisReportRepository,
      CapturedFrameHolder capturedFrameHolder, ReportShareManager reportShareManager,
      CapturedImageStore capturedImageStore, ProtocolGateway protocolGateway) {
    return new ReportViewModel(saveAnalysisReportUseCase, analysisReportRepository, capturedFrameHolder, reportShareManager, capturedImageStore, protocolGateway);
  }
}
