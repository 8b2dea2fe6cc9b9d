/*
 * Orders WorkoutChartPoint values by ascending seconds, using compareValues.
 */
package ru.selmevo.healthconnectinspector

internal class WorkoutChartPointSecondsComparator<ChartPoint> : Comparator<WorkoutChartPoint>
{
	override fun compare(a: WorkoutChartPoint, b: WorkoutChartPoint): Int = compareValues(a.seconds, b.seconds)
}
