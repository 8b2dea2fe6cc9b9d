package ru.selmevo.healthconnectinspector.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The health sync queue and its checkpoints. Room's generated AppDatabase_Impl is kept in the
 * sources beside SyncDao_Impl.
 */
@Database(entities = [SyncStateEntity::class, SyncQueueEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun syncDao(): SyncDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        // One instance per process, so the worker, the alarms and the screens share one queue.
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "fitme360_sync.db")
                .build()
                .also { instance = it }
        }
    }
}
