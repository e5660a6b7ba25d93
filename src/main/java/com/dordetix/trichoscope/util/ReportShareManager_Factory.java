/*
 * Builds a ReportShareManager from providers of an application context, a PdfExporter and a
 * ClientRepository. Each get() resolves all three in constructor order and calls the constructor
 * through newInstance, returning a new manager each time.
 */
package com.dordetix.trichoscope.util;

import android.content.Context;

import com.dordetix.trichoscope.domain.repository.ClientRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ReportShareManager_Factory implements Factory<ReportShareManager> {
  private final Provider<Context> appContextProvider;

  private final Provider<PdfExporter> pdfExporterProvider;

  private final Provider<ClientRepository> clientRepositoryProvider;

  public ReportShareManager_Factory(Provider<Context> appContextProvider,
      Provider<PdfExporter> pdfExporterProvider,
      Provider<ClientRepository> clientRepositoryProvider) {
    this.appContextProvider = appContextProvider;
    this.pdfExporterProvider = pdfExporterProvider;
    this.clientRepositoryProvider = clientRepositoryProvider;
  }

  @Override
  public ReportShareManager get() {
    // Resolution order is context, exporter, repository. If the PdfExporter provider is backed by
    // PdfExporter_Factory, this call builds a new exporter too.
    return newInstance(appContextProvider.get(), pdfExporterProvider.get(), clientRepositoryProvider.get());
  }

  /**
   * Holds the three providers unresolved; nothing is created until get() runs.
   */
  public static ReportShareManager_Factory create(Provider<Context> appContextProvider,
      Provider<PdfExporter> pdfExporterProvider,
      Provider<ClientRepository> clientRepositoryProvider) {
    return new ReportShareManager_Factory(appContextProvider, pdfExporterProvider, clientRepositoryProvider);
  }

  /**
   * Direct constructor call for callers that already hold the context, exporter and repository.
   */
  public static ReportShareManager newInstance(Context appContext, PdfExporter pdfExporter,
      ClientRepository clientRepository) {
    return new ReportShareManager(appContext, pdfExporter, clientRepository);
  }
}
