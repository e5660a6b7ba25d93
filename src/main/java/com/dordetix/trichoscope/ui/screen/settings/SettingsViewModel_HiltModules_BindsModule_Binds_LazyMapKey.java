/*
 * Gives the BindsModule map entry its lazy key as a class-name string, and keeps SettingsViewModel
 * referenced through a typed field.
 */
package com.dordetix.trichoscope.ui.screen.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.dordetix.trichoscope.ui.screen.settings.SettingsViewModel";
}
