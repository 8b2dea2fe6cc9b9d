/*
 * Reports a sync acknowledgement that was judged invalid, as an IOException.
 */
package ru.selmevo.healthconnectinspector.sync

import java.io.IOException

class SyncAcknowledgementException : IOException("Invalid sync acknowledgement")
