package com.dordetix.trichoscope.di

import com.dordetix.trichoscope.data.backend.BackendAnalysisGateway
import com.dordetix.trichoscope.data.backend.BackendApi
import com.dordetix.trichoscope.data.backend.BackendClientGateway
import com.dordetix.trichoscope.data.backend.BackendDeviceEnroller
import com.dordetix.trichoscope.data.backend.BackendProtocolGateway
import com.dordetix.trichoscope.data.backend.BackendReportPageGateway
import com.dordetix.trichoscope.data.settings.AppSettings
import com.dordetix.trichoscope.data.settings.SettingsRepository
import com.dordetix.trichoscope.domain.usecase.AnalysisGateway
import com.dordetix.trichoscope.domain.usecase.ClientGateway
import com.dordetix.trichoscope.domain.usecase.DeviceEnroller
import com.dordetix.trichoscope.domain.usecase.ProtocolGateway
import com.dordetix.trichoscope.domain.usecase.ReportPageGateway

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.Provides

import java.util.concurrent.TimeUnit

import javax.inject.Singleton

import kotlinx.serialization.json.Json

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

@Module
@InstallIn(SingletonComponent::class)
abstract class AiModule {
    @Binds @Singleton
    abstract fun bindAnalysisGateway(impl: BackendAnalysisGateway): AnalysisGateway

    @Binds @Singleton
    abstract fun bindDeviceEnroller(impl: BackendDeviceEnroller): DeviceEnroller

    @Binds @Singleton
    abstract fun bindReportPageGateway(impl: BackendReportPageGateway): ReportPageGateway

    @Binds @Singleton
    abstract fun bindClientGateway(impl: BackendClientGateway): ClientGateway

    @Binds @Singleton
    abstract fun bindProtocolGateway(impl: BackendProtocolGateway): ProtocolGateway

    companion object {
        /**
         * The call timeout caps the whole call, including redirects and retries. Read and write
         * timeouts cap each socket operation.
         */
        private const val CALL_TIMEOUT_SECONDS = 120L
        private const val PLACEHOLDER_BASE_URL = "https://backend.invalid/"

        /**
         * OkHttp client for the backend: the base client extended with longer
         * call/read/write timeouts and an interceptor that routes each request to
         * the configured backend and attaches the device token.
         */
        @Provides @Singleton @BackendHttpClient
        fun provideBackendOkHttpClient(
            base: OkHttpClient,
            settingsRepository: SettingsRepository,
        ): OkHttpClient = base.newBuilder()
            .callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor(Interceptor { chain ->
                // Read backend URL + token live per request — a runtime settings change
                // (another host, a fresh enrollment) applies to the very next call.
                val settings = settingsRepository.settings.value
                val request = chain.request()
                // The base client's interceptors come first in the chain, so they see the request
                // before this rewrite.
                val builder = request.newBuilder().url(rewriteHost(request.url, settings))
                // With no token yet, requests go out without an Authorization header.
                if (settings.deviceToken.isNotBlank()) {
                    builder.header("Authorization", "Bearer ${settings.deviceToken}")
                }
                chain.proceed(builder.build())
            })
            .build()

        /**
         * Re-points scheme, host and port of [original] at the configured [settings.backendUrl],
         * keeping path and query. If the configured URL can't be parsed, [original] is returned
         * unchanged.
         */
        internal fun rewriteHost(
            original: HttpUrl,
            settings: AppSettings,
        ): HttpUrl {
            // A blank or unparseable backendUrl leaves the placeholder host in place. ".invalid"
            // is a reserved domain that never resolves, so the call fails instead of reaching some
            // other server.
            val base = settings.backendUrl.toHttpUrlOrNull() ?: return original
            return original.newBuilder()
                .scheme(base.scheme).host(base.host).port(base.port)
                .build()
        }

        @Provides @Singleton
        fun provideBackendApi(@BackendHttpClient client: OkHttpClient): BackendApi {
            // ignoreUnknownKeys lets the backend add fields without breaking parsing. With
            // explicitNulls off, null properties are left out when encoding, and missing nullable
            // fields decode as null.
            val json = Json {
                ignoreUnknownKeys = true
                isLenient = true
                encodeDefaults = true
                explicitNulls = false
            }
            // Placeholder host; the interceptor re-points each request — see rewriteHost.
            return Retrofit.Builder()
                .baseUrl(PLACEHOLDER_BASE_URL)
                .client(client)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(BackendApi::class.java)
        }
    }
}
