/*
 * Supplies the read-only check used by the cancellation dialog; it returns false.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity

object ProgramLibraryQa {
    fun readOnly(activity: Activity): Boolean = false
}
