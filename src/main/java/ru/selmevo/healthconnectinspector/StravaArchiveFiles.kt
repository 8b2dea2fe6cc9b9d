package ru.selmevo.healthconnectinspector

import android.net.Uri
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.selmevo.healthconnectinspector.sync.StravaImportApiClient

/** Reads activities.csv out of the chosen Strava export, wherever the archive keeps it. */
internal fun MainActivity.extractActivitiesCsvFromZip(uri: Uri): ByteArray {
    ZipInputStream(checkNotNull(contentResolver.openInputStream(uri)).buffered()).use { zip ->
        generateSequence { zip.nextEntry }.forEach { entry ->
            if (!entry.isDirectory && entry.name.substringAfterLast('/') == "activities.csv") return zip.readBytes()
        }
    }
    throw IllegalArgumentException("No activities.csv in the Strava archive")
}

/** A private copy of the document, so the archive can be opened as a ZipFile. */
internal fun MainActivity.copyUriToCache(uri: Uri, name: String): File {
    val target = File(cacheDir, name)
    checkNotNull(contentResolver.openInputStream(uri)).use { input -> target.outputStream().use { input.copyTo(it) } }
    return target
}

/**
 * Sends the archive's per-workout files after the CSV import, in the background; the import button
 * stays busy until they are all sent.
 */
internal fun MainActivity.uploadAllStravaDetailFiles(uri: Uri) {
    scope.launch {
        var localZip: File? = null
        try {
            localZip = withContext(Dispatchers.IO) { copyStravaExportToCache(uri) }
            val result = uploadStravaDetailResult(localZip)
            stopProcessingStatus("Подробные данные Strava загружены")
            resultView.append("Файлов с подробными данными: ${result.files}\nСопоставлено с тренировками: ${result.matched}")
        } catch (error: Exception) {
            stopProcessingStatus("Подробные данные Strava не загружены")
            resultView.append(friendlyErrorMessage(error))
        } finally {
            localZip?.delete()
            setButtonProgress(listOf(R.id.importStravaButton), false)
        }
    }
}

/** Uploads every file under activities/ in the archive, in batches of 20, counting the matches. */
internal suspend fun MainActivity.uploadStravaDetailFilesFromZip(localZip: File): MainActivity.StravaDetailUploadResult {
    val client = StravaImportApiClient(contentResolver)
    val parseBatch = Ref.IntRef()
    var files = 0
    var matched = 0
    withContext(Dispatchers.IO) { ZipFile(localZip) }.use { zip ->
        val entries = zip.entries().asSequence().filter { !it.isDirectory && it.name.startsWith("activities/") }.toList()
        entries.chunked(20).forEach { batch ->
            parseBatch.element++
            showParseBatchStatus(parseBatch)
            batch.forEach { entry ->
                val bytes = withContext(Dispatchers.IO) { zip.getInputStream(entry).use { it.readBytes() } }
                if (client.uploadFile(entry.name, bytes)) matched++
                files++
            }
        }
    }
    return MainActivity.StravaDetailUploadResult(files, matched)
}
