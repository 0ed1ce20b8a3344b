/*
 * Binds the abstract database to a single `downloads` table. The open delegate creates, drops and
 * validates that table and stamps the schema identity. The invalidation tracker and
 * `clearAllTables` work on the same table name. When Room opens the file, it calls
 * `createAllTables` for a new database, `onPreMigrate` and `onPostMigrate` around migrations,
 * `onValidateSchema` to compare the table on disk with the expected columns, and `onOpen` once
 * ready. The DAO is created lazily and then shared.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on first `downloadDao()` call and reused afterwards; `lazy` synchronizes by default, so
   * concurrent first calls still produce one DAO.
   */
  private val _downloadDao: Lazy<DownloadDao> = lazy {
    DownloadDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is schema version 2; the first hash must equal the value
    // `createAllTables` writes into `room_master_table`, or the stored identity will not match.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "f98a4a55d4b18046d76152e4159871b4", "2e08b392f53f4f5f72388d5b32813a2e") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Nullability here must agree with `onValidateSchema`: for example `localUri` has no NOT
        // NULL here and `notNull` false there, so a mismatch would fail validation on the next
        // open.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `originalUrl` TEXT NOT NULL, `downloadUrl` TEXT NOT NULL, `localUri` TEXT, `filePath` TEXT, `mimeType` TEXT NOT NULL, `totalBytes` INTEGER NOT NULL, `downloadedBytes` INTEGER NOT NULL, `status` TEXT NOT NULL, `provider` TEXT NOT NULL, `qualityLabel` TEXT, `createdAt` INTEGER NOT NULL, `downloadManagerId` INTEGER, `audioUrl` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one identity row at the fixed id, so re-running creation
        // overwrites rather than duplicates it.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f98a4a55d4b18046d76152e4159871b4')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only `downloads` is dropped; the master table row is left for `createAllTables` to
        // replace.
        connection.execSQL("DROP TABLE IF EXISTS `downloads`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Hooks the tracker into each opened connection so writes to `downloads` reach observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Column arguments are name, type, notNull, primary key position, default value and
        // created-from; only `id` has position 1, making it the sole key column.
        val _columnsDownloads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDownloads.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsDownloads.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsDownloads.put("originalUrl", TableInfo.Column("originalUrl", "TEXT", true, 0, null,
            1))
        _columnsDownloads.put("downloadUrl", TableInfo.Column("downloadUrl", "TEXT", true, 0, null,
            1))
        _columnsDownloads.put("localUri", TableInfo.Column("localUri", "TEXT", false, 0, null, 1))
        _columnsDownloads.put("filePath", TableInfo.Column("filePath", "TEXT", false, 0, null, 1))
        _columnsDownloads.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, 1))
        _columnsDownloads.put("totalBytes", TableInfo.Column("totalBytes", "INTEGER", true, 0, null,
            1))
        _columnsDownloads.put("downloadedBytes", TableInfo.Column("downloadedBytes", "INTEGER",
            true, 0, null, 1))
        _columnsDownloads.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsDownloads.put("provider", TableInfo.Column("provider", "TEXT", true, 0, null, 1))
        _columnsDownloads.put("qualityLabel", TableInfo.Column("qualityLabel", "TEXT", false, 0,
            null, 1))
        _columnsDownloads.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            1))
        _columnsDownloads.put("downloadManagerId", TableInfo.Column("downloadManagerId", "INTEGER",
            false, 0, null, 1))
        _columnsDownloads.put("audioUrl", TableInfo.Column("audioUrl", "TEXT", false, 0, null, 1))
        // Empty sets mean any index or foreign key present on disk makes the comparison below
        // fail.
        val _foreignKeysDownloads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDownloads: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDownloads: TableInfo = TableInfo("downloads", _columnsDownloads,
            _foreignKeysDownloads, _indicesDownloads)
        val _existingDownloads: TableInfo = TableInfo.read(connection, "downloads")
        // Any difference, such as an older file lacking `audioUrl`, returns false with both table
        // descriptions for the error message.
        if (!_infoDownloads.equals(_existingDownloads)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |downloads(com.example.data.local.DownloadEntity).
              | Expected:
              |""".trimMargin() + _infoDownloads + """
              |
              | Found:
              |""".trimMargin() + _existingDownloads)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No shadow tables or views are mapped, so only `downloads` itself is observed.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "downloads")
  }

  public override fun clearAllTables() {
    // The false argument means no foreign key handling is requested while clearing.
    super.performClear(false, "downloads")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(DownloadDao::class, DownloadDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun downloadDao(): DownloadDao = _downloadDao.value
}
