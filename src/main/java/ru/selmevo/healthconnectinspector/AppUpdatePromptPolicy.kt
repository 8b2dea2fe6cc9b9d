/*
 * Lets an optional update prompt pass once per newer version; required ones always pass.
 */
package ru.selmevo.healthconnectinspector

class AppUpdatePromptPolicy {
    private var offeredVersion: Long = 0L

    @Synchronized
    fun claim(version: Long, required: Boolean): Boolean {
        if (required) return true
        if (version <= offeredVersion) return false
        offeredVersion = version
        return true
    }
}
