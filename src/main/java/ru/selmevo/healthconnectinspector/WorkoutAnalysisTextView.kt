/*
 * A TextView subclass with no behaviour of its own.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.widget.TextView

internal class WorkoutAnalysisTextView(context: Context) : TextView(context)
