/*
 * Builds ServerReportViewModel instances for Dagger from one ReportPageGateway provider stored at
 * construction; each get() call reads the provider and passes its value to newInstance, which
 * calls the constructor.
 */
package com.dordetix.trichoscope.ui.screen.report;

import com.dordetix.trichoscope.domain.usecase.ReportPageGateway;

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
public final class ServerReportViewModel_Factory implements Factory<ServerReportViewModel> {
  private final Provider<ReportPageGateway> gatewayProvider;

  public ServerReportViewModel_Factory(Provider<ReportPageGateway> gatewayProvider) {
    this.gatewayProvider = gatewayProvider;
  }

  @Override
  public ServerReportViewModel get() {
    // A new view model per call, since nothing is cached; the provider is asked for the gateway
    // again each time.
    return newInstance(gatewayProvider.get());
  }

  public static ServerReportViewModel_Factory create(
      Provider<ReportPageGateway> gatewayProvider) {
    return new ServerReportViewModel_Factory(gatewayProvider);
  }

  public static ServerReportViewModel newInstance(ReportPageGateway gateway) {
    return new ServerReportViewModel(gateway);
  }
}
