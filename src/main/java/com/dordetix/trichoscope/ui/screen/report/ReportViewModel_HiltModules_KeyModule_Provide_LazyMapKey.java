package com.dordetix.trichoscope.ui.screen.report;

/**
 * Provides that {@link LazyClassKey} can be used for {@link ReportViewModel}. Added here to track
 * usages of {@link ReportViewModel}.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ReportViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Never assigned; it only keeps ReportViewModel referenced when code is shrunk.
  static ReportViewModel keepFieldType;

  // Must equal the class's fully qualified name, because lookup uses this string.
  public static String lazyClassKeyName = "com.dordetix.trichoscope.ui.screen.report.ReportViewModel";
}
