package ru.selmevo.healthconnectinspector

import android.net.Uri

/**
 * Passes straight to extractActivitiesCsvFromZip with no extra handling here.
 */
private suspend fun MainActivity.stravaArchiveLauncher11CsvBytes1(uri: Uri): ByteArray =
    extractActivitiesCsvFromZip(uri)
