/*
 * Checks a round trip through the sync queue's Room table. A batch is queued and marked as failed,
 * then still comes back as the oldest entry. Its payload is rebuilt by reading it in byte chunks,
 * and acknowledging it both removes it and stores a sync-state row.
 */
package ru.selmevo.healthconnectinspector.sync

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.selmevo.healthconnectinspector.data.AppDatabase
import ru.selmevo.healthconnectinspector.data.SyncQueueEntity
import ru.selmevo.healthconnectinspector.data.SyncStateEntity

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SyncQueueTest {
    @Test
    fun queuedPayloadIsReadBackInChunksAndAcknowledgedWithItsCheckpoint() = runBlocking {
        val dao = AppDatabase.get(RuntimeEnvironment.getApplication()).syncDao()
        dao.clearQueue()
        // Longer than one chunk, with two-byte letters across the chunk border.
        val payload = "{\"text\":\"" + "ж".repeat(QueuedPayloadReader.CHUNK_BYTES) + "\"}"
        // In UTF-8 each "ж" takes two bytes, so the payload is 9 + 2 × CHUNK_BYTES + 2 bytes, more
        // than one chunk.
        val id = dao.enqueue(SyncQueueEntity(rangeStartMs = 1_000, rangeEndMs = 2_000, payloadJson = payload))
        // A failed attempt leaves the entry in the queue.
        dao.markAttemptFailed(id, "offline")

        // The header carries the payload's byte length, which tells the reader how many chunks to
        // fetch.
        val header = dao.getOldestQueued()!!
        assertEquals(id, header.id)
        // The reader asks for each chunk by offset and size and must rebuild the exact original
        // string.
        assertEquals(payload, QueuedPayloadReader.read(header.payloadBytes) { offset, size -> dao.readQueuedPayloadChunk(id, offset, size) })

        // A single call deletes the entry and writes its checkpoint.
        dao.acknowledgeQueued(id, SyncStateEntity("hc_samples_v1_7_hr", textValue = "token-2"))
        assertNull(dao.getOldestQueued())
        assertEquals("token-2", dao.getState("hc_samples_v1_7_hr")?.textValue)
    }
}
