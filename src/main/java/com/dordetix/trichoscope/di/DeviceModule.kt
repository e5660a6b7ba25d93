/*
 * Binds the Wi-Fi implementation as the one app-wide TrichoscopeDevice, so every injection point
 * shares a single WifiTrichoscopeDevice.
 */
package com.dordetix.trichoscope.di

import com.dordetix.trichoscope.data.device.TrichoscopeDevice
import com.dordetix.trichoscope.data.device.WifiTrichoscopeDevice

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class DeviceModule {
    @Binds @Singleton
    abstract fun bindTrichoscopeDevice(impl: WifiTrichoscopeDevice): TrichoscopeDevice
}
