/*
 * Implements DownloadDao on Room's connection API. Every suspend method runs through
 * performSuspending: reads pass the read-only flag outside a transaction, and writes run inside
 * one. Whole-entity insert, update and delete go through three adapters built once in init. Insert
 * and update share one binding helper, so their placeholder order matches their column lists. Each
 * SELECT hands its statement to a single row reader that maps columns by name into DownloadEntity.
 * getAllDownloads is the only observable query: it wraps that reader in a Flow tied to the
 * downloads table, so writes such as updateProgress, markCompleted and clearAll make it emit a
 * fresh list.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class DownloadDao_Impl(
  __db: RoomDatabase,
) : DownloadDao {
  /**
   * The database every method goes through; performSuspending and createFlow take it to get a
   * connection.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertDownload call; its SQL lists all 15 columns.
   */
  private val __insertAdapterOfDownloadEntity: EntityInsertAdapter<DownloadEntity>

  /**
   * Matches rows by id alone, so the entity's other fields have no effect on deleteDownload; an id
   * with no row deletes nothing.
   */
  private val __deleteAdapterOfDownloadEntity: EntityDeleteOrUpdateAdapter<DownloadEntity>

  /**
   * Rewrites every column of the row whose id equals the entity's id; an id with no row changes
   * nothing and raises no error.
   */
  private val __updateAdapterOfDownloadEntity: EntityDeleteOrUpdateAdapter<DownloadEntity>
  init {
    this.__db = __db
    // OR ABORT makes a constraint violation fail the statement with an exception rather than
    // replace or skip the row.
    this.__insertAdapterOfDownloadEntity = object : EntityInsertAdapter<DownloadEntity>() {
      // nullif turns an id of 0 into NULL, so SQLite assigns the next row id.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `downloads` (`id`,`title`,`originalUrl`,`downloadUrl`,`localUri`,`filePath`,`mimeType`,`totalBytes`,`downloadedBytes`,`status`,`provider`,`qualityLabel`,`createdAt`,`downloadManagerId`,`audioUrl`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadEntity) {
        __bindColumns(statement, entity)
      }
    }
    this.__deleteAdapterOfDownloadEntity = object : EntityDeleteOrUpdateAdapter<DownloadEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `downloads` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfDownloadEntity = object : EntityDeleteOrUpdateAdapter<DownloadEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `downloads` SET `id` = ?,`title` = ?,`originalUrl` = ?,`downloadUrl` = ?,`localUri` = ?,`filePath` = ?,`mimeType` = ?,`totalBytes` = ?,`downloadedBytes` = ?,`status` = ?,`provider` = ?,`qualityLabel` = ?,`createdAt` = ?,`downloadManagerId` = ?,`audioUrl` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadEntity) {
        __bindColumns(statement, entity)
        // Position 16 is the WHERE placeholder after the 15 SET columns; the id is bound twice, so
        // SET id = ? leaves it unchanged.
        statement.bindLong(16, entity.id)
      }
    }
  }

  /**
   * Returns the id of the inserted row; if the insert aborts, the call throws instead.
   */
  public override suspend fun insertDownload(entity: DownloadEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfDownloadEntity.insertAndReturnId(_connection, entity)
    _result
  }

  public override suspend fun deleteDownload(entity: DownloadEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfDownloadEntity.handle(_connection, entity)
  }

  public override suspend fun updateDownload(entity: DownloadEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfDownloadEntity.handle(_connection, entity)
  }

  public override fun getAllDownloads(): Flow<List<DownloadEntity>> {
    val _sql: String = "SELECT * FROM downloads ORDER BY createdAt DESC, id DESC"
    // Re-runs the query whenever the invalidation tracker reports a write to downloads.
    return createFlow(__db, false, arrayOf("downloads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readDownloads(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getDownloadById(id: Long): DownloadEntity? {
    val _sql: String = "SELECT * FROM downloads WHERE id = ?"
    // Read-only and outside a transaction; an absent id yields null through firstOrNull rather
    // than an exception.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind positions start at 1, while the column indices that __readDownloads reads back
        // start at 0.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        __readDownloads(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getManagedDownloads(status: String): List<DownloadEntity> {
    val _sql: String = "SELECT * FROM downloads WHERE status = ? AND downloadManagerId IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // status is compared as exact text, so it must match what the writers store, e.g.
        // "DOWNLOADING".
        _stmt.bindText(_argIndex, status)
        __readDownloads(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateProgress(
    id: Long,
    status: String,
    downloadedBytes: Long,
    totalBytes: Long,
  ) {
    val _sql: String =
        "UPDATE downloads SET status = ?, downloadedBytes = ?, totalBytes = ? WHERE id = ?"
    // Only three columns change; filePath, localUri and the rest are left as they are. For
    // example, (3, "DOWNLOADING", 1024, 4096) sets row 3 to 1024 of 4096 bytes. A missing id
    // changes nothing.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, downloadedBytes)
        _argIndex = 3
        _stmt.bindLong(_argIndex, totalBytes)
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        // step runs the UPDATE; its result is not needed, since an UPDATE produces no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markCompleted(
    id: Long,
    status: String,
    filePath: String?,
    localUri: String?,
    bytes: Long,
  ) {
    val _sql: String =
        "UPDATE downloads SET status = ?, filePath = ?, localUri = ?, downloadedBytes = ?, totalBytes = ? WHERE id = ?"
    // Example: (7, "COMPLETED", "/d/a.mp4", null, 5000) leaves row 7 with both byte counts at 5000
    // and localUri NULL.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        // A null path is written as NULL, which clears any path stored earlier rather than keeping
        // it.
        if (filePath == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, filePath)
        }
        _argIndex = 3
        if (localUri == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, localUri)
        }
        // bytes fills both placeholders, one binding per position.
        _argIndex = 4
        _stmt.bindLong(_argIndex, bytes)
        _argIndex = 5
        _stmt.bindLong(_argIndex, bytes)
        _argIndex = 6
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM downloads"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Empties the table in one statement; as a write to downloads, it makes getAllDownloads
        // emit an empty list.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /** Binds the 15 columns of [entity] in table order (the insert and update statements share them). */
  private fun __bindColumns(statement: SQLiteStatement, entity: DownloadEntity) {
    // The id is bound as is: on insert, the SQL's nullif turns 0 into NULL; on update, it is the
    // SET value.
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.title)
    statement.bindText(3, entity.originalUrl)
    statement.bindText(4, entity.downloadUrl)
    // The nullable field is copied to a local so the null check and the bind see the same value;
    // null becomes SQL NULL.
    val _tmpLocalUri: String? = entity.localUri
    if (_tmpLocalUri == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpLocalUri)
    }
    val _tmpFilePath: String? = entity.filePath
    if (_tmpFilePath == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpFilePath)
    }
    statement.bindText(7, entity.mimeType)
    statement.bindLong(8, entity.totalBytes)
    statement.bindLong(9, entity.downloadedBytes)
    statement.bindText(10, entity.status)
    statement.bindText(11, entity.provider)
    val _tmpQualityLabel: String? = entity.qualityLabel
    if (_tmpQualityLabel == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpQualityLabel)
    }
    statement.bindLong(13, entity.createdAt)
    val _tmpDownloadManagerId: Long? = entity.downloadManagerId
    if (_tmpDownloadManagerId == null) {
      statement.bindNull(14)
    } else {
      statement.bindLong(14, _tmpDownloadManagerId)
    }
    val _tmpAudioUrl: String? = entity.audioUrl
    if (_tmpAudioUrl == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpAudioUrl)
    }
  }

  /** Reads every row of [_stmt] (a SELECT * on downloads) into entities. */
  private fun __readDownloads(_stmt: SQLiteStatement): MutableList<DownloadEntity> {
    // Indices are found by name once per query, so the reader does not depend on the column order
    // of SELECT *; a missing column throws before any row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfOriginalUrl: Int = getColumnIndexOrThrow(_stmt, "originalUrl")
    val _columnIndexOfDownloadUrl: Int = getColumnIndexOrThrow(_stmt, "downloadUrl")
    val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
    val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
    val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
    val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
    val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
    val _columnIndexOfQualityLabel: Int = getColumnIndexOrThrow(_stmt, "qualityLabel")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfDownloadManagerId: Int = getColumnIndexOrThrow(_stmt, "downloadManagerId")
    val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
    val _result: MutableList<DownloadEntity> = mutableListOf()
    // step returns false after the last row, so an empty result gives an empty list.
    while (_stmt.step()) {
      val _item: DownloadEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpTitle: String
      _tmpTitle = _stmt.getText(_columnIndexOfTitle)
      val _tmpOriginalUrl: String
      _tmpOriginalUrl = _stmt.getText(_columnIndexOfOriginalUrl)
      val _tmpDownloadUrl: String
      _tmpDownloadUrl = _stmt.getText(_columnIndexOfDownloadUrl)
      val _tmpLocalUri: String?
      if (_stmt.isNull(_columnIndexOfLocalUri)) {
        _tmpLocalUri = null
      } else {
        _tmpLocalUri = _stmt.getText(_columnIndexOfLocalUri)
      }
      val _tmpFilePath: String?
      if (_stmt.isNull(_columnIndexOfFilePath)) {
        _tmpFilePath = null
      } else {
        _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
      }
      val _tmpMimeType: String
      _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
      val _tmpTotalBytes: Long
      _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
      val _tmpDownloadedBytes: Long
      _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
      val _tmpStatus: String
      _tmpStatus = _stmt.getText(_columnIndexOfStatus)
      val _tmpProvider: String
      _tmpProvider = _stmt.getText(_columnIndexOfProvider)
      val _tmpQualityLabel: String?
      if (_stmt.isNull(_columnIndexOfQualityLabel)) {
        _tmpQualityLabel = null
      } else {
        _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
      }
      val _tmpCreatedAt: Long
      _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
      val _tmpDownloadManagerId: Long?
      if (_stmt.isNull(_columnIndexOfDownloadManagerId)) {
        _tmpDownloadManagerId = null
      } else {
        _tmpDownloadManagerId = _stmt.getLong(_columnIndexOfDownloadManagerId)
      }
      val _tmpAudioUrl: String?
      if (_stmt.isNull(_columnIndexOfAudioUrl)) {
        _tmpAudioUrl = null
      } else {
        _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
      }
      // The arguments are positional and must follow DownloadEntity's constructor order, the same
      // order as the column lookups above.
      _item = DownloadEntity(_tmpId,_tmpTitle,_tmpOriginalUrl,_tmpDownloadUrl,_tmpLocalUri,_tmpFilePath,_tmpMimeType,_tmpTotalBytes,_tmpDownloadedBytes,_tmpStatus,_tmpProvider,_tmpQualityLabel,_tmpCreatedAt,_tmpDownloadManagerId,_tmpAudioUrl)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * DownloadEntity has only Long and String columns, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
