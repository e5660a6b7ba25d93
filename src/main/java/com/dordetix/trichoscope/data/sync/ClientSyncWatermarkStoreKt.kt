@file:JvmName("ClientSyncWatermarkStoreKt")

package com.dordetix.trichoscope.data.sync

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** DataStore de sync, qui porte le marqueur du dernier pull. */
internal val Context.syncDataStore: DataStore<Preferences> by preferencesDataStore(name = "client_sync")
