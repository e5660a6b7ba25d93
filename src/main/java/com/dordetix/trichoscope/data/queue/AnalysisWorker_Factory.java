/*
 * Builds AnalysisWorker objects from two arguments passed in for each run, a Context and
 * WorkerParameters, plus seven dependencies drawn from held providers: the pending-analysis dao,
 * the analysis and client gateways, the client repository, the report-saving use case, the image
 * store and settings. Unlike the other factories it does not implement Factory, because a worker
 * cannot be built without the two call-time arguments. get(Context, WorkerParameters) takes them
 * directly instead.
 */
package com.dordetix.trichoscope.data.queue;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.dordetix.trichoscope.data.db.PendingAnalysisDao;
import com.dordetix.trichoscope.data.settings.SettingsRepository;
import com.dordetix.trichoscope.data.storage.CapturedImageStore;
import com.dordetix.trichoscope.domain.repository.ClientRepository;
import com.dordetix.trichoscope.domain.usecase.AnalysisGateway;
import com.dordetix.trichoscope.domain.usecase.ClientGateway;
import com.dordetix.trichoscope.domain.usecase.SaveAnalysisReportUseCase;

import dagger.internal.Provider;

public final class AnalysisWorker_Factory {
  private final Provider<PendingAnalysisDao> daoProvider;

  private final Provider<AnalysisGateway> gatewayProvider;

  private final Provider<ClientGateway> clientGatewayProvider;

  private final Provider<ClientRepository> clientRepositoryProvider;

  private final Provider<SaveAnalysisReportUseCase> saveAnalysisReportProvider;

  private final Provider<CapturedImageStore> imageStoreProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public AnalysisWorker_Factory(Provider<PendingAnalysisDao> daoProvider,
      Provider<AnalysisGateway> gatewayProvider,
      Provider<ClientGateway> clientGatewayProvider,
      Provider<ClientRepository> clientRepositoryProvider,
      Provider<SaveAnalysisReportUseCase> saveAnalysisReportProvider,
      Provider<CapturedImageStore> imageStoreProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.daoProvider = daoProvider;
    this.gatewayProvider = gatewayProvider;
    this.clientGatewayProvider = clientGatewayProvider;
    this.clientRepositoryProvider = clientRepositoryProvider;
    this.saveAnalysisReportProvider = saveAnalysisReportProvider;
    this.imageStoreProvider = imageStoreProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  /**
   * The caller supplies context and params for each worker, while the seven injected dependencies
   * are fetched from their providers at this moment, in constructor order. Each worker therefore
   * gets whatever those providers return now.
   */
  public AnalysisWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, daoProvider.get(), gatewayProvider.get(), clientGatewayProvider.get(), clientRepositoryProvider.get(), saveAnalysisReportProvider.get(), imageStoreProvider.get(), settingsRepositoryProvider.get());
  }

  /**
   * Takes the seven providers in the same order as the constructor. Every provider type differs,
   * so a mismatched argument fails to compile, but reordering the parameters still needs matching
   * changes in get() and newInstance.
   */
  public static AnalysisWorker_Factory create(Provider<PendingAnalysisDao> daoProvider,
      Provider<AnalysisGateway> gatewayProvider,
      Provider<ClientGateway> clientGatewayProvider,
      Provider<ClientRepository> clientRepositoryProvider,
      Provider<SaveAnalysisReportUseCase> saveAnalysisReportProvider,
      Provider<CapturedImageStore> imageStoreProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new AnalysisWorker_Factory(daoProvider, gatewayProvider, clientGatewayProvider, clientRepositoryProvider, saveAnalysisReportProvider, imageStoreProvider, settingsRepositoryProvider);
  }

  /**
   * The parameter order mirrors the AnalysisWorker constructor, with the runtime arguments first
   * and the injected dependencies after. This is the only call to that constructor here.
   */
  public static AnalysisWorker newInstance(Context appContext, WorkerParameters params,
      PendingAnalysisDao dao, AnalysisGateway gateway, ClientGateway clientGateway,
      ClientRepository clientRepository, SaveAnalysisReportUseCase saveAnalysisReport,
      CapturedImageStore imageStore, SettingsRepository settingsRepository) {
    return new AnalysisWorker(appContext, params, dao, gateway, clientGateway, clientRepository, saveAnalysisReport, imageStore, settingsRepository);
  }
}
