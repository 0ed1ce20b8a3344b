package com.example.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The imported cookie text kept by CookieStore, in its own file "cookies" apart from the settings.
 */
val Context.cookieDataStore: DataStore<Preferences> by preferencesDataStore(name = "cookies")
