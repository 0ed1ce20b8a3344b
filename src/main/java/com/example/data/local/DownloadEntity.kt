/*
 * Describes one stored download as a Room row: its source and resolved URLs, local location, byte
 * progress, status and provider.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert.
 */
@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val title: String,
    val originalUrl: String,
    val downloadUrl: String,
    val localUri: String? = null,
    val filePath: String? = null,
    val mimeType: String = "video/mp4",
    val totalBytes: Long = 0L,
    val downloadedBytes: Long = 0L,
    val status: String,
    val provider: String,
    val qualityLabel: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val downloadManagerId: Long? = null,
    val audioUrl: String? = null
)
