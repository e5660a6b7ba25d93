package com.dordetix.trichoscope.ui.screen.compare;

/**
 * Provides that {@link LazyClassKey} can be used for {@link ComparisonViewModel}. Added here to
 * track usages of {@link ComparisonViewModel}.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ComparisonViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Never assigned; the typed field keeps the view model class referenced when code is shrunk.
  static ComparisonViewModel keepFieldType;

  // Must equal the class's fully qualified name, because the map key is this string.
  public static String lazyClassKeyName = "com.dordetix.trichoscope.ui.screen.compare.ComparisonViewModel";
}
