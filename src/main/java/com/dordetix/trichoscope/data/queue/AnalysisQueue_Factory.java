/*
 * Supplies AnalysisQueue instances, each combining an Android Context, a PendingAnalysisDao and a
 * CapturedImageStore. The factory stores three providers and resolves them in that order on every
 * get(), then passes the results to newInstance. newInstance is the only code here that calls the
 * AnalysisQueue constructor.
 */
package com.dordetix.trichoscope.data.queue;

import android.content.Context;

import com.dordetix.trichoscope.data.db.PendingAnalysisDao;
import com.dordetix.trichoscope.data.storage.CapturedImageStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AnalysisQueue_Factory implements Factory<AnalysisQueue> {
  private final Provider<Context> contextProvider;

  private final Provider<PendingAnalysisDao> daoProvider;

  private final Provider<CapturedImageStore> imageStoreProvider;

  public AnalysisQueue_Factory(Provider<Context> contextProvider,
      Provider<PendingAnalysisDao> daoProvider, Provider<CapturedImageStore> imageStoreProvider) {
    this.contextProvider = contextProvider;
    this.daoProvider = daoProvider;
    this.imageStoreProvider = imageStoreProvider;
  }

  @Override
  public AnalysisQueue get() {
    // A new queue object is built on each call; whether the dao or image store behind it is shared
    // is decided by their own providers.
    return newInstance(contextProvider.get(), daoProvider.get(), imageStoreProvider.get());
  }

  public static AnalysisQueue_Factory create(Provider<Context> contextProvider,
      Provider<PendingAnalysisDao> daoProvider, Provider<CapturedImageStore> imageStoreProvider) {
    return new AnalysisQueue_Factory(contextProvider, daoProvider, imageStoreProvider);
  }

  public static AnalysisQueue newInstance(Context context, PendingAnalysisDao dao,
      CapturedImageStore imageStore) {
    return new AnalysisQueue(context, dao, imageStore);
  }
}
