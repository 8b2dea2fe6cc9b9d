package ru.selmevo.healthconnectinspector

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import org.json.JSONObject

/** One user's yes/no answers to imported-workout offers, kept as files until the backend has them. */
class AutomaticDecisionOutbox(private val dir: File, private val user: Long) {
    class Decision(val accept: Boolean)

    private fun file(id: Long) = File(dir, "$user-$id.json")

    fun pendingIds(): Set<Long> = dir.listFiles().orEmpty()
        .mapNotNull { Regex("$user-([0-9]+)\\.json").matchEntire(it.name)?.groupValues?.get(1)?.toLongOrNull() }
        .toSet()

    @Throws(IOException::class)
    fun enqueue(id: Long, accept: Boolean) {
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("No outbox directory")
        val atomic = AtomicFile(file(id))
        val output = atomic.startWrite()
        try {
            output.write(JSONObject().put("accept", accept).toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(output)
        } catch (failure: IOException) {
            atomic.failWrite(output)
            throw failure
        }
    }

    /**
     * Sends the stored decision while its owner is signed in; true once it is delivered or gone.
     * A different answer stored during the send stays for the next delivery.
     */
    suspend fun deliver(id: Long, currentUser: () -> Long?, send: suspend (Decision) -> Boolean): Boolean {
        val file = file(id)
        if (!file.exists()) return true
        val stored = AtomicFile(file).readFully().toString(Charsets.UTF_8)
        if (currentUser() != user) return false
        if (!send(Decision(JSONObject(stored).getBoolean("accept")))) return false
        if (!file.exists()) return true
        if (AtomicFile(file).readFully().toString(Charsets.UTF_8) != stored) return false
        AtomicFile(file).delete()
        return true
    }
}
