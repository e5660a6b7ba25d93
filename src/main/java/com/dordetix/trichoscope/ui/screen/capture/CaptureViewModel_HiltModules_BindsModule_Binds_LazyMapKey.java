/*
 * Holds CaptureViewModel's fully qualified name as the lazy map key string, beside a static field
 * declared with that type.
 */
package com.dordetix.trichoscope.ui.screen.capture;

public final class CaptureViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.dordetix.trichoscope.ui.screen.capture.CaptureViewModel";

  static CaptureViewModel keepFieldType;
}
