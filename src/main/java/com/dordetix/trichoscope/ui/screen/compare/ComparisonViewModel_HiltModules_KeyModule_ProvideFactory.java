/*
 * Serves KeyModule's Boolean entry to Dagger through a single shared factory; get() and the static
 * provide() both return KeyModule.provide(), which is true.
 */
package com.dordetix.trichoscope.ui.screen.compare;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ComparisonViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ComparisonViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ComparisonViewModel_HiltModules.KeyModule.provide();
  }

  // Holder idiom: the instance is created on the first create() call, and class initialization
  // makes that thread-safe.
  private static final class InstanceHolder {
    static final ComparisonViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ComparisonViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
