/*
 * Builds the icon buttons used in a workout header. The drawable id picks the button's Kind, with
 * any unrecognised icon treated as RATING. Each button gets a localized description, a
 * brand-coloured tint, padding and the theme's borderless ripple background.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.widget.ImageButton
import android.widget.ImageView

object WorkoutHeaderAction {
    class ActionButton(
        context: Context,
        val kind: Kind
    ) : ImageButton(context)

    enum class Kind { RENAME, RATING, COMMENT, DELETE }

    fun create(context: Context, icon: Int, description: String): ActionButton = ActionButton(context,
        when (icon) { R.drawable.ic_edit_workout -> Kind.RENAME; R.drawable.ic_workout_comment -> Kind.COMMENT; R.drawable.ic_action_close -> Kind.DELETE; else -> Kind.RATING }).apply {
        setImageResource(icon); contentDescription = UiLocalizer.text(context, description); scaleType = ImageView.ScaleType.CENTER_INSIDE
        imageTintList = ColorStateList.valueOf(context.getColor(R.color.brand_tabs_surface))
        // The padding is 12dp converted to pixels, so a density of 2.0 gives 24 px on every side.
        val pad = (12 * resources.displayMetrics.density).toInt(); setPadding(pad, pad, pad, pad)
        val value = TypedValue(); context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)
        setBackgroundResource(value.resourceId)
    }
}
