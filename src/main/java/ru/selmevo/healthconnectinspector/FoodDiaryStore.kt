/*
 * Keeps food drafts and cached diary days for each user in a local SQLite database at schema
 * version 4. The drafts table tracks each draft's state, message, day and thumbnail until it
 * becomes ready. The day_cache table holds one JSON body per user and day, trimmed to the seven
 * latest days. deleteAccountData clears one user's data across the database, WorkManager, camera
 * files and shared preferences.
 */
package ru.selmevo.healthconnectinspector

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.work.WorkManager
import java.io.Closeable
import java.io.File
import org.json.JSONObject

class FoodDiaryStore(context: Context) :
    SQLiteOpenHelper(context, "food-diary.db", null, 4), Closeable {
    /**
     * Fresh installs get every column at once. Upgrades append columns in the same order, so get()
     * can read columns by position: id, user, payload, state, message, day, thumbnail.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE drafts(id TEXT PRIMARY KEY,user INTEGER NOT NULL,payload TEXT NOT NULL,state TEXT NOT NULL,message TEXT NOT NULL DEFAULT '',day TEXT NOT NULL DEFAULT '',thumbnail TEXT NOT NULL DEFAULT '')",
        )
        createDayCache(db)
    }

    /**
     * Each step checks the old version separately, so an upgrade from version 2 runs only the
     * thumbnail and day_cache steps.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE drafts ADD COLUMN day TEXT NOT NULL DEFAULT ''")
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE drafts ADD COLUMN thumbnail TEXT NOT NULL DEFAULT ''")
        }
        if (oldVersion < 4) createDayCache(db)
    }

    private fun createDayCache(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE day_cache(user INTEGER NOT NULL,day TEXT NOT NULL,body TEXT NOT NULL,PRIMARY KEY(user,day))",
        )
    }

    fun cacheDay(user: Long, day: String, body: JSONObject) {
        val text = body.toString()
        // Bodies over 2 MiB of UTF-8 are skipped silently, and any row already cached for that day
        // stays.
        if (text.toByteArray().size > 2_097_152) return
        // The insert and the prune run in one transaction, so the table never holds more than
        // seven days for a user after a write.
        writableDatabase.beginTransaction()
        try {
            // The (user, day) key means that caching a day again replaces its body. The prune
            // sorts day as text, so it is chronological only for sortable formats such as
            // YYYY-MM-DD.
            writableDatabase.insertWithOnConflict(
                "day_cache",
                null,
                ContentValues().apply {
                    put("user", user)
                    put("day", day)
                    put("body", text)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            // Keep only the seven most recent days per user.
            writableDatabase.execSQL(
                "DELETE FROM day_cache WHERE user=? AND day NOT IN (SELECT day FROM day_cache WHERE user=? ORDER BY day DESC LIMIT 7)",
                arrayOf(user, user),
            )
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun cachedDay(user: Long, day: String): JSONObject? =
        readableDatabase.rawQuery(
            "SELECT body FROM day_cache WHERE user=? AND day=?",
            arrayOf(user.toString(), day),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // A stored body that no longer parses is treated as a miss.
                runCatching { JSONObject(cursor.getString(0)) }.getOrNull()
            } else null
        }

    /**
     * The caller's payload object is changed in place when it gets the preferredLanguage field.
     */
    fun put(id: String, user: Long, payload: JSONObject, thumbnailBase64: String = "") {
        if (!payload.has("preferredLanguage")) {
            payload.put("preferredLanguage", AppLanguage.requestCode())
        }
        // CONFLICT_IGNORE makes a repeated id a no-op, so an existing draft keeps its state,
        // payload and thumbnail.
        writableDatabase.insertWithOnConflict(
            "drafts",
            null,
            ContentValues().apply {
                put("id", id)
                put("user", user)
                put("payload", payload.toString())
                put("state", "pending")
                put("message", "")
                // A payload without "date" stores an empty day.
                put("day", payload.optString("date"))
                put("thumbnail", thumbnailBase64)
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
    }

    fun get(id: String, user: Long): FoodDraft? =
        readableDatabase.rawQuery(
            "SELECT * FROM drafts WHERE id=? AND user=?",
            arrayOf(id, user.toString()),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // The positions match SELECT * only because of the column order fixed by onCreate and
            // onUpgrade.
            FoodDraft(
                cursor.getString(0),
                cursor.getLong(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
            )
        }

    /**
     * Drafts in state 'ready' are left out. The payload column is not read, so each result carries
     * only {"date": day} as its payload.
     */
    fun pending(user: Long): List<FoodDraft> =
        readableDatabase.rawQuery(
            "SELECT id,user,state,message,day,thumbnail FROM drafts WHERE user=? AND state!='ready'",
            arrayOf(user.toString()),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        FoodDraft(
                            cursor.getString(0),
                            cursor.getLong(1),
                            JSONObject().put("date", cursor.getString(4)).toString(),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5),
                        ),
                    )
                }
            }
        }

    /**
     * Updating a row that doesn't exist does nothing.
     */
    fun update(id: String, user: Long, state: String, message: String = "") {
        writableDatabase.update(
            "drafts",
            ContentValues().apply {
                put("state", state)
                put("message", message)
                // A ready draft drops its payload and thumbnail and keeps only its state, message
                // and day.
                if (state == "ready") {
                    put("payload", "{}")
                    put("thumbnail", "")
                }
            },
            "id=? AND user=?",
            arrayOf(id, user.toString()),
        )
    }

    companion object {
        /**
         * Work is cancelled only for drafts that aren't ready, because pending() skips ready ones.
         * For user 42 and draft "a", the work name is "food-42-a".
         */
        fun deleteAccountData(context: Context, user: Long) {
            require(user > 0)
            FoodDiaryStore(context).use { database ->
                database.pending(user).forEach {
                    WorkManager.getInstance(context)
                        .cancelUniqueWork("food-$user-${it.id}")
                }
                database.writableDatabase.delete("drafts", "user=?", arrayOf(user.toString()))
                database.writableDatabase.delete("day_cache", "user=?", arrayOf(user.toString()))
            }
            // Both paths are canonical before the check, so ".." or links can't move the deletion
            // outside the camera root.
            val root = File(context.filesDir, "food-camera").canonicalFile
            File(root, user.toString()).canonicalFile.apply {
                // The user directory must sit directly inside the camera root.
                check(parentFile == root)
                // listFiles gives null when the directory is missing, and then nothing is deleted.
                // Only jpg and json files are removed, so delete() on the directory fails if
                // anything else is left.
                listFiles()
                    ?.filter { it.isFile && it.extension in setOf("jpg", "json") }
                    ?.forEach(File::delete)
                delete()
            }
            val preferences = context.getSharedPreferences("fitme360", Context.MODE_PRIVATE)
            // For user 42 the prefix is "food_balance:42:". All matching keys are removed in one
            // edit that is applied asynchronously.
            val prefix = "food_balance:$user:"
            preferences.edit().apply {
                preferences.all.keys
                    .filter { it.startsWith(prefix) }
                    .forEach(::remove)
                apply()
            }
        }
    }
}
