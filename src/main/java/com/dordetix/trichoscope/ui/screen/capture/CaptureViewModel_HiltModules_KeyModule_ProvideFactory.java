/*
 * Wraps KeyModule.provide() as a Dagger Factory of Boolean: get() boxes the constant true, and
 * create() returns one shared instance.
 */
package com.dordetix.trichoscope.ui.screen.capture;

import dagger.internal.Factory;

public final class CaptureViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CaptureViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CaptureViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder is initialized on first access, so the JVM creates the singleton lazily and
   * thread-safely.
   */
  private static final class InstanceHolder {
    static final CaptureViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CaptureViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
