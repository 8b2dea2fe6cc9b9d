/*
 * Presents a workout header and body full-screen inside a dialog by detaching both views from
 * their current parents, restyling the header, and putting everything back when the dialog is
 * dismissed. A weak map keyed by the body view holds the dialog showing that body. show checks it
 * to avoid opening the same body twice, dismissAll and dismissPlanned close an activity's dialogs
 * through it, and the dismiss listener clears the entry. show captures every header property it
 * changes into locals before changing it, and the dismiss listener restores each one. The order is
 * therefore fixed: capture, mutate, detach, build and then show.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import java.util.WeakHashMap

object WorkoutDetailsPage {
    /**
     * Body views are held as weak keys, so an entry can also vanish once its body view is garbage
     * collected. The dismiss listener in show removes entries explicitly.
     */
    private val open = WeakHashMap<View, Dialog>()

    /**
     * Values are copied to a list first because each dismiss runs the listener that removes from
     * open, which would otherwise change the map during iteration. Dialogs are matched to the
     * activity by identity, so dialogs owned by other activities stay open.
     */
    fun dismissAll(activity: Activity) {
        open.values
            .toList()
            .filter { it.ownerActivity === activity }
            .forEach { it.dismiss() }
    }

    /**
     * Returns true only if at least one showing dialog owned by this activity, whose body is
     * tagged planned-workout-details, was dismissed. filter and map build a new list, so the
     * dismiss calls that shrink open run after iteration ends.
     */
    fun dismissPlanned(activity: Activity): Boolean {
        val planned = open.entries
            .filter { it.key.tag == "planned-workout-details" && it.value.ownerActivity === activity && it.value.isShowing }
            .map { it.value }
        planned.forEach { it.dismiss() }
        return planned.isNotEmpty()
    }

    fun show(activity: Activity, title: String, header: View, body: View) {
        // Records where a view sat so the dismiss listener can reinsert it at the same index with
        // the same layout params.
        data class Position(
            val view: View,
            val parent: ViewGroup?,
            val index: Int,
            val params: ViewGroup.LayoutParams,
        )

        if (activity.isFinishing || activity.isDestroyed) return
        // Calling show again while this body's dialog is showing is ignored. A registered dialog
        // that is no longer showing is replaced.
        if (open[body]?.isShowing == true) return
        val density = activity.resources.displayMetrics.density
        // A view with no parent gets index 0 and a null parent, so it is never reattached on
        // dismiss.
        val positions = listOf(header, body).map { view ->
            val parent = view.parent as? ViewGroup
            Position(
                view = view,
                parent = parent,
                index = parent?.indexOfChild(view) ?: 0,
                params = view.layoutParams,
            )
        }
        // The body tag selects the mode throughout. Planned mode keeps metric rows and hides the
        // action row. The other mode hides metric rows, shows the action row, and adds a close
        // button and detail actions.
        val plannedWorkoutDetail = body.tag == "planned-workout-details"
        val compactHeader = header as? CompactWorkoutHeader
        val detailPrimaryAction = compactHeader?.primaryAction
        // Each previous value is null when its view is absent, and the dismiss listener skips
        // restoring null values.
        val previousActionVisibility = detailPrimaryAction?.visibility
        detailPrimaryAction?.visibility = View.GONE
        val actionRow = compactHeader?.actions
        val previousActionRowVisibility = actionRow?.visibility
        actionRow?.visibility = if (plannedWorkoutDetail) View.GONE else View.VISIBLE
        val headerBackgroundBeforeOverlay = header.background
        val headerDescendants = header.descendants()
        val metricRows = headerDescendants.filterIsInstance<WorkoutMetricRow>()
        val metricRowVisibility = metricRows.associateWith { it.visibility }
        if (!plannedWorkoutDetail) metricRows.forEach { it.visibility = View.GONE }
        // The hero is assumed to be the header's first child. If it is not a FrameLayout, every
        // hero adjustment below is skipped.
        val heroLayout = compactHeader?.getChildAt(0) as? FrameLayout
        val previousMinimumHeight = heroLayout?.minimumHeight
        val titleView = compactHeader?.title
        val previousTitleTextSize = titleView?.textSize
        val previousTitleMaxWidth = titleView?.maxWidth
        val previousTitleWidth = titleView?.layoutParams?.width
        if (plannedWorkoutDetail) {
            titleView?.layoutParams = titleView?.layoutParams?.also { it.width = ViewGroup.LayoutParams.WRAP_CONTENT }
        }
        // Caps the title at 59% of the hero width minus 18dp. For example, a 360px hero at density
        // 2 gives 212 - 36 = 176px.
        val plannedTitleLayoutListener = if (plannedWorkoutDetail) View.OnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val columnWidth = ((right - left) * 0.59f).toInt()
            titleView?.maxWidth = columnWidth - (18 * density).toInt()
        } else null
        if (plannedTitleLayoutListener != null) heroLayout?.addOnLayoutChangeListener(plannedTitleLayoutListener)
        // At density 2, 115dp becomes 230px and 96dp becomes 192px.
        heroLayout?.minimumHeight = when {
            plannedWorkoutDetail -> (115 * density).toInt()
            compactHeader?.usesApprovedCompletedStrengthHero == true -> (115 * density).toInt()
            else -> (96 * density).toInt()
        }
        // The title is set in sp here, but the saved size comes from getTextSize in px, which is
        // why the restore step uses COMPLEX_UNIT_PX.
        titleView?.textSize = 17f
        // Takes the first ImageButton in pre-order whose content description contains that
        // substring, ignoring case. If none matches, every hide-button change is skipped.
        val hideButton = heroLayout
            ?.descendants()
            ?.filterIsInstance<ImageButton>()
            ?.firstOrNull { it.contentDescription?.toString()?.contains("трениров", ignoreCase = true) == true }
        val previousHideButtonBackground = hideButton?.background
        val previousHideButtonWidth = hideButton?.layoutParams?.width
        val previousHideButtonHeight = hideButton?.layoutParams?.height
        val previousHideButtonElevation = hideButton?.elevation
        // The 6dp inset on a 40dp button leaves a visible circle of 28dp, with a 1dp border in the
        // brand border color.
        val modalButtonSurface = InsetDrawable(
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xFFFFFFFF.toInt())
                setStroke((1f * density).toInt(), activity.getColor(R.color.brand_border))
            },
            (6f * density).toInt(),
        )
        hideButton?.layoutParams = hideButton?.layoutParams?.also {
            it.width = (40f * density).toInt()
            it.height = (40f * density).toInt()
        }
        // Builds a new drawable from the shared constant state and mutates it, so this button and
        // the close button do not share drawable state.
        hideButton?.background = modalButtonSurface.constantState?.newDrawable()?.mutate()
        hideButton?.elevation = (2 * density).toInt().toFloat()
        // Created only in non-planned mode when a hero exists. The dismiss listener removes it
        // from the hero again.
        var closeButton: ImageButton? = null
        if (!plannedWorkoutDetail && heroLayout != null) {
            closeButton = ImageButton(activity).apply {
                setImageResource(R.drawable.ic_detail_collapse)
                imageTintList = ColorStateList.valueOf(activity.getColor(R.color.brand_ink))
                background = modalButtonSurface.constantState?.newDrawable()?.mutate()
                setPadding((10f * density).toInt(), (10f * density).toInt(), (10f * density).toInt(), (10f * density).toInt())
                elevation = (2 * density).toInt().toFloat()
                contentDescription = UiLocalizer.text(activity, "Свернуть тренировку")
                // Looks the dialog up in open, so after dismissal has removed the entry the click
                // does nothing.
                setOnClickListener { open[body]?.dismiss() }
            }
            heroLayout.addView(closeButton, FrameLayout.LayoutParams((40f * density).toInt(), (40f * density).toInt(), Gravity.TOP or Gravity.END).apply {
                topMargin = 0
                // The right margin is 32dp with the approved completed strength hero and 42dp
                // otherwise.
                rightMargin = (if (compactHeader?.usesApprovedCompletedStrengthHero == true) 32f else 42f).let { (it * density).toInt() }
            })
        }
        // Detaching must come after all captures and before the views are added below, because
        // addView throws if a child already has a parent.
        positions.forEach { position -> position.parent?.removeView(position.view) }

        // Declared outside the apply block so the insets listener and requestApplyInsets after
        // show can reach it.
        val page: LinearLayout
        val dialog = Dialog(activity, R.style.Theme_HealthConnectInspector).apply {
            ownerActivity = activity
            page = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(activity.getColor(R.color.brand_surface))
                addView(ApprovedPageHeader(activity, title, back = { dismiss() }), LinearLayout.LayoutParams(-1, -2))
                val scroll = ScrollView(activity).apply {
                    isVerticalScrollBarEnabled = false
                    addView(LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        // Horizontal padding is 17dp in planned mode and 16dp otherwise. Top
                        // padding is 0 in planned mode and 4dp otherwise, and bottom padding is
                        // always 20dp.
                        setPadding(((if (plannedWorkoutDetail) 17 else 16) * density).toInt(), if (plannedWorkoutDetail) 0 else (4 * density).toInt(), ((if (plannedWorkoutDetail) 17 else 16) * density).toInt(), (20 * density).toInt())
                        val carrier = LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            background = if (plannedWorkoutDetail) null else activity.getDrawable(R.drawable.bg_training_calendar)
                            val outerPadding = if (plannedWorkoutDetail) 0 else (2 * density).toInt()
                            setPadding(outerPadding, outerPadding, outerPadding, if (plannedWorkoutDetail) 0 else (4 * density).toInt())
                            // Planned details frame the header as a white bordered card.
                            if (plannedWorkoutDetail) {
                                header.background = GradientDrawable().apply {
                                    setColor(0xFFFFFFFF.toInt())
                                    // The stroke is at least 1px even at low density. For example,
                                    // density 0.75 gives 0, which is raised to 1.
                                    setStroke((1f * density).toInt().coerceAtLeast(1), 0xFF8FCBFF.toInt())
                                    cornerRadius = (7 * density).toInt().toFloat()
                                }
                            }
                            addView(header, LinearLayout.LayoutParams(-1, -2))
                            if (!plannedWorkoutDetail) compactHeader?.detailActions()?.let { addView(it, LinearLayout.LayoutParams(-1, -2)) }
                            // The dismiss listener sets the body back to GONE, so it is hidden
                            // again in its original place.
                            body.visibility = View.VISIBLE
                            addView(body, LinearLayout.LayoutParams(-1, -2))
                            // The collapse row is added only when the title contains a slash, and
                            // tapping it dismisses this dialog.
                            if ('/' in title) addView(LinearLayout(activity).apply {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.CENTER
                                minimumHeight = (44 * density).toInt()
                                isClickable = true
                                isFocusable = true
                                contentDescription = UiLocalizer.text(activity, "Свернуть тренировку")
                                setOnClickListener { dismiss() }
                                addView(ImageView(activity).apply {
                                    setImageResource(R.drawable.ic_detail_collapse)
                                    imageTintList = ColorStateList.valueOf(activity.getColor(R.color.brand_blue))
                                    // The icon is skipped by accessibility because the clickable
                                    // row already carries the description.
                                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                                }, LinearLayout.LayoutParams((18 * density).toInt(), (18 * density).toInt()).apply { marginEnd = (6 * density).toInt() })
                                addView(TextView(activity).apply {
                                    text = UiLocalizer.text(activity, "Свернуть тренировку")
                                    textSize = 12f
                                    includeFontPadding = false
                                    typeface = AppTypography.typeface(activity, 400)
                                    setTextColor(activity.getColor(R.color.brand_blue))
                                })
                            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = (4 * density).toInt() })
                        }
                        addView(carrier, LinearLayout.LayoutParams(-1, -2))
                    })
                }
                // Zero height with weight 1 lets the scroll area take all the space below the page
                // header.
                addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            }
            setContentView(page)
            // With decor fitting disabled, the dialog draws edge to edge and the insets listener
            // below provides the spacing.
            window?.let { window ->
                WindowCompat.setDecorFitsSystemWindows(window, false)
                AppAppearance.install(window)
            }
            // The sides and bottom, including the keyboard height, pad the page. The top inset
            // pads the page header, which replaces all of that header's existing padding.
            ViewCompat.setOnApplyWindowInsetsListener(page) { view, insets ->
                // Honor bars, display cutout and IME so the content stays above the soft keyboard.
                val b = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime()
                )
                view.setPadding(b.left, 0, b.right, b.bottom)
                page.getChildAt(0)?.setPadding(0, b.top, 0, 0)
                insets
            }
            // Removes the map entry first, then moves each view back. The stored index is clamped
            // to the parent's current child count, so index 3 in a parent now holding 2 children
            // becomes 2, an append.
            setOnDismissListener {
                open.remove(body)
                positions.forEach { position ->
                    (position.view.parent as? ViewGroup)?.removeView(position.view)
                    position.parent?.addView(position.view, position.index.coerceAtMost(position.parent.childCount), position.params)
                }
                body.visibility = View.GONE
                if (previousActionVisibility != null) detailPrimaryAction?.visibility = previousActionVisibility
                if (previousActionRowVisibility != null) actionRow?.visibility = previousActionRowVisibility
                // Restores metric-row visibility, removes the added close button and gives the
                // hide button back its own background.
                metricRowVisibility.forEach { (row, visibility) -> row.visibility = visibility }; closeButton?.let { (it.parent as? ViewGroup)?.removeView(it) }; hideButton?.background = previousHideButtonBackground
                header.background = headerBackgroundBeforeOverlay
                if (previousHideButtonWidth != null && previousHideButtonHeight != null) {
                    hideButton?.layoutParams = hideButton?.layoutParams?.also {
                        it.width = previousHideButtonWidth
                        it.height = previousHideButtonHeight
                    }
                }
                previousHideButtonElevation?.let { hideButton?.elevation = it }
                previousMinimumHeight?.let { heroLayout?.minimumHeight = it }
                plannedTitleLayoutListener?.let { heroLayout?.removeOnLayoutChangeListener(it) }
                previousTitleMaxWidth?.let { titleView?.maxWidth = it }
                previousTitleWidth?.let { width -> titleView?.layoutParams = titleView?.layoutParams?.also { it.width = width } }
                previousTitleTextSize?.let { titleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
            }
        }
        // Registered before show so the close button and dismissPlanned can find the dialog while
        // it is up.
        open[body] = dialog
        dialog.show()
        // Applied after show so the window exists. A transparent background, a MATCH_PARENT layout
        // and FILL gravity make the dialog cover the whole screen.
        dialog.window?.apply {
            statusBarColor = activity.getColor(R.color.brand_header_surface)
            WindowCompat.getInsetsController(this, decorView).isAppearanceLightStatusBars = false
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(-1, -1)
            setGravity(Gravity.FILL)
        }
        // Requests an insets pass so the listener pads the page for the current bars, cutout and
        // keyboard.
        ViewCompat.requestApplyInsets(page)
    }

    /**
     * Returns the view and all its descendants in depth-first pre-order, recursing once per nested
     * group.
     */
    private fun View.descendants(): List<View> {
        val result = mutableListOf<View>(this)
        if (this is ViewGroup) for (index in 0 until childCount) result += getChildAt(index).descendants()
        return result
    }

    /**
     * Posting defers the scroll until queued layout has run. At density 2, 720dp becomes 1440px.
     */
    private fun Dialog.scrollTo720(scroll: ScrollView, density: Float) = scroll.post {
        scroll.scrollTo(0, (720 * density).toInt())
    }

    private fun Dialog.scrollToBottom(scroll: ScrollView) = scroll.post {
        scroll.fullScroll(View.FOCUS_DOWN)
    }

    /**
     * Clicks the first descendant tagged workout-plan-link-card, if one exists, then scrolls to
     * 650dp after 150 ms whether or not a click happened.
     */
    private fun Dialog.clickPlanLinkThenScroll(root: View, scroll: ScrollView, density: Float) {
        root.descendants().firstOrNull { it.tag == "workout-plan-link-card" }?.performClick()
        scroll.postDelayed(
            { scroll.scrollTo(0, (650 * density).toInt()) },
            150,
        )
    }
}
