/*
 * A flow layout that places its children left to right (mirrored in RTL) and wraps them onto new
 * rows with an 8 dp gap between items and a 4 dp gap between rows. onMeasure and onLayout apply
 * the same wrap rule, so each pass splits the children into rows the same way. Children marked
 * GONE take no space, and each child is centred vertically within its row.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.view.View
import android.view.ViewGroup

class WorkoutMetricRow(context: Context) : ViewGroup(context) {
    /**
     * Density-scaled pixel sizes, truncated by toInt: at density 2.75 the 8 dp gap becomes 22 px.
     */
    private val gap = (8 * resources.displayMetrics.density).toInt()
    private val rowGap = (4 * resources.displayMetrics.density).toInt()
    override fun generateDefaultLayoutParams() = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An unbounded width is treated as infinite, so every child stays on a single row.
        val parentWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            Int.MAX_VALUE
        } else {
            (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
        }
        var width = 0
        var height = 0
        var rowWidth = 0
        var rowHeight = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) continue
            // Under a bounded width, no child may be measured wider than the content area. Height
            // is left unspecified so each child reports its natural height.
            val childWidthSpec = if (parentWidth == Int.MAX_VALUE) {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            } else {
                MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST)
            }
            child.measure(
                childWidthSpec,
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
            // A child wraps only when the row already holds something, so a child wider than the
            // content gets a row to itself. Example: with width 100 and gap 8, a row at 60 plus a
            // 40-wide child gives 108, so the child starts a new row.
            if (rowWidth > 0 && rowWidth + gap + child.measuredWidth > parentWidth) {
                height += rowHeight + rowGap
                rowWidth = 0
                rowHeight = 0
            }
            rowWidth += if (rowWidth > 0) gap + child.measuredWidth else child.measuredWidth
            width = maxOf(width, rowWidth)
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        // The last row's height is added here because the loop only adds a row's height when it
        // wraps.
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + rowHeight + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // This must repeat onMeasure's wrap test exactly, or the rows placed here will not match
        // the measured height.
        val parentWidth = width - paddingLeft - paddingRight
        var y = paddingTop
        var rowWidth = 0
        var rowHeight = 0
        val row = mutableListOf<Pair<View, Int>>()

        // The current y and rowHeight must still describe the buffered row, so this runs before
        // they are advanced. Example: a 30 px child in a 40 px row gets top y + 5.
        fun layoutRow() {
            for ((child, offset) in row) {
                val childLeft = if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                    width - paddingRight - offset - child.measuredWidth
                } else {
                    paddingLeft + offset
                }
                val childTop = y + ((rowHeight - child.measuredHeight) / 2)
                child.layout(
                    childLeft,
                    childTop,
                    childLeft + child.measuredWidth,
                    childTop + child.measuredHeight,
                )
            }
            row.clear()
        }

        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) continue
            if (rowWidth > 0 && rowWidth + gap + child.measuredWidth > parentWidth) {
                layoutRow()
                y += rowHeight + rowGap
                rowWidth = 0
                rowHeight = 0
            }
            // The stored offset is the child's start position within the row, including the
            // preceding gap.
            row += child to rowWidth + if (rowWidth > 0) gap else 0
            rowWidth += if (rowWidth > 0) gap + child.measuredWidth else child.measuredWidth
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        // This places the final row, which the loop never flushes.
        layoutRow()
    }
}
