/*
 * Holds ClientDetailViewModel's fully qualified name as the lazy map key string, beside a static
 * field declared with that type.
 */
package com.dordetix.trichoscope.ui.screen.clients;

public final class ClientDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.dordetix.trichoscope.ui.screen.clients.ClientDetailViewModel";

  static ClientDetailViewModel keepFieldType;
}
