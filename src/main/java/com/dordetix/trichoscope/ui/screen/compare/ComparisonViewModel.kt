/*
 * Loads two analysis reports named by navigation arguments and publishes the result as a
 * comparison state. Both ids are read from SavedStateHandle at construction, and one load runs in
 * viewModelScope. The result goes out through a StateFlow that starts as Loading and is set
 * exactly once. The load checks the ids, fetches each report, requires a shared module, then
 * orders the reports oldest first.
 */
package com.dordetix.trichoscope.ui.screen.compare

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordetix.trichoscope.domain.model.AnalysisReport
import com.dordetix.trichoscope.domain.repository.AnalysisReportRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Charge les deux analyses à comparer, dans l’ordre **chronologique**
 * (la plus ancienne d’abord).
 */
@HiltViewModel
class ComparisonViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repository: AnalysisReportRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow<ComparisonUiState>(ComparisonUiState.Loading)
    val uiState: StateFlow<ComparisonUiState> = _uiState.asStateFlow()

    init {
        val firstId = savedStateHandle.get<String>(ARG_FIRST_ID)
        val secondId = savedStateHandle.get<String>(ARG_SECOND_ID)
        viewModelScope.launch {
            load(firstId, secondId)
        }
    }

    private suspend fun load(firstId: String?, secondId: String?) {
        // Missing ids, or the same id given twice, stop before any repository call.
        if (firstId == null || secondId == null || firstId == secondId) {
            _uiState.value = ComparisonUiState.Unavailable("Il faut deux analyses distinctes.")
            return
        }
        // first() takes only the current emission, so later changes to either report do not update
        // the screen.
        val first = repository.getById(firstId).first()
        val second = repository.getById(secondId).first()
        if (first == null || second == null) {
            _uiState.value = ComparisonUiState.Unavailable("Analyse introuvable.")
            return
        }
        if (first.moduleId != second.moduleId) {
            _uiState.value =
                ComparisonUiState.Unavailable("Les deux analyses doivent porter sur le même module.")
            return
        }
        // If first was captured at 10:00 and second at 09:00, before is second and after is first;
        // equal timestamps keep the given order.
        val (before, after) = orderChronologically(first, second)
        _uiState.value = ComparisonUiState.Ready(
            Comparison(before = before, after = after, moduleId = before.moduleId),
        )
    }

    companion object {
        /**
         * These keys must match the navigation argument names, or get() returns null and the state
         * becomes Unavailable.
         */
        const val ARG_FIRST_ID = "firstId"
        const val ARG_SECOND_ID = "secondId"
    }
}

/**
 * Ordonne deux analyses chronologiquement : la plus ancienne d’abord (« avant »),
 * la plus récente ensuite (« après »).
 *
 * @return paire `(plus ancienne, plus récente)` — les doublons temporels gardent
 *   l’ordre dans lequel les analyses ont été fournies.
 */
fun orderChronologically(
    first: AnalysisReport,
    second: AnalysisReport,
): Pair<AnalysisReport, AnalysisReport> =
    if (first.capturedAt.isAfter(second.capturedAt)) second to first else first to second
