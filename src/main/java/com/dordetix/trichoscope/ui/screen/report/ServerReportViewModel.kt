package com.dordetix.trichoscope.ui.screen.report

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordetix.trichoscope.domain.usecase.ReportPage
import com.dordetix.trichoscope.domain.usecase.ReportPageGateway
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Affichage d'un rapport historisé. [page] est remis à `null` avant chaque chargement,
 * puis reçoit la page renvoyée par la passerelle.
 */
@HiltViewModel
class ServerReportViewModel @Inject constructor(
    private val gateway: ReportPageGateway,
) : ViewModel() {

    private val _page = MutableStateFlow<ReportPage?>(null)
    val page: StateFlow<ReportPage?> = _page.asStateFlow()

    fun charger(analysisId: String) {
        // Clearing first means observers see null while the new analysis loads instead of the
        // previous page.
        _page.value = null
        // The load runs in viewModelScope, so it is cancelled when this ViewModel is cleared.
        viewModelScope.launch { _page.value = gateway.page(analysisId) }
    }
}
