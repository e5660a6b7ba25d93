/*
 * Wraps KeyModule.provide() as a Dagger Factory of Boolean: get() boxes the constant true, and
 * create() returns one shared instance.
 */
package com.dordetix.trichoscope.ui.screen.clients;

import dagger.internal.Factory;

public final class ClientsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ClientsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ClientsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder is initialized on first access, so the JVM creates the singleton lazily and
   * thread-safely.
   */
  private static final class InstanceHolder {
    static final ClientsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ClientsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
