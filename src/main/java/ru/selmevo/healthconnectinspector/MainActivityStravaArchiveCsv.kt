/*
 * Returns the activities CSV extracted from a Strava export archive.
 */
package ru.selmevo.healthconnectinspector

import android.net.Uri

internal suspend fun MainActivity.stravaArchiveCsvBytes(uri: Uri): ByteArray =
    extractActivitiesCsvFromZip(uri)
