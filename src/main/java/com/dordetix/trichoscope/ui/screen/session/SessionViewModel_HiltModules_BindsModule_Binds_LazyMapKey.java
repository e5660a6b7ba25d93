/*
 * Gives the BindsModule map entry its lazy key as a class-name string, and keeps SessionViewModel
 * referenced through a typed field.
 */
package com.dordetix.trichoscope.ui.screen.session;

public final class SessionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SessionViewModel keepFieldType;

  public static String lazyClassKeyName = "com.dordetix.trichoscope.ui.screen.session.SessionViewModel";
}
