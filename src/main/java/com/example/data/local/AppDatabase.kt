package com.example.data.local

import androidx.room.RoomDatabase

/**
 * Local persistence for download records.
 */
abstract class AppDatabase : RoomDatabase() {
    /**
     * Implemented by AppDatabase_Impl, which hands out one shared DownloadDao.
     */
    abstract fun downloadDao(): DownloadDao
}
