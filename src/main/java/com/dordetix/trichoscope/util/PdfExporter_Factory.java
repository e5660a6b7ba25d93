/*
 * Builds a PdfExporter from a Context provider. The context is fetched on each get(), so each call
 * creates a new exporter bound to whatever context the provider returns.
 */
package com.dordetix.trichoscope.util;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PdfExporter_Factory implements Factory<PdfExporter> {
  private final Provider<Context> contextProvider;

  public PdfExporter_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PdfExporter get() {
    // The context is resolved here rather than in the constructor, so the provider is not called
    // until an exporter is requested.
    return newInstance(contextProvider.get());
  }

  public static PdfExporter_Factory create(Provider<Context> contextProvider) {
    return new PdfExporter_Factory(contextProvider);
  }

  public static PdfExporter newInstance(Context context) {
    return new PdfExporter(context);
  }
}
