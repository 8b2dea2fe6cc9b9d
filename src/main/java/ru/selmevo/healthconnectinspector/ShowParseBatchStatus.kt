/*
 * Shows an animated processing status naming the current parse batch number.
 */
package ru.selmevo.healthconnectinspector

import kotlin.jvm.internal.Ref

internal fun MainActivity.showParseBatchStatus(parseBatch: Ref.IntRef) {
    showProcessingStatus("Разбираю подробные данные · пачка ${parseBatch.element}", animated = true)
}
