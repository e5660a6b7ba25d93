/*
 * Supplies CapturedFrameHolder to Dagger with no dependencies: each get() or newInstance() call
 * constructs a new holder, while create() returns one shared factory.
 */
package com.dordetix.trichoscope.ui.screen.capture;

import dagger.internal.Factory;

public final class CapturedFrameHolder_Factory implements Factory<CapturedFrameHolder> {
  @Override
  public CapturedFrameHolder get() {
    return newInstance();
  }

  public static CapturedFrameHolder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CapturedFrameHolder newInstance() {
    return new CapturedFrameHolder();
  }

  private static final class InstanceHolder {
    static final CapturedFrameHolder_Factory INSTANCE = new CapturedFrameHolder_Factory();
  }
}
