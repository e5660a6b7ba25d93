package com.dordetix.trichoscope.ui.screen.clients;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Holds the two modules that register ClientDetailViewModel. The private constructor keeps the
 * holder from being created.
 */
public final class ClientDetailViewModel_HiltModules {
  private ClientDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ClientDetailViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ClientDetailViewModel.class)
    public abstract ViewModel binds(ClientDetailViewModel vm);
  }
}
