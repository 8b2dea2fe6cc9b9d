package ru.selmevo.healthconnectinspector.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated("androidx.room.RoomProcessor")
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SyncDao_Impl(
  __db: RoomDatabase,
) : SyncDao {
  private val __db: RoomDatabase

  private val insertAdapterOfSyncStateEntity: EntityInsertAdapter<SyncStateEntity>

  private val insertAdapterOfSyncQueueEntity: EntityInsertAdapter<SyncQueueEntity>
  init {
    this.__db = __db
    this.insertAdapterOfSyncStateEntity = object : EntityInsertAdapter<SyncStateEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sync_state` (`key`,`longValue`,`textValue`,`updatedAtMs`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncStateEntity) {
        statement.bindText(1, entity.key)
        val _tmpLongValue: Long? = entity.longValue
        if (_tmpLongValue == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpLongValue)
        }
        val _tmpTextValue: String? = entity.textValue
        if (_tmpTextValue == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTextValue)
        }
        statement.bindLong(4, entity.updatedAtMs)
      }
    }
    this.insertAdapterOfSyncQueueEntity = object : EntityInsertAdapter<SyncQueueEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sync_queue` (`id`,`rangeStartMs`,`rangeEndMs`,`payloadJson`,`createdAtMs`,`attemptCount`,`lastError`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncQueueEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.rangeStartMs)
        statement.bindLong(3, entity.rangeEndMs)
        statement.bindText(4, entity.payloadJson)
        statement.bindLong(5, entity.createdAtMs)
        statement.bindLong(6, entity.attemptCount.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastError)
        }
      }
    }
  }

  public override suspend fun putState(state: SyncStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfSyncStateEntity.insert(_connection, state)
  }

  public override suspend fun enqueue(item: SyncQueueEntity): Long = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfSyncQueueEntity.insertAndReturnId(_connection, item)
  }

  public override suspend fun acknowledgeQueued(id: Long, checkpoint: SyncStateEntity?): Unit = performInTransactionSuspending(__db) {
    super@SyncDao_Impl.acknowledgeQueued(id, checkpoint)
  }

  public override suspend fun getState(key: String): SyncStateEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM sync_state WHERE `key` = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
      val _columnIndexOfLongValue: Int = getColumnIndexOrThrow(_stmt, "longValue")
      val _columnIndexOfTextValue: Int = getColumnIndexOrThrow(_stmt, "textValue")
      val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
      val _result: SyncStateEntity?
      if (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_columnIndexOfKey)
        val _tmpLongValue: Long?
        if (_stmt.isNull(_columnIndexOfLongValue)) {
          _tmpLongValue = null
        } else {
          _tmpLongValue = _stmt.getLong(_columnIndexOfLongValue)
        }
        val _tmpTextValue: String?
        if (_stmt.isNull(_columnIndexOfTextValue)) {
          _tmpTextValue = null
        } else {
          _tmpTextValue = _stmt.getText(_columnIndexOfTextValue)
        }
        val _tmpUpdatedAtMs: Long
        _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
        _result = SyncStateEntity(
          key = _tmpKey,
          longValue = _tmpLongValue,
          textValue = _tmpTextValue,
          updatedAtMs = _tmpUpdatedAtMs,
        )
      } else {
        _result = null
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getOldestQueued(): SyncQueueHeader? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT id, length(CAST(payloadJson AS BLOB)) AS payloadBytes,rangeStartMs,rangeEndMs FROM sync_queue ORDER BY id ASC LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: SyncQueueHeader?
      if (_stmt.step()) {
        val _tmpId: Long
        _tmpId = _stmt.getLong(0)
        val _tmpPayloadBytes: Int
        _tmpPayloadBytes = _stmt.getLong(1).toInt()
        val _tmpRangeStartMs: Long
        _tmpRangeStartMs = _stmt.getLong(2)
        val _tmpRangeEndMs: Long
        _tmpRangeEndMs = _stmt.getLong(3)
        _result = SyncQueueHeader(
          id = _tmpId,
          payloadBytes = _tmpPayloadBytes,
          rangeStartMs = _tmpRangeStartMs,
          rangeEndMs = _tmpRangeEndMs,
        )
      } else {
        _result = null
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun readQueuedPayloadChunk(
    id: Long,
    offset: Int,
    size: Int,
  ): ByteArray? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT substr(CAST(payloadJson AS BLOB), ?, ?) FROM sync_queue WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, offset.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, size.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      val _result: ByteArray?
      if (_stmt.step()) {
        val _tmp: ByteArray?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getBlob(0)
        }
        _result = _tmp
      } else {
        _result = null
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun queueCount(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM sync_queue"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteQueued(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sync_queue WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun markAttemptFailed(id: Long, error: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "\n        UPDATE sync_queue\n        SET attemptCount = attemptCount + 1,\n            lastError = ?\n        WHERE id = ?\n    "
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, error)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearQueue(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sync_queue"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearState(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sync_state"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
