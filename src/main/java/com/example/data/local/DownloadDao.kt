package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Reads and writes download records. Implemented by DownloadDao_Impl.
 */
@Dao
interface DownloadDao {
    /**
     * Newest first; re-emits after every write to downloads.
     */
    @Query("SELECT * FROM downloads ORDER BY createdAt DESC, id DESC")
    fun getAllDownloads(): Flow<List<DownloadEntity>>

    /**
     * Returns the id of the new row.
     */
    @Insert
    suspend fun insertDownload(entity: DownloadEntity): Long

    @Update
    suspend fun updateDownload(entity: DownloadEntity)

    @Query("UPDATE downloads SET status = :status, downloadedBytes = :downloadedBytes, totalBytes = :totalBytes WHERE id = :id")
    suspend fun updateProgress(id: Long, status: String, downloadedBytes: Long, totalBytes: Long)

    /**
     * Records the finished file; bytes is written as both downloadedBytes and totalBytes.
     */
    @Query("UPDATE downloads SET status = :status, filePath = :filePath, localUri = :localUri, downloadedBytes = :bytes, totalBytes = :bytes WHERE id = :id")
    suspend fun markCompleted(id: Long, status: String, filePath: String?, localUri: String?, bytes: Long)

    @Query("DELETE FROM downloads")
    suspend fun clearAll()

    @Delete
    suspend fun deleteDownload(entity: DownloadEntity)

    @Query("SELECT * FROM downloads WHERE id = :id")
    suspend fun getDownloadById(id: Long): DownloadEntity?

    /**
     * Rows with [status] that the system DownloadManager fetches.
     */
    @Query("SELECT * FROM downloads WHERE status = :status AND downloadManagerId IS NOT NULL")
    suspend fun getManagedDownloads(status: String): List<DownloadEntity>
}
