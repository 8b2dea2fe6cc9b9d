/*
 * Wraps the per-distance best-result rows as one report.
 */
package ru.selmevo.healthconnectinspector.sync

data class BestResultsReport(val results: List<BestResultRow>)
