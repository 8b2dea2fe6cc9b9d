/*
 * Uploads detail files from a local Strava zip and returns the result.
 */
package ru.selmevo.healthconnectinspector

import java.io.File

internal suspend fun MainActivity.uploadStravaDetailResult(localZip: File): MainActivity.StravaDetailUploadResult {
    return uploadStravaDetailFilesFromZip(localZip)
}
