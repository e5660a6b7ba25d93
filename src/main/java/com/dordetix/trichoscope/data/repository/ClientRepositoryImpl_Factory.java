/*
 * Builds a ClientRepositoryImpl for the injection graph: the stored provider yields a ClientDao
 * only when get() runs, and newInstance() passes that DAO straight into the constructor.
 */
package com.dordetix.trichoscope.data.repository;

import com.dordetix.trichoscope.data.db.ClientDao;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ClientRepositoryImpl_Factory implements Factory<ClientRepositoryImpl> {
  private final Provider<ClientDao> daoProvider;

  public ClientRepositoryImpl_Factory(Provider<ClientDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public ClientRepositoryImpl get() {
    // Each call creates a new repository object; any sharing has to come from how this factory is
    // wrapped.
    return newInstance(daoProvider.get());
  }

  public static ClientRepositoryImpl_Factory create(Provider<ClientDao> daoProvider) {
    return new ClientRepositoryImpl_Factory(daoProvider);
  }

  public static ClientRepositoryImpl newInstance(ClientDao dao) {
    return new ClientRepositoryImpl(dao);
  }
}
