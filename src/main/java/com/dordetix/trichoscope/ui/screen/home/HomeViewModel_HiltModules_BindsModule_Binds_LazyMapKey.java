package com.dordetix.trichoscope.ui.screen.home;

/**
 * Provides that {@link LazyClassKey} can be used for {@link HomeViewModel}. Added here to track
 * usages of {@link HomeViewModel}.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Never assigned; it only keeps HomeViewModel referenced when code is shrunk.
  static HomeViewModel keepFieldType;

  // Must equal the class's fully qualified name, because lookup uses this string.
  public static String lazyClassKeyName = "com.dordetix.trichoscope.ui.screen.home.HomeViewModel";
}
