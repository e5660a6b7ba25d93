/*
 * Creates CaptureQualityChecker objects, which take no dependencies. create() returns one shared
 * factory kept in a holder class, while each get() still builds a new checker.
 */
package com.dordetix.trichoscope.util;

import dagger.internal.Factory;

public final class CaptureQualityChecker_Factory implements Factory<CaptureQualityChecker> {
  @Override
  public CaptureQualityChecker get() {
    return newInstance();
  }

  public static CaptureQualityChecker_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CaptureQualityChecker newInstance() {
    return new CaptureQualityChecker();
  }

  /**
   * The JVM initialises this holder on first access to INSTANCE, which gives lazy, thread-safe
   * creation without locking.
   */
  private static final class InstanceHolder {
    static final CaptureQualityChecker_Factory INSTANCE = new CaptureQualityChecker_Factory();
  }
}
