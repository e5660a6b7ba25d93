/*
 * Maps the domain repository interfaces and the client sync watermark to their data-layer
 * implementations. Hilt must be able to construct each impl, and @Singleton on each binding gives
 * every consumer of an interface the same instance.
 */
package com.dordetix.trichoscope.di

import com.dordetix.trichoscope.data.repository.AnalysisReportRepositoryImpl
import com.dordetix.trichoscope.data.repository.ClientRepositoryImpl
import com.dordetix.trichoscope.data.repository.ProductRepositoryImpl
import com.dordetix.trichoscope.data.sync.ClientSyncWatermarkStore
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import com.dordetix.trichoscope.domain.repository.ClientRepository
import com.dordetix.trichoscope.domain.repository.ProductRepository
import com.dordetix.trichoscope.domain.usecase.ClientSyncWatermark

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {

    @Binds
    @Singleton
    abstract fun bindClientRepository(impl: ClientRepositoryImpl): ClientRepository

    /**
     * Domain code depends only on the ClientSyncWatermark interface, and this binding chooses the
     * store behind it.
     */
    @Binds
    @Singleton
    abstract fun bindClientSyncWatermark(impl: ClientSyncWatermarkStore): ClientSyncWatermark

    @Binds
    @Singleton
    abstract fun bindAnalysisReportRepository(impl: AnalysisReportRepositoryImpl): AnalysisReportRepository

    @Binds
    @Singleton
    abstract fun bindProductRepository(impl: ProductRepositoryImpl): ProductRepository
}
