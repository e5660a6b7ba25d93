package com.dordetix.trichoscope.data.repository

import com.dordetix.trichoscope.data.db.entity.AnalysisReportEntity
import com.dordetix.trichoscope.domain.model.AnalysisReport
import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted list of entities to domain reports before passing it downstream.
internal class AllForClientMappingCollector(
    private val downstream: FlowCollector<List<AnalysisReport>>,
    private val repository: AnalysisReportRepositoryImpl,
) : FlowCollector<List<AnalysisReportEntity>> {

    override suspend fun emit(value: List<AnalysisReportEntity>) {
        // Maps every entity in list order; an empty list still goes downstream as an empty list,
        // not skipped.
        downstream.emit(value.map(repository::toDomain))
    }

}
