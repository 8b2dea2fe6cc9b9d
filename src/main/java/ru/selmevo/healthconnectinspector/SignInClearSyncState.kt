/*
 * Empties the local sync queue, then the stored sync state, in the app database.
 */
package ru.selmevo.healthconnectinspector

import ru.selmevo.healthconnectinspector.data.AppDatabase

internal suspend fun MainActivity.clearSyncState() {
    val dao = AppDatabase.get(this).syncDao()
    dao.clearQueue()
    dao.clearState()
}
