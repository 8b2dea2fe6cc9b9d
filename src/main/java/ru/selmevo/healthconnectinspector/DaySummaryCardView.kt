/*
 * Configures the inherited advice card once at construction: summary presentation, a localized
 * title with empty body text, and text that expands on click.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.util.AttributeSet

internal class DaySummaryCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AdviceCardView(context, attrs, defStyleAttr) {
    init {
        useSummaryPresentation()
        setContent(UiLocalizer.text(context, "Сводка дня"), "")
        expandTextOnClick()
    }
}
