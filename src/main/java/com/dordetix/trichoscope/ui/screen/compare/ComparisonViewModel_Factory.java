/*
 * Builds ComparisonViewModel instances for Dagger from two providers, one yielding a
 * SavedStateHandle and one an AnalysisReportRepository. The providers are stored at construction,
 * and each get() call asks both for a value and hands them to newInstance, which runs the view
 * model constructor.
 */
package com.dordetix.trichoscope.ui.screen.compare;

import androidx.lifecycle.SavedStateHandle;

import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ComparisonViewModel_Factory implements Factory<ComparisonViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<AnalysisReportRepository> repositoryProvider;

  public ComparisonViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<AnalysisReportRepository> repositoryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ComparisonViewModel get() {
    // A fresh view model is made on every call and nothing is cached here; the arguments keep
    // constructor order, handle first.
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get());
  }

  public static ComparisonViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<AnalysisReportRepository> repositoryProvider) {
    return new ComparisonViewModel_Factory(savedStateHandleProvider, repositoryProvider);
  }

  // get() goes through this method, so both paths build the view model alike.
  public static ComparisonViewModel newInstance(SavedStateHandle savedStateHandle,
      AnalysisReportRepository repository) {
    return new ComparisonViewModel(savedStateHandle, repository);
  }
}
