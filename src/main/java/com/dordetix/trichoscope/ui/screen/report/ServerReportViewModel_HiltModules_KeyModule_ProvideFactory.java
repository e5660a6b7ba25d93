/*
 * Serves KeyModule's Boolean entry for ServerReportViewModel through one shared factory; get() and
 * the static provide() both return KeyModule.provide(), which is always true.
 */
package com.dordetix.trichoscope.ui.screen.report;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ServerReportViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ServerReportViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ServerReportViewModel_HiltModules.KeyModule.provide();
  }

  // The single instance is built on the first create() call; class initialization keeps that
  // thread-safe.
  private static final class InstanceHolder {
    static final ServerReportViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ServerReportViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
