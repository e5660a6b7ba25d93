package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.data.db.entity.AnalysisReportEntity
import com.dordetix.trichoscope.domain.model.AnalysisReport
import kotlinx.coroutines.flow.FlowCollector

// Keeps the first [limit] entities of each emitted list and maps them to domain reports.
internal class RecentMappingCollector(
    private val downstream: FlowCollector<List<AnalysisReport>>,
    private val limit: Int,
    private val repository: AnalysisReportRepositoryImpl,
) : FlowCollector<List<AnalysisReportEntity>> {

    override suspend fun emit(value: List<AnalysisReportEntity>) {
        // Cutting before mapping converts only kept entities. Lists shorter than limit pass whole;
        // a negative limit makes take throw.
        downstream.emit(value.take(limit).map(repository::toDomain))
    }

}
