/*
 * Wraps KeyModule.provide() as a Dagger Factory of Boolean: get() boxes the constant true, and
 * create() returns one shared instance.
 */
package com.dordetix.trichoscope.ui.screen.clients;

import dagger.internal.Factory;

public final class ClientDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ClientDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ClientDetailViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder is initialized on first access, so the JVM creates the singleton lazily and
   * thread-safely.
   */
  private static final class InstanceHolder {
    static final ClientDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ClientDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
