/*
 * Records a workout's location track as one JSON object per line in a file. The file is either a
 * supplied share file or a no-backup file named by the key's fingerprint. `add` throttles points
 * to one per 5 seconds and, for its own file, also forwards each line to `LiveWorkoutSharing`.
 * Readers either load the whole track, page through it by byte offset, read only its last point,
 * or copy it atomically. `add` and `copyForSharing` synchronize on the instance, so a copy never
 * interleaves with an append from this object.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONArray
import org.json.JSONObject

class PhoneWorkoutRoute(
  context: Context,
  private val key: String,
  private val shareFile: File? = null,
) {
  data class Chunk(val points: JSONArray, val nextOffset: Long, val more: Boolean)

  private val app = context.applicationContext
  private val file = shareFile ?: File(context.noBackupFilesDir, "route-${PlanExerciseSteps.fingerprint(key)}.jsonl")
  /**
   * Time of the last accepted point, starting at 0.
   */
  private var last = 0L

  @Synchronized fun add(
    time: Long,
    lat: Double,
    lon: Double,
    accuracy: Double,
    speed: Double,
    altitude: Double? = null,
  ) {
    // With last = 10_000, a point at 14_999 is dropped and one at 15_000 is kept. A time earlier
    // than the last one gives a negative gap and is also dropped.
    if (time - last < 5_000) return
    last = time
    // Write errors are swallowed. Because `last` is already updated, the failed point is lost and
    // the next 5 seconds are still throttled.
    runCatching {
      val point = JSONObject()
        .put("time", time)
        .put("lat", lat)
        .put("lon", lon)
        .put("accuracy", accuracy)
        .put("speed", speed)
      if (altitude != null) point.put("altitude", altitude)
      val line = "$point\n"
      file.appendText(line)
      if (shareFile == null) LiveWorkoutSharing.recordPoint(app, key, line)
    }
  }

  fun snapshot(): JSONArray = JSONArray().apply {
    if (!file.exists()) return@apply
    // Reads at most 17,281 lines and skips any line that is not valid JSON.
    file.useLines { lines ->
      lines.take(17_281).forEach { line ->
        runCatching { JSONObject(line) }.getOrNull()?.let { put(it) }
      }
    }
  }

  fun discard() {
    file.delete()
  }

  @Synchronized fun copyForSharing(target: File) {
    val atomicFile = AtomicFile(target)
    val output = atomicFile.startWrite()
    try {
      // When no track file exists, the target is still committed, as an empty file.
      if (file.exists()) file.inputStream().use { input -> input.copyTo(output) }
      atomicFile.finishWrite(output)
    } catch (error: Exception) {
      // Discards the partially written target and rethrows to the caller.
      atomicFile.failWrite(output)
      throw error
    }
  }

  fun chunk(offset: Long, max: Int): Chunk {
    require(offset >= 0 && max in 1..1_000)
    val points = JSONArray()
    if (!file.exists()) return Chunk(points, offset, false)
    RandomAccessFile(file, "r").use { input ->
      require(offset <= input.length())
      input.seek(offset)
      while (points.length() < max && input.filePointer < input.length()) {
        val start = input.filePointer
        val line = input.readLine() ?: break
        if (line.isBlank()) continue
        val point = runCatching { JSONObject(line) }.getOrNull()
        // On an unparsable line, such as one still being appended, the pointer is rewound to its
        // start. That line is then returned as the next offset, with `more` set to true.
        if (point == null) {
          input.seek(start)
          break
        }
        points.put(point)
      }
      // The next offset is a byte position meant to be passed back into the following call.
      return Chunk(points, input.filePointer, input.filePointer < input.length())
    }
  }

  fun latestPoint(): JSONObject? {
    if (!file.exists() || file.length() == 0L) return null
    return runCatching {
      RandomAccessFile(file, "r").use { input ->
        input.seek((input.length() - 1_024).coerceAtLeast(0))
        val bytes = ByteArray((input.length() - input.filePointer).toInt())
        input.readFully(bytes)
        bytes.toString(Charsets.UTF_8)
          .lineSequence()
          .filter(String::isNotBlank)
          .lastOrNull()
          ?.let(::JSONObject)
      }
    }.getOrNull()
  }
}
