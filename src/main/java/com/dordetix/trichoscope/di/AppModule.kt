/*
 * Supplies the app-wide singletons that the data layer is built on: one coroutine scope, the Room
 * database, its DAOs and a base OkHttpClient. Each DAO provider takes the single database
 * instance, so all DAOs work against one open database. The backend client in AiModule takes this
 * unqualified OkHttpClient as its base and extends it.
 */
package com.dordetix.trichoscope.di

import android.content.Context

import androidx.room.Room

import com.dordetix.trichoscope.BuildConfig
import com.dordetix.trichoscope.data.db.AnalysisReportDao
import com.dordetix.trichoscope.data.db.ClientDao
import com.dordetix.trichoscope.data.db.Migrations
import com.dordetix.trichoscope.data.db.PendingAnalysisDao
import com.dordetix.trichoscope.data.db.ProductDao
import com.dordetix.trichoscope.data.db.TrichoscopeDatabase

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * SupervisorJob lets one failing child coroutine fail alone instead of cancelling the scope
     * and its siblings; Dispatchers.Default runs the work off the main thread.
     */
    @Provides
    @Singleton
    fun provideApplicationScope(): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Room applies these migrations when the stored schema version is older; if no migration path
     * reaches the current version, Room throws when the database opens.
     */
    @Provides
    @Singleton
    fun provideDatabase(
        @ApplicationContext context: Context,
    ): TrichoscopeDatabase =
        Room.databaseBuilder(context, TrichoscopeDatabase::class.java, "trichoscope.db")
            .addMigrations(*Migrations.ALL)
            .build()

    @Provides
    @Singleton
    fun provideClientDao(db: TrichoscopeDatabase): ClientDao = db.clientDao()

    @Provides
    @Singleton
    fun provideAnalysisReportDao(db: TrichoscopeDatabase): AnalysisReportDao =
        db.analysisReportDao()

    @Provides
    @Singleton
    fun provideProductDao(db: TrichoscopeDatabase): ProductDao = db.productDao()

    @Provides
    @Singleton
    fun providePendingAnalysisDao(db: TrichoscopeDatabase): PendingAnalysisDao =
        db.pendingAnalysisDao()

    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                // BASIC logs only request lines and response codes, not headers or bodies; release
                // builds log nothing.
                level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC
                else HttpLoggingInterceptor.Level.NONE
                // Masks the Bearer token in logs if the level is ever raised to show headers.
                redactHeader("Authorization")
            },
        )
        .build()
}
