/*
 * Rebuilds the sync tab at runtime. It detaches existing views found by id from their current
 * parents, clears the tab container, and places those same view objects inside new cards with
 * labels, icons and dividers. Only install is public; the private helpers convert dp to pixels,
 * make labels, icons and cards, scale compound drawables into fixed boxes, and restyle buttons
 * either as flat list rows or as call-to-action buttons with centred content. The reused views
 * keep their ids and objects, and the status text drives a coloured dot through a TextWatcher.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.min

object SyncScreenChrome {
    /**
     * Must run after the activity's content view contains every id looked up below, because
     * findViewById results are used without null checks.
     */
    fun install(activity: Activity) {
        val page = activity.findViewById<LinearLayout>(R.id.syncTab)
        val title = activity.findViewById<TextView>(R.id.syncPageTitle)
        val overview = activity.findViewById<SyncOverviewView>(R.id.syncOverview)
        val status = activity.findViewById<TextView>(R.id.healthConnectAccess)
        val explanation = activity.findViewById<TextView>(R.id.setupHealthConnectLink)
        val permission = activity.findViewById<Button>(R.id.permissionsButton)
        val year = activity.findViewById<Button>(R.id.yearButton)
        val scan = activity.findViewById<Button>(R.id.scanButton)
        val importStrava = activity.findViewById<Button>(R.id.importStravaButton)
        val details = activity.findViewById<Button>(R.id.syncDetailsButton)
        val diagnostics = activity.findViewById<Button>(R.id.backendDiagnosticsButton)
        val removable = listOf(
            title,
            overview,
            status,
            explanation,
            permission,
            year,
            scan,
            importStrava,
            details,
            diagnostics,
        )
        // Each view is first pulled from its current parent, because ViewGroup.addView throws when
        // a child still has a parent, and page.removeAllViews would not free views nested deeper
        // than page's direct children.
        removable.forEach(::installTake)
        // Any other children of the tab that are not in the list are dropped here and not
        // re-added.
        page.removeAllViews()
        page.setPadding(installDp(activity, 6), 0, installDp(activity, 6), 0)
        AppTypography.applyTopLevelTitle(title)
        // The title sits flush at the top; every later installAdd call without top gets the
        // default 10dp gap.
        installAdd(page, activity, title, top = 0)
        installAdd(page, activity, overview)

        val accessCard = installCard(activity)
        val accessHeader = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        accessHeader.addView(installIcon(activity, R.drawable.sync_health_approved), LinearLayout.LayoutParams(installDp(activity, 38), installDp(activity, 32)).apply { marginEnd = installDp(activity, 10) })
        val accessText = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        accessText.addView(installLabel(activity, "Health Connect", 20f, 700).apply { setTextColor(activity.getColor(R.color.brand_ink)) })
        val stateRow = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val stateDot = View(activity)
        stateRow.addView(stateDot, LinearLayout.LayoutParams(installDp(activity, 7), installDp(activity, 7)).apply { marginEnd = installDp(activity, 5) })
        status.textSize = 14f
        status.includeFontPadding = false
        AppTypography.applyTypeface(status, 400)
        // Zero width with weight 1 lets the status text take the rest of the row after the 7dp dot
        // and its 5dp margin.
        stateRow.addView(status, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        accessText.addView(stateRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = installDp(activity, 3) })
        // Green dot when the status text reports granted access, grey otherwise.
        fun updateStatusDot() {
            // The text counts as granted if it equals any of three forms: the raw Russian string,
            // that string passed through UiLocalizer.text, or the HealthConnectStrings message for
            // the current language code. Any other text, including empty, gives the grey dot.
            val connected = status.text.toString() in setOf(
                "Доступ разрешён",
                installTr(activity, "Доступ разрешён"),
                HealthConnectStrings.message(AppLanguage.currentCode(activity), "access_granted"),
            )
            // A new oval drawable is built on each call, so the dot always shows the colour for
            // the latest text only.
            stateDot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (connected) Color.parseColor("#20C45B") else activity.getColor(R.color.brand_text_secondary))
            }
        }
        // Runs once before the watcher is attached, so text already present at install time
        // colours the dot too.
        updateStatusDot()
        status.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Every change to the status text, from any caller, recolours the dot; the other two
            // callbacks do nothing.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = updateStatusDot()
            override fun afterTextChanged(s: Editable?) = Unit
        })
        accessHeader.addView(accessText, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        accessCard.addView(accessHeader)
        accessCard.addView(
            installLabel(activity, UiLocalizer.ui("Шаги, сон, пульс и тренировки из Google «Здоровье и спорт»."), 15f),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = installDp(activity, 9)
                bottomMargin = installDp(activity, 10)
            },
        )
        val accessActions = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = StandardUi.shape(context, color = Color.WHITE, radius = 7, stroke = true)
        }
        // Permission and year become flat rows inside one outlined white group, separated by a 1dp
        // divider inset 10dp on each side and each fixed at 48dp high.
        installRow(activity, permission, "Разрешения", R.drawable.sync_shield_approved)
        accessActions.addView(permission, LinearLayout.LayoutParams(MATCH_PARENT, installDp(activity, 48)))
        accessActions.addView(View(activity).apply { setBackgroundColor(activity.getColor(R.color.brand_border)) }, LinearLayout.LayoutParams(MATCH_PARENT, installDp(activity, 1)).apply { marginStart = installDp(activity, 10); marginEnd = installDp(activity, 10) })
        installRow(activity, year, HealthConnectStrings.message(AppLanguage.currentCode(activity), "year"), R.drawable.sync_history_approved)
        accessActions.addView(year, LinearLayout.LayoutParams(MATCH_PARENT, installDp(activity, 48)))
        accessCard.addView(accessActions)
        accessCard.addView(explanation, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = installDp(activity, 6) })
        explanation.textSize = 15f
        AppTypography.applyTypeface(explanation, 600)
        scan.text = HealthConnectStrings.message(AppLanguage.currentCode(activity), "sync")
        StandardUi.button(scan)
        // Clearing the tint after StandardUi.button lets the sync icon draw in its own colours.
        scan.compoundDrawableTintList = null
        scan.setCompoundDrawables(installDrawable(activity, R.drawable.sync_action_approved, 24, 23), null, null, null)
        scan.compoundDrawablePadding = installDp(activity, 8)
        // Called after setCompoundDrawables because the layout listener reads the start drawable
        // and does nothing while it is null.
        installCenterCta(activity, scan)
        accessCard.addView(scan, LinearLayout.LayoutParams(MATCH_PARENT, installDp(activity, 61)).apply { topMargin = installDp(activity, 6) })
        accessCard.addView(installLabel(activity, HealthConnectStrings.message(AppLanguage.currentCode(activity), "history_note"), 12f).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = installDp(activity, 6) })
        installAdd(page, activity, accessCard)

        val stravaCard = installCard(activity)
        // Children of this frame stack in the order they are added: the picture at the bottom end,
        // the white fade over its left 190dp, then the text on top.
        val stravaArt = FrameLayout(activity).apply { minimumHeight = installDp(activity, 96) }
        stravaArt.addView(installIcon(activity, R.drawable.sync_zip_approved), FrameLayout.LayoutParams(installDp(activity, 145), installDp(activity, 88), Gravity.END or Gravity.BOTTOM))
        val whiteFade = View(activity).apply {
            background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.WHITE, 0xCFFFFFFF.toInt(), 0x00FFFFFF),
            )
        }
        stravaArt.addView(whiteFade, FrameLayout.LayoutParams(installDp(activity, 190), MATCH_PARENT))
        val stravaText = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val stravaHeader = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        stravaHeader.addView(installIcon(activity, R.drawable.sync_archive_approved), LinearLayout.LayoutParams(installDp(activity, 28), installDp(activity, 27)).apply { marginEnd = installDp(activity, 14) })
        stravaHeader.addView(installLabel(activity, UiLocalizer.ui("Архив Strava"), 20f, 700).apply { setTextColor(activity.getColor(R.color.brand_ink)) })
        stravaText.addView(stravaHeader, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        stravaText.addView(
            installLabel(activity, UiLocalizer.ui("Добавьте тренировки из экспортированного ZIP-архива."), 15f),
            LinearLayout.LayoutParams(installDp(activity, 170), WRAP_CONTENT).apply { topMargin = installDp(activity, 10) },
        )
        stravaArt.addView(stravaText, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        stravaCard.addView(stravaArt)
        StandardUi.outlinedButton(importStrava)
        importStrava.compoundDrawableTintList = null
        importStrava.setCompoundDrawables(installDrawable(activity, R.drawable.sync_upload_approved, 24, 24), null, null, null)
        importStrava.compoundDrawablePadding = installDp(activity, 8)
        installCenterCta(activity, importStrava)
        stravaCard.addView(importStrava, LinearLayout.LayoutParams(MATCH_PARENT, installDp(activity, 61)).apply { topMargin = installDp(activity, 8) })
        stravaCard.addView(
            installLabel(activity, UiLocalizer.ui("Откроется выбор файла на телефоне."), 12f).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = installDp(activity, 6) },
        )
        installAdd(page, activity, stravaCard)

        // detail = true gives weight 600 and a down-arrow end icon sized 12x9dp instead of the
        // 9x14dp chevron.
        installRow(activity, details, "Подробнее о синхронизации", R.drawable.sync_info_approved, detail = true)
        details.background = StandardUi.shape(activity, color = Color.WHITE, radius = 8, stroke = true)
        installAdd(page, activity, details)
        // Applied after installAdd, which assigns new WRAP_CONTENT params; mutating the height
        // field is picked up by the layout pass that the add has already requested.
        details.layoutParams.height = installDp(activity, 48)
        installAdd(
            page,
            activity,
            installLabel(activity, UiLocalizer.ui("Новые записи появятся после обновления данных в приложении-источнике."), 15f),
            top = 8,
        )
        StandardUi.button(diagnostics)
        installAdd(page, activity, diagnostics)
    }

    /**
     * Rounds half up, e.g. 6dp at density 2.75 gives 16.5 + 0.5 = 17px.
     */
    private fun installDp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    private fun installTr(activity: Activity, s: String): String = UiLocalizer.text(activity, s)

    /**
     * Views without a parent are left as they are.
     */
    private fun installTake(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    private fun installLabel(activity: Activity, text: String, size: Float, weight: Int = 400): TextView =
        TextView(activity).apply {
            this.text = installTr(activity, text)
            textSize = size
            includeFontPadding = false
            setTextColor(activity.getColor(R.color.brand_text_secondary))
            AppTypography.applyTypeface(this, weight)
        }

    private fun installIcon(activity: Activity, drawable: Int): ImageView =
        ImageView(activity).apply {
            setImageResource(drawable)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

    /**
     * Scales the drawable uniformly to fit inside the target box, keeping its aspect ratio.
     * Example at density 2 with a 48x48px image and a 24x23dp box: the target is 48x46px, scale =
     * min(1.0, 0.958) = 0.958, and the bounds become 46x46px. Bounds must be set because
     * setCompoundDrawables draws with the drawable's existing bounds, not its intrinsic size. A
     * null result from getDrawable throws.
     */
    private fun installDrawable(activity: Activity, resId: Int, widthDp: Int, heightDp: Int): Drawable {
        val drawable = activity.getDrawable(resId)!!
        val bitmapTargetWidth = installDp(activity, widthDp)
        val bitmapTargetHeight = installDp(activity, heightDp)
        val scale = min(
            bitmapTargetWidth.toFloat() / drawable.intrinsicWidth,
            bitmapTargetHeight.toFloat() / drawable.intrinsicHeight,
        )
        drawable.setBounds(0, 0, (drawable.intrinsicWidth * scale + 0.5f).toInt(), (drawable.intrinsicHeight * scale + 0.5f).toInt())
        return drawable
    }

    private fun installAdd(parent: LinearLayout, activity: Activity, view: View, top: Int = 10) {
        parent.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = installDp(activity, top) })
    }

    /**
     * Produces a vertical white outlined card with 10dp side padding, 12dp top padding and 10dp
     * bottom padding; callers add the content.
     */
    private fun installCard(activity: Activity): LinearLayout =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(installDp(activity, 10), installDp(activity, 12), installDp(activity, 10), installDp(activity, 10))
            background = StandardUi.shape(activity, color = Color.WHITE, radius = 8, stroke = true)
        }

    // Keeps the icon and the text centred together by adjusting horizontal padding on each layout pass.
    private fun installCenterCta(activity: Activity, button: Button) {
        // Single-line text keeps measureText of the whole string equal to the drawn width used
        // below.
        button.isSingleLine = true
        button.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val drawable = button.compoundDrawables[0] ?: return@addOnLayoutChangeListener
            val contentWidth = drawable.bounds.width() +
                button.compoundDrawablePadding +
                button.paint.measureText(button.text.toString())
            // Splits the spare width evenly, less 2dp, with 12dp as the floor. Example at density
            // 2: width 300px and content 200px give (300 - 200) / 2 - 4 = 46px on each side. Text
            // wider than the button, or width 0 before the first layout, falls back to 24px.
            val horizontalPadding = maxOf(
                installDp(activity, 12),
                ((button.width - contentWidth) / 2f).toInt() - installDp(activity, 2),
            )
            // setPadding is skipped when nothing changed, so a layout pass that yields the same
            // padding does not request another one.
            if (button.paddingLeft != horizontalPadding || button.paddingRight != horizontalPadding) {
                button.setPadding(
                    horizontalPadding,
                    button.paddingTop,
                    horizontalPadding,
                    button.paddingBottom,
                )
            }
        }
    }

    /**
     * Turns a button into a flat list row: background and tints removed, text aligned to the
     * start, a 22x24dp icon at the start and a chevron or down arrow at the end.
     */
    private fun installRow(activity: Activity, button: Button, text: String, drawable: Int, detail: Boolean = false) {
        button.text = installTr(activity, text)
        button.textSize = 15f
        button.includeFontPadding = false
        button.isAllCaps = false
        AppTypography.applyTypeface(button, if (detail) 600 else 400)
        button.setTextColor(activity.getColor(R.color.brand_ink))
        button.backgroundTintList = null
        button.compoundDrawableTintList = null
        button.background = null
        button.minimumHeight = installDp(activity, 48)
        // Both are set because TextView enforces its own minHeight separately from View's
        // minimumHeight.
        button.minHeight = installDp(activity, 48)
        button.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        button.setPadding(installDp(activity, 8), 0, installDp(activity, 8), 0)
        button.setCompoundDrawables(
            installDrawable(activity, drawable, 22, 24),
            null,
            installDrawable(
                activity,
                if (detail) R.drawable.sync_down_approved else R.drawable.sync_chevron_approved,
                if (detail) 12 else 9,
                if (detail) 9 else 14,
            ),
            null,
        )
        button.compoundDrawablePadding = installDp(activity, 10)
        button.setTag(R.id.standard_button_style, true)
    }
}
