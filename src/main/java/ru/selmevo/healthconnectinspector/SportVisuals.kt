/*
 * Maps a raw sport string to a catalog kind and tints the matching approved icon to suit the
 * current appearance.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable

object SportVisuals {
    fun kind(raw: String): SportTypeCatalog.Kind = SportTypeCatalog.kind(raw)

    fun drawable(context: Context, raw: String, color: Int? = null): Drawable =
        ApprovedSportIcons.drawable(context, kind(raw)).also { icon ->
            when {
                // An explicit color always wins. Without one, only dark appearance retints the
                // icon, and light mode keeps the drawable's own colours.
                color != null -> icon.setTint(color)
                AppAppearance.dark(context) -> icon.setTint(context.getColor(R.color.brand_blue))
            }
        }

    fun calendarDrawable(context: Context, raw: String, planned: Boolean): Drawable =
        ApprovedSportIcons.drawable(context, kind(raw), planned).also { icon ->
            if (AppAppearance.dark(context)) icon.setTint(Color.parseColor(if (planned) "#29D8C6" else "#83B9ED"))
        }
}
