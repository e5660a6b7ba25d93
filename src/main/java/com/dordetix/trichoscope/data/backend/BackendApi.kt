/*
 * Declares the Retrofit endpoints the app calls: enrollment, protocol and pathology lookups,
 * analysis submission and retrieval, the report page, client reconciliation and orientation
 * updates. Each suspend method returns the deserialized body. A non-2xx status surfaces as an
 * HttpException, which BackendAnalysisGateway relies on to read a 404 from getAnalysis as an
 * analysis the server does not yet know.
 */
package com.dordetix.trichoscope.data.backend

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Contrat réseau côté app. Les chemins sont relatifs à l'URL de base du client Retrofit.
 */
interface BackendApi {

    @POST("api/enroll")
    suspend fun enroll(@Body request: EnrollRequest): EnrollResponse

    @GET("api/protocols/{code}")
    suspend fun getProtocol(@Path("code") code: String): ProtocolResponse

    @GET("api/pathologies")
    suspend fun listPathologies(): PathologiesResponse

    @POST("api/analyses")
    suspend fun submitAnalysis(@Body request: SubmitAnalysisRequest): AnalysisEnvelope

    @GET("api/analyses/{id}")
    suspend fun getAnalysis(@Path("id") id: String): AnalysisEnvelope

    @GET("api/clients/{id}/analyses")
    suspend fun listAnalyses(@Path("id") clientId: String): AnalysesListResponse

    /**
     * Returns the raw body without parsing it, and unlike the other paths this one has no api/
     * prefix.
     */
    @GET("rapport/{id}")
    suspend fun getReportPage(@Path("id") id: String): ResponseBody

    // Réconciliation clients locale → serveur.

    @GET("api/clients")
    suspend fun listClients(@Query("since") since: String?): ClientsPageResponse

    @PUT("api/clients/{id}")
    suspend fun putClient(
        @Path("id") id: String,
        @Body client: ClientPayload,
    ): ClientEnvelope

    /**
     * BackendClientGateway trims and lowercases the email before it reaches this call.
     */
    @GET("api/clients/search")
    suspend fun searchClient(@Query("email") email: String): ClientSearchResponse

    @PUT("api/analyses/{id}/orientation")
    suspend fun putOrientation(
        @Path("id") analysisId: String,
        @Body body: OrientationRequest,
    ): OrientationResponse

}
