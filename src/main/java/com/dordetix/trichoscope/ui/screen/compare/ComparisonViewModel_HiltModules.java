package com.dordetix.trichoscope.ui.screen.compare;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ComparisonViewModel_HiltModules {
  private ComparisonViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds the view model to the ViewModel map under its class name, so a lookup need not load the
     * class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ComparisonViewModel.class)
    public abstract ViewModel binds(ComparisonViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Only the presence of this entry counts; the value is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ComparisonViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
