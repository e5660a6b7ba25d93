/*
 * Turns a flow of entity lists into a flow of domain report lists; nothing runs until a collector
 * calls collect.
 */
package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.data.db.entity.AnalysisReportEntity
import com.dordetix.trichoscope.domain.model.AnalysisReport
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AllForClientMappedFlow(
    private val upstream: Flow<List<AnalysisReportEntity>>,
    private val repository: AnalysisReportRepositoryImpl,
) : Flow<List<AnalysisReport>> {

    override suspend fun collect(collector: FlowCollector<List<AnalysisReport>>) {
        upstream.collect(AllForClientMappingCollector(collector, repository))
    }

}
