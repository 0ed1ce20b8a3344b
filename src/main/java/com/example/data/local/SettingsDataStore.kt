package com.example.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * App settings read and written by SettingsRepository, kept in the file "settings".
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
