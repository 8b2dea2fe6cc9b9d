/*
 * Checks that AutomaticDecisionOutbox, stored under noBackupFilesDir and built for owner id 7,
 * keeps an enqueued decision until deliver runs while that owner is current.
 */
package ru.selmevo.healthconnectinspector

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AutomaticDecisionOutboxTest {
    @Test
    fun aDecisionStaysUntilItsOwnerHasSentIt() = runBlocking {
        val outbox = AutomaticDecisionOutbox(File(RuntimeEnvironment.getApplication().noBackupFilesDir, "automatic-decisions"), 7)
        outbox.enqueue(41, accept = true)
        assertEquals(setOf(41L), outbox.pendingIds())
        // Another account signed in: nothing is sent.
        assertFalse(outbox.deliver(41, { 8L }) { error("sent for another user") })
        var sent: Boolean? = null
        // For id 7 the sender receives accept = true and returns true, after which 41 leaves the
        // pending set.
        assertTrue(outbox.deliver(41, { 7L }) { sent = it.accept; true })
        assertEquals(true, sent)
        assertEquals(emptySet<Long>(), outbox.pendingIds())
    }
}
