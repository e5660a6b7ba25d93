/*
 * Exchanges an enrollment code with the backend for a device token, stores that token in the
 * settings, and turns each outcome into an EnrollmentResult. The token is written only after the
 * API call succeeds, so a failed enrollment leaves the stored token as it was. forget puts an
 * empty string in its place without contacting the backend.
 */
package com.dordetix.trichoscope.data.backend

import android.os.Build
import android.util.Log
import com.dordetix.trichoscope.data.settings.SettingsRepository
import com.dordetix.trichoscope.domain.usecase.DeviceEnroller
import com.dordetix.trichoscope.domain.usecase.EnrollmentResult
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.HttpException

/**
 * Récupère le jeton appareil auprès du backend à partir d'un code
 * d'enrôlement et l'enregistre dans les réglages.
 */
@Singleton
class BackendDeviceEnroller @Inject constructor(
    private val api: BackendApi,
    private val settingsRepository: SettingsRepository,
) : DeviceEnroller {

    override suspend fun enroll(code: String, label: String): EnrollmentResult {
        // Only HttpException and IOException are caught; any other exception thrown by the call or
        // the settings write reaches the caller.
        return try {
            // The code is trimmed and uppercased; a blank label falls back to manufacturer
            // and model.
            val response = api.enroll(
                EnrollRequest(
                    code = code.trim().uppercase(),
                    label = label.ifBlank {
                        "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                    },
                ),
            )
            // Runs only after api.enroll has returned, so every catch branch below returns without
            // writing a token.
            settingsRepository.setDeviceToken(response.token)
            Log.i(TAG, "appareil enrôlé pour ${response.instituteName}")
            EnrollmentResult.Success(instituteName = response.instituteName)
        } catch (e: HttpException) {
            // Only status 401 counts as a wrong code; any other status, e.g. 500, becomes Refused
            // with the status in its detail.
            if (e.code() == HTTP_UNAUTHORIZED) {
                EnrollmentResult.InvalidCode
            } else {
                EnrollmentResult.Refused(detail = "le serveur a répondu ${e.code()}")
            }
        } catch (e: IOException) {
            // Network failures become Unreachable; a null exception message falls back to a fixed
            // French text.
            EnrollmentResult.Unreachable(detail = e.message ?: "serveur injoignable")
        }
    }

    override suspend fun forget() {
        settingsRepository.setDeviceToken("")
    }

    private companion object {
        const val TAG = "Enrollment"
        const val HTTP_UNAUTHORIZED = 401
    }
}
