/*
 * Exposes stored settings and probe WiFi state as read-only flows, and forwards each field edit to
 * the repository in a coroutine on the view model scope. Enrollment progress lives in a private
 * flow that moves from Idle to Working, then back to Idle or to Failed once the DeviceEnroller
 * call returns. WiFi actions go straight to the connector, and no WiFi state is kept here.
 */
package com.dordetix.trichoscope.ui.screen.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordetix.trichoscope.data.device.ProbeWifiConnector
import com.dordetix.trichoscope.data.settings.AppSettings
import com.dordetix.trichoscope.data.settings.SettingsRepository
import com.dordetix.trichoscope.domain.usecase.DeviceEnroller
import com.dordetix.trichoscope.domain.usecase.EnrollmentResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * State + actions for the settings screen.
 *
 * - [connectToProbe] / [disconnectFromProbe] / [wifi]: WiFi connection to the probe.
 * - [enroll] / [forgetEnrollment] / [enrollment]: enrollment-code pairing
 *   through [DeviceEnroller].
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val repository: SettingsRepository,
    private val probeWifi: ProbeWifiConnector,
    private val enroller: DeviceEnroller,
) : ViewModel() {

    /**
     * Passed through as is, so screens observe the repository's flow directly.
     */
    val settings: StateFlow<AppSettings> = repository.settings

    /** WiFi connection state of the probe. */
    val wifi: StateFlow<ProbeWifiConnector.State> = probeWifi.state

    /**
     * Only this class writes it. The UI gets the read-only view below.
     */
    private val _enrollment = MutableStateFlow<EnrollmentState>(EnrollmentState.Idle)
    val enrollment: StateFlow<EnrollmentState> = _enrollment.asStateFlow()

    /**
     * Each setter returns the launched Job without waiting for it, so the write may finish after
     * the call returns.
     */
    fun setPractitioner(value: String) = viewModelScope.launch { repository.setPractitioner(value) }
    fun setDeviceHost(value: String) = viewModelScope.launch { repository.setDeviceHost(value) }
    fun setBackendUrl(value: String) = viewModelScope.launch { repository.setBackendUrl(value) }
    fun setProbeSsidPrefix(value: String) = viewModelScope.launch { repository.setProbeSsidPrefix(value) }
    fun setProbePassword(value: String) = viewModelScope.launch { repository.setProbePassword(value) }
    fun setInstitutName(value: String) = viewModelScope.launch { repository.setInstitutName(value) }
    fun setInstitutNote(value: String) = viewModelScope.launch { repository.setInstitutNote(value) }
    fun setTitle(value: String) = viewModelScope.launch { repository.setTitle(value) }

    /**
     * Redeems an enrollment [code] under the given [label]. Blank input is
     * ignored. Outcomes flow into [enrollment].
     */
    fun enroll(code: String, label: String) {
        // A blank code returns before any state change, so a previous Failed message stays on
        // screen.
        if (code.isBlank()) return
        // Set before launching so the UI shows Working at once. A second call while Working is not
        // blocked.
        _enrollment.value = EnrollmentState.Working
        viewModelScope.launch {
            // Success resets to Idle. The other three results become Failed; Refused shows the
            // server's detail as is, and Unreachable appends its detail in parentheses.
            _enrollment.value = when (val result = enroller.enroll(code, label)) {
                is EnrollmentResult.Success -> EnrollmentState.Idle
                EnrollmentResult.InvalidCode -> EnrollmentState.Failed(
                    "Code refus\u00e9 : inconnu, expir\u00e9 ou d\u00e9j\u00e0 utilis\u00e9.",
                )
                is EnrollmentResult.Unreachable -> EnrollmentState.Failed(
                    "Serveur injoignable. V\u00e9rifie l'adresse et la connexion. (${result.detail})",
                )
                is EnrollmentResult.Refused -> EnrollmentState.Failed(result.detail)
            }
        }
    }

    /** Forgets the current enrollment (see [DeviceEnroller.forget]). */
    fun forgetEnrollment() = viewModelScope.launch {
        // State is reset only after forget returns. If it throws, the state stays unchanged.
        enroller.forget()
        _enrollment.value = EnrollmentState.Idle
    }

    /**
     * Sets Idle whatever the current state, which also clears Working during an enrollment.
     */
    fun dismissEnrollmentError() {
        _enrollment.value = EnrollmentState.Idle
    }

    /** Connects to the probe's WiFi, or opens the WiFi panel when that can't be done automatically. */
    fun connectToProbe() {
        // When automatic connection is unavailable, this only opens the system panel.
        if (probeWifi.canConnectAutomatically()) probeWifi.connect() else probeWifi.openWifiPanel()
    }

    /** Disconnects from the probe's WiFi. */
    fun disconnectFromProbe() {
        probeWifi.disconnect()
    }
}
