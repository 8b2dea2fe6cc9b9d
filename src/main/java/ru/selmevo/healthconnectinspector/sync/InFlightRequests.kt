/*
 * Shares one lazily started async job among concurrent callers with the same key, so the action
 * runs once until that job completes.
 */
package ru.selmevo.healthconnectinspector.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class InFlightRequests<K, V>(private val scope: CoroutineScope) {
  private val pending = mutableMapOf<K, Deferred<V>>()

  suspend fun run(key: K, action: suspend () -> V): V {
    val deferred = synchronized(pending) {
      // Completed entries are replaced, so later calls rerun the action.
      pending[key]?.takeUnless(Deferred<V>::isCompleted) ?: scope.async(start = CoroutineStart.LAZY) {
        action()
      }.also { created ->
        pending[key] = created
        created.invokeOnCompletion {
          synchronized(pending) {
            // The identity check keeps a newer job for the same key from being removed.
            if (pending[key] === created) {
              pending.remove(key)
            }
          }
        }
      }
    }
    deferred.start()
    return deferred.await()
  }
}
