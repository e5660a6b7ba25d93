package com.dordetix.trichoscope

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.close
import com.dordetix.trichoscope.ui.screen.settings.EnrollmentState
import com.dordetix.trichoscope.ui.screen.settings.SettingsViewModel
import dagger.hilt.internal.GeneratedComponentManager
import java.lang.reflect.ParameterizedType
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.BackendStub

/**
 * The app's own singletons, as its Hilt component holds them: the provider field of the component
 * whose type is [T] (or a subtype of it).
 */
inline fun <reified T> singleton(): T {
    val app = ApplicationProvider.getApplicationContext<TrichoscopeApplication>()
    val component = (app as GeneratedComponentManager<*>).generatedComponent()
    val field = component.javaClass.declaredFields.first { field ->
        val type = field.genericType as? ParameterizedType ?: return@first false
        val argument = type.actualTypeArguments.singleOrNull() as? Class<*> ?: return@first false
        type.rawType.typeName.endsWith("Provider") && T::class.java.isAssignableFrom(argument)
    }
    field.isAccessible = true
    return (field.get(component) as javax.inject.Provider<*>).get() as T
}

/** Runs the main looper, as the device would, until [done] holds; fails after [timeoutMs]. */
fun until(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Like [until], with the main looper's clock moving as the device's would (debounces, delays). */
fun untilLater(timeoutMs: Long = 60_000, done: () -> Boolean) =
    until(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

/**
 * Points the app's settings at [url], as the settings screen does. Settings outlive each test's app,
 * so the write itself is awaited, not only the value: an unfinished write would stall the next one.
 */
fun pointAt(activity: ComponentActivity, url: String): SettingsViewModel {
    val settings = ViewModelProvider(activity)[SettingsViewModel::class.java]
    val written = settings.setBackendUrl(url)
    until { written.isCompleted && settings.settings.value.backendUrl == url }
    return settings
}

/**
 * Points the app at [backend] and enrolls with [code] through its settings, waiting for this
 * enrollment's own token: settings outlive each test's app, so an older one may already be there.
 */
fun enroll(activity: ComponentActivity, backend: BackendStub, code: String): SettingsViewModel {
    val settings = pointAt(activity, backend.url())
    val before = settings.settings.value.deviceToken
    settings.enroll(code, "Robolectric")
    until {
        settings.enrollment.value == EnrollmentState.Idle &&
            settings.settings.value.deviceToken.let { it.isNotBlank() && it != before }
    }
    return settings
}

/** Plays the system's part: the device's network has validated internet, and says so to its listeners. */
fun networkUp() {
    val app = ApplicationProvider.getApplicationContext<TrichoscopeApplication>()
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    listOf(
        NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_RESTRICTED,
        NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN, NET_CAPABILITY_NOT_METERED,
    ).forEach { shadowOf(caps).addCapability(it) }
    val network = connectivity.activeNetwork!!
    shadowOf(connectivity).setNetworkCapabilities(network, caps)
    shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
}

/**
 * Gives this test's app its own WorkManager, made from the app's configuration (its
 * HiltWorkerFactory) with WorkManager's real schedulers, as its on-demand start does on a device:
 * WorkManager keeps its instance in a static that outlives Robolectric's Application of one test.
 */
fun startWorkManager() {
    val app = ApplicationProvider.getApplicationContext<TrichoscopeApplication>()
    WorkManagerImpl.setDelegate(WorkManagerImpl(app, app.workManagerConfiguration))
}

fun stopWorkManager() {
    WorkManagerImpl.getInstance(ApplicationProvider.getApplicationContext()).close()
    WorkManagerImpl.setDelegate(null)
}
