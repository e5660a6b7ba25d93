/*
 * Supplies SelectedClientStore, a dependency of the Capture, ClientDetail and Clients view model
 * factories, by constructing a new one on each get() or newInstance() call.
 */
package com.dordetix.trichoscope.ui.screen.clients;

import dagger.internal.Factory;

public final class SelectedClientStore_Factory implements Factory<SelectedClientStore> {
  @Override
  public SelectedClientStore get() {
    return newInstance();
  }

  public static SelectedClientStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SelectedClientStore newInstance() {
    return new SelectedClientStore();
  }

  private static final class InstanceHolder {
    static final SelectedClientStore_Factory INSTANCE = new SelectedClientStore_Factory();
  }
}
