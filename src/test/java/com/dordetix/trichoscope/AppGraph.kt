package com.dordetix.trichoscope

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dagger.hilt.internal.GeneratedComponentManager
import java.lang.reflect.ParameterizedType
import org.robolectric.Shadows.shadowOf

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
fun until(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
