/*
 * Copies the Uri's data into the cache file strava_full_export.zip.
 */
package ru.selmevo.healthconnectinspector

import android.net.Uri
import java.io.File

internal fun MainActivity.copyStravaExportToCache(uri: Uri): File {
    return copyUriToCache(uri, "strava_full_export.zip")
}
