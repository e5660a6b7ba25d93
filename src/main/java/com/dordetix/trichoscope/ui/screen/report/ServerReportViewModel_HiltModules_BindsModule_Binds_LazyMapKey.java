package com.dordetix.trichoscope.ui.screen.report;

/**
 * Provides that {@link LazyClassKey} can be used for {@link ServerReportViewModel}. Added here to
 * track usages of {@link ServerReportViewModel}.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ServerReportViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Never assigned; the typed field keeps ServerReportViewModel referenced when code is shrunk.
  static ServerReportViewModel keepFieldType;

  // Must equal the class's fully qualified name, because the map key is this string.
  public static String lazyClassKeyName = "com.dordetix.trichoscope.ui.screen.report.ServerReportViewModel";
}
