/*
 * Turns a flow of entity lists into a flow of domain report lists cut to a fixed length.
 */
package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.data.db.entity.AnalysisReportEntity
import com.dordetix.trichoscope.domain.model.AnalysisReport
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RecentMappedFlow(
    private val upstream: Flow<List<AnalysisReportEntity>>,
    private val limit: Int,
    private val repository: AnalysisReportRepositoryImpl,
) : Flow<List<AnalysisReport>> {

    override suspend fun collect(collector: FlowCollector<List<AnalysisReport>>) {
        // With limit 3, a 10-entity list yields 3 reports, trimmed before mapping; a negative
        // limit makes take throw.
        upstream.collect(RecentMappingCollector(collector, limit, repository))
    }

}
