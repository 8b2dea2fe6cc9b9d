/*
 * Styling helpers for buttons and dialog backgrounds, all built on the rounded GradientDrawable
 * from shape. button applies the filled style, and outlinedButton runs it before replacing the
 * background and colours. dialogActionButton styles fixed-height dialog buttons on its own and
 * reads a destructive tag that the caller must set beforehand. View tags record which style was
 * applied, so button can skip its one-time adjustments when it runs again on the same view.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.view.Gravity
import android.widget.TextView

object StandardUi {
    fun shape(
        context: Context,
        color: Int,
        radius: Int = 10,
        stroke: Boolean = false,
        top: Boolean = true,
        bottom: Boolean = true
    ): GradientDrawable {
        return GradientDrawable().apply {
            // The radius is given in dp and scaled to pixels.
            val radiusPx = radius * context.resources.displayMetrics.density
            // The eight values are x/y pairs for the top-left, top-right, bottom-right and
            // bottom-left corners, so top = false squares off the first two corners and bottom =
            // false the last two.
            cornerRadii = floatArrayOf(
                if (top) radiusPx else 0f,
                if (top) radiusPx else 0f,
                if (top) radiusPx else 0f,
                if (top) radiusPx else 0f,
                if (bottom) radiusPx else 0f,
                if (bottom) radiusPx else 0f,
                if (bottom) radiusPx else 0f,
                if (bottom) radiusPx else 0f
            )
            setColor(color)
            if (stroke) {
                // The stroke width is the density truncated, with a minimum of 1 px; e.g. density
                // 2.75 gives a 2 px border.
                setStroke(
                    context.resources.displayMetrics.density.toInt().coerceAtLeast(1),
                    context.getColor(R.color.brand_border)
                )
            }
        }
    }

    fun button(view: TextView) {
        view.text = UiLocalizer.text(view.context, view.text.toString())
        val alreadyStandard = view.getTag(R.id.standard_button_style) == true
        view.setTag(R.id.standard_button_style, true)
        view.setTag(R.id.standard_button_outlined, false)
        view.backgroundTintList = null
        view.background = shape(
            view.context,
            view.context.getColor(R.color.brand_tabs_surface)
        )
        // Disabled is listed first because the first matching state wins; the empty set matches
        // every other state.
        view.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(0xAAFFFFFF.toInt(), 0xFFFFFFFF.toInt())
            )
        )
        view.setCompoundDrawableTintList(ColorStateList.valueOf(0xFFFFFFFF.toInt()))
        view.isAllCaps = false
        val scale = view.resources.displayMetrics.density
        view.minimumHeight = (61 * scale + 0.5f).toInt()
        val horizontal = (12 * scale).toInt()
        val vertical = (11 * scale).toInt()
        view.setPadding(horizontal, vertical, horizontal, vertical)
        view.gravity = Gravity.CENTER
        if (!alreadyStandard) {
            // textSize is in pixels, so dividing by scaledDensity gives sp; only sizes from 13 up
            // to but not including 16.5 are raised, and the rest are left alone.
            val sizeSp = view.textSize / view.resources.displayMetrics.scaledDensity
            if (sizeSp >= 13f && sizeSp < 16.5f) view.textSize = 16.5f
            view.includeFontPadding = false
            AppTypography.applyTypeface(view, 600)
            view.compoundDrawablesRelative.filterNotNull().forEach { drawable ->
                val maxPx = (26 * scale + 0.5f).toInt()
                // Each compound drawable grows by 1.22 with rounding, capped at 26 dp; e.g. 20 px
                // becomes 24.9, which truncates to 24. Drawables with zero-sized bounds keep them.
                val width = (drawable.bounds.width() * 1.22f + 0.5f).toInt().coerceAtMost(maxPx)
                val height = (drawable.bounds.height() * 1.22f + 0.5f).toInt().coerceAtMost(maxPx)
                if (width > 0 && height > 0) drawable.setBounds(0, 0, width, height)
            }
        }
    }

    fun outlinedButton(view: TextView) {
        // It runs the full filled styling first so sizing and padding are shared, then flips the
        // outlined tag and replaces the colours and background.
        button(view)
        view.setTag(R.id.standard_button_outlined, true)
        view.setBackgroundResource(R.drawable.bg_outlined_button)
        val accent = view.context.getColor(R.color.brand_blue)
        view.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(0x806E86A6.toInt(), accent)
            )
        )
        view.setCompoundDrawableTintList(ColorStateList.valueOf(accent))
    }

    fun dialogActionButton(view: TextView, outlined: Boolean) {
        // Unlike button, this has no one-time block, so the text size is always forced to 15 sp.
        view.text = UiLocalizer.text(view.context, view.text.toString())
        view.setTag(R.id.standard_button_style, true)
        view.setTag(R.id.standard_button_outlined, outlined)
        view.backgroundTintList = null
        view.isAllCaps = false
        val scale = view.resources.displayMetrics.density
        val height = (48 * scale + 0.5f).toInt()
        view.minimumHeight = height
        // View.minimumHeight and TextView.minHeight are separate limits, so both are set to 48 dp.
        view.minHeight = height
        view.gravity = Gravity.CENTER
        view.includeFontPadding = false
        view.textSize = 15f
        AppTypography.applyTypeface(view, 600)
        // The inset leaves 4 dp transparent at the top and bottom, so a 48 dp button shows about a
        // 40 dp shape.
        val visualInset = (4 * scale + 0.5f).toInt()
        if (outlined) {
            // The tag must already be on the view; a missing tag counts as not destructive.
            val destructive = view.getTag(R.id.standard_button_destructive) == true
            val accent = if (destructive) 0xFFFF0000.toInt() else view.context.getColor(R.color.brand_blue)
            val drawable = if (destructive) {
                GradientDrawable().apply {
                    setColor(view.context.getColor(R.color.brand_surface))
                    cornerRadius = 9 * scale
                    setStroke((scale + 0.5f).toInt(), accent)
                }
            } else {
                view.context.getDrawable(R.drawable.bg_outlined_button)
            }
            view.background = InsetDrawable(drawable, 0, visualInset, 0, visualInset)
            view.setTextColor(
                ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(0x806E86A6.toInt(), accent)
                )
            )
            view.setCompoundDrawableTintList(ColorStateList.valueOf(accent))
        } else {
            view.background = InsetDrawable(shape(
                view.context,
                view.context.getColor(R.color.brand_tabs_surface)
            ), 0, visualInset, 0, visualInset)
            view.setTextColor(
                ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(0xAAFFFFFF.toInt(), 0xFFFFFFFF.toInt())
                )
            )
            view.setCompoundDrawableTintList(ColorStateList.valueOf(0xFFFFFFFF.toInt()))
        }
        val horizontal = (12 * scale + 0.5f).toInt()
        // Vertical padding is zero because the fixed height and centred gravity position the text.
        view.setPadding(horizontal, 0, horizontal, 0)
        // This runs only if the view already has layout params; the dialog buttons are styled
        // before being added, so their height comes from the params their row gives them.
        view.layoutParams?.let { layout ->
            layout.height = height
            view.layoutParams = layout
        }
    }

    /**
     * All four corners are rounded at 16 dp, with the 1 px-minimum border from shape.
     */
    fun dialogBackground(context: Context): Drawable {
        return shape(
            context,
            context.getColor(R.color.brand_surface),
            radius = 16,
            stroke = true
        )
    }
}
