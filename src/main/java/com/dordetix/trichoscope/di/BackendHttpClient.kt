package com.dordetix.trichoscope.di

import javax.inject.Qualifier

/** Qualifier for the backend OkHttpClient. */
@Qualifier @Retention(AnnotationRetention.BINARY)
annotation class BackendHttpClient
