/*
 * Supplies WorkManager with a configuration built on the injected worker factory, and at process
 * start hands the analysis queue the injected application scope so it can schedule its orphans.
 */
package com.dordetix.trichoscope

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.dordetix.trichoscope.data.queue.AnalysisQueue
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope

/** Application : graphe Hilt, fabrique de workers Hilt pour WorkManager, reprise de la file au démarrage. */
@HiltAndroidApp(Application::class)
class TrichoscopeApplication : Hilt_TrichoscopeApplication(), Configuration.Provider {
    @Inject lateinit var workerFactory: HiltWorkerFactory
    @Inject lateinit var analysisQueue: AnalysisQueue
    @Inject lateinit var applicationScope: CoroutineScope

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        super.onCreate()
        // Must stay after super.onCreate(), which performs the Hilt injection; called earlier, it
        // would read an uninitialized lateinit property.
        analysisQueue.scheduleOrphans(applicationScope)
    }
}
