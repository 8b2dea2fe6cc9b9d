/*
 * Builds a full-screen dialog that describes one strength program. It shows a header, then a
 * scrolling body with a hero, summary cards, chips, description paragraphs, one collapsible card
 * per programme day, a how-to note and a start button. `open` is the only entry point; every other
 * method returns a detached view that `open` places into the body in a fixed top-to-bottom order.
 * When the slug is "steel-abs-30-days" and the app language is "ru", the hero card is replaced by
 * a full-width artwork with its own back area, and several texts are fixed strings rather than
 * program fields.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import org.json.JSONArray
import ru.selmevo.healthconnectinspector.sync.StrengthProgram
import java.util.Locale

object ProgramDetailPage {
    /**
     * Converts a dp amount to whole pixels by multiplying by the screen density and truncating, so
     * 18 dp at density 2.75 gives 49.5 and then 49 px.
     */
    private fun dp(view: View, n: Int) = (n * view.resources.displayMetrics.density).toInt()
    /**
     * Same conversion as the View overload, read through the activity's resources, for places
     * where no view is yet in scope.
     */
    private fun dp(activity: Activity, n: Int) = (n * activity.resources.displayMetrics.density).toInt()

    /**
     * Creates, shows and returns the dialog. Both the header's back action and the start button
     * dismiss it first; the button then calls `onSchedule`, so the caller's follow-up runs with
     * the dialog already closed.
     */
    fun open(activity: Activity, program: StrengthProgram, onSchedule: () -> Unit): Dialog {
        val context = activity as Context
        val dialog = Dialog(context, R.style.Theme_HealthConnectInspector)
        // The Russian steel-abs page shows the reference hero artwork above the body instead of the regular hero card.
        val approvedSteel = program.slug == "steel-abs-30-days" && AppLanguage.currentCode(context) == "ru"
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(activity.getColor(R.color.brand_header_surface))
        }
        // The header's second callback closes this dialog and then opens the profile page, but
        // only when the host is a MainActivity; any other host gets just the dismissal.
        content.addView(
            ApprovedPageHeader(context, "О программе", { dialog.dismiss() }, {
                dialog.dismiss()
                (activity as? MainActivity)?.openProfilePage()
            }).apply {
                // On the approved steel page the header's third child is hidden; `getChildAt(2)`
                // relies on the header keeping that child order.
                if (approvedSteel) getChildAt(2).visibility = View.GONE
            },
            LinearLayout.LayoutParams(-1, -2)
        )
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(this, 18), 0, dp(this, 18), dp(this, 20))
        }
        // The regular hero card is only built when the approved artwork is not used, so the page
        // never shows both.
        if (!approvedSteel) {
            body.addView(hero(activity, program), LinearLayout.LayoutParams(-1, dp(body, 230)))
        }
        body.addView(
            characteristics(activity, program),
            LinearLayout.LayoutParams(-1, dp(body, 52)).apply { topMargin = if (approvedSteel) 0 else dp(body, 10) })
        body.addView(
            chips(activity, program),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(body, 8) })
        body.addView(
            label(activity, "О программе", 20f, bold = true),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(body, 14) })
        // Each description sentence becomes its own secondary-colour paragraph, spaced 1 dp apart.
        approvedDescription(activity, program).forEach {
            body.addView(label(activity, it, 15f).apply { setTextColor(activity.getColor(R.color.brand_text_secondary)); setLineSpacing(0f, 1.1f) },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(body, 1) })
        }
        body.addView(
            label(activity, "Занятия программы", 20f, bold = true),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(body, 13) })
        // Day cards are appended straight into `body` at this point, so they sit between the
        // "Занятия программы" heading and the how-to note.
        addProgrammeDays(activity, body, program.days)
        body.addView(
            howTo(activity),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(body, 10) })
        body.addView(
            primaryAction(activity, "Приступить к тренировке") { dialog.dismiss(); onSchedule() },
            LinearLayout.LayoutParams(-1, dp(body, 61)).apply { topMargin = dp(body, 12) })
        body.addView(
            label(activity, "С расписанием в календаре или без расписания.", 12f)
                .apply { gravity = Gravity.CENTER; setTextColor(activity.getColor(R.color.brand_text_secondary)) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(body, 8) })
        // The approved hero goes above the padded body, so it spans the full width, outside the
        // body's 18 dp side padding.
        val contentBody = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            if (approvedSteel) addView(approvedHero(activity) { dialog.dismiss() }, LinearLayout.LayoutParams(-1, -2))
            addView(body, LinearLayout.LayoutParams(-1, -2))
        }
        val scroll = ScrollView(context).apply {
            // `isFillViewport` stretches a short page to the scroll view's height, so the surface
            // colour fills the rest of the screen.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            setBackgroundColor(activity.getColor(R.color.brand_surface))
            addView(contentBody)
        }
        // Height 0 with weight 1 lets the scroll view take all the height left under the header;
        // the header itself never scrolls.
        content.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        dialog.setContentView(content)
        // Window layout and insets are applied in the show listener, which fires once the dialog
        // window exists and is being shown.
        dialog.setOnShowListener {
            dialog.window?.setLayout(-1, -1)
            dialog.window?.let { window ->
                WindowCompat.setDecorFitsSystemWindows(window, false)
                AppAppearance.install(window); ViewCompat.setOnApplyWindowInsetsListener(content) { v, i ->
                    val n = i.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()); v.setPadding(n.left, n.top, n.right, n.bottom); i
                }; ViewCompat.requestApplyInsets(content)
            }
        }
        dialog.show()
        return dialog
    }

    /**
     * Builds every text view on the page. The value is passed through UiLocalizer first and used
     * unchanged when no translation comes back. The regular 400 typeface is set first and replaced
     * with 700 when `bold` is set. `banner` switches to BannerTextView, which the hero texts use.
     */
    private fun label(activity: Activity, value: String, size: Float, bold: Boolean = false, banner: Boolean = false): TextView =
        (if (banner) BannerTextView.program(activity) else TextView(activity)).apply {
            text = UiLocalizer.uiText(activity, value) ?: value; textSize = size; includeFontPadding = false
            setTextColor(activity.getColor(R.color.brand_ink)); typeface = AppTypography.typeface(activity, 400)
            if (bold) AppTypography.applyTypeface(this, 700)
        }

    /**
     * Full-width reference artwork stretched with FIT_XY, plus an invisible 64×58 dp tappable view
     * pinned to its top-start corner. That view acts as the back control and carries the spoken
     * "Назад" label, because the artwork itself is hidden from accessibility.
     */
    private fun approvedHero(activity: Activity, onBack: () -> Unit): FrameLayout = object : FrameLayout(activity) {}.apply {
        addView(ImageView(activity).apply {
            setImageBitmap(ProgramDetailReferenceArt.bitmap(activity, ProgramDetailReferenceArt.Part.HERO))
            scaleType = ImageView.ScaleType.FIT_XY
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, FrameLayout.LayoutParams(-1, -1))
        addView(View(activity).apply {
            isClickable = true
            isFocusable = true
            contentDescription = UiLocalizer.text(activity, "Назад")
            setOnClickListener { onBack() }
        }, FrameLayout.LayoutParams(dp(activity, 64), dp(activity, 58), Gravity.START or Gravity.TOP))
    }

    /**
     * The hero card stacks up to three layers in a FrameLayout. First comes a bundled illustration
     * chosen by slug, then a network banner when one exists, then the title and description column
     * on top. Later children draw over earlier ones, so a loaded banner covers the illustration.
     */
    private fun hero(activity: Activity, p: StrengthProgram): FrameLayout =
        FrameLayout(activity).apply {
            clipChildren = false
            clipToPadding = false
            // `clipToOutline` trims the images to the background shape's outline.
            clipToOutline = true
            background = StandardUi.shape(activity, 0xFFF4FAFF.toInt(), 0, false)
            val illustration = when (p.slug) {
                "steel-abs-30-days" -> R.drawable.program_steel_abs
                "fat-burning-circuit" -> R.drawable.program_fat_burning
                else -> null
            }
            illustration?.let {
                addView(ImageView(activity).apply {
                    setImageResource(it)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, FrameLayout.LayoutParams(-1, -1))
            }
            (activity as? ComponentActivity)?.let { owner ->
                p.bannerUrl?.let { banner ->
                    addView(ProgramBannerView(activity, owner.lifecycleScope, 1200).apply {
                        load(banner)
                    }, FrameLayout.LayoutParams(-1, -1))
                }
            }
            // The title splits at the first " за " into at most two parts. "A за B" gives ["A",
            // "B"], and B is shown on a second line with "за " put back, in brand blue. A title
            // without " за " gives a single part and no second line.
            val parts = p.title.split(" за ", limit = 2)
            val textColumn = LinearLayout(activity).apply {
                clipChildren = false
                clipToPadding = false
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(this, 2), dp(this, 10), dp(this, 4), dp(this, 9))
                addView(label(activity, parts.first(), 21f, true, true).apply {
                    maxLines = 4
                    setLineSpacing(0f, 0.95f)
                }, LinearLayout.LayoutParams(dp(this, 235), -2))
                parts.getOrNull(1)?.let {
                    addView(label(activity, "за $it", 21f, true, true).apply { setTextColor(activity.getColor(R.color.brand_blue)) })
                }
            }
            // The steel program always shows a fixed three-line tagline. Other programs use the
            // subtitle, and a null or blank subtitle adds no description label.
            val descriptionValue = if (p.slug == "steel-abs-30-days")
                "Сильный корпус —\nбольше возможностей\nв каждый день."
            else p.subtitle.orEmpty()
            if (descriptionValue.isNotBlank()) textColumn.addView(
                label(activity, descriptionValue, 15f, banner = true).apply {
                    setTextColor(Color.WHITE)
                    setLineSpacing(0f, 1.05f)
                },
                LinearLayout.LayoutParams(dp(textColumn, 205), -2).apply { topMargin = dp(activity, 8) }
            )
            addView(textColumn, FrameLayout.LayoutParams(-1, -1))
        }

    /**
     * Three equal-width info cards for duration, session length and sessions per week, each given
     * weight 1 with a 6 dp gap before every card after the first.
     */
    private fun characteristics(activity: Activity, p: StrengthProgram): LinearLayout =
        LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // Days are preferred over weeks: durationDays 30 gives "30 дней". Null days with 4
            // weeks gives "4 нед.", and when both are null the card text is empty.
            val durationText = p.durationDays?.let { "$it дней" } ?: p.durationWeeks?.let { "$it нед." }.orEmpty()
            // The steel program shows a fixed session range. Others show sessionMinutes, or an
            // empty text when it is null.
            val sessionText = if (p.slug == "steel-abs-30-days") "15–20 мин" else p.sessionMinutes?.let { "$it мин" }.orEmpty()
            listOf(
                Triple(ProgramDetailReferenceArt.Part.CALENDAR, durationText, 0),
                Triple(ProgramDetailReferenceArt.Part.CLOCK, sessionText, 0),
                Triple(ProgramDetailReferenceArt.Part.CALENDAR, "${p.daysPerWeek} раза\nв неделю", 0)
            ).forEachIndexed { index, (icon, title) ->
                addView(infoCard(activity, icon, title), LinearLayout.LayoutParams(0, -1, 1f).apply {
                    if (index > 0) leftMargin = dp(activity, 6)
                })
            }
        }

    /**
     * One info card: a 28×32 dp icon and a bold value limited to two lines, which lets "раза\nв
     * неделю" fill both.
     */
    private fun infoCard(activity: Activity, icon: ProgramDetailReferenceArt.Part, value: String): LinearLayout =
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = StandardUi.shape(activity, Color.WHITE, 12, true)
            setPadding(dp(this, 5), dp(this, 6), dp(this, 5), dp(this, 6))
            addView(ImageView(activity).apply {
                setImageBitmap(ProgramDetailReferenceArt.bitmap(activity, icon))
                scaleType = ImageView.ScaleType.CENTER_CROP
            }, LinearLayout.LayoutParams(dp(this, 28), dp(this, 32)))
            addView(label(activity, value, 14f, true).apply { gravity = Gravity.CENTER_VERTICAL; maxLines = 2 },
                LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(activity, 6) })
        }

    /**
     * Two equal chips, one for level and one for equipment, each with an icon and secondary-colour
     * text.
     */
    private fun chips(activity: Activity, p: StrengthProgram): LinearLayout =
        LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // The level string is compared after lower-casing with Locale.ROOT. An unrecognised
            // level falls back to difficultyLevel: 1 and 2 have their own labels, and any other
            // number, including 0, shows the advanced label.
            val level = when (p.level.lowercase(Locale.ROOT)) {
                "beginner" -> "Начальный уровень"
                "intermediate" -> "Средний уровень"
                "advanced" -> "Продвинутый уровень"
                else -> when (p.difficultyLevel) { 1 -> "Старт"; 2 -> "Развитие"; else -> "Продвинутый" }
            }
            // Equipment names are joined with ", ", and each item uses nameRu unless that is
            // blank, then nameEn. An empty item list joins to a blank string, which falls through
            // to the `equipment` field, where "bodyweight" or "none" in any case become "Без
            // инвентаря".
            val equipment = p.equipmentItems.joinToString(", ") {
                it.nameRu.ifBlank { it.nameEn }
            }.ifBlank {
                if (p.equipment.lowercase(Locale.ROOT) in setOf("bodyweight", "none")) "Без инвентаря"
                else p.equipment
            }
            listOf(ProgramDetailReferenceArt.Part.LEVEL to level, ProgramDetailReferenceArt.Part.EQUIPMENT to equipment)
                .forEachIndexed { index, (icon, text) ->
                    addView(LinearLayout(activity).apply {
                        gravity = Gravity.CENTER
                        background = StandardUi.shape(activity, 0xFFF4FAFF.toInt(), 22, true)
                        minimumHeight = dp(this, 30)
                        setPadding(dp(this, 6), dp(this, 6), dp(this, 6), dp(this, 6))
                        addView(ImageView(activity).apply {
                            setImageBitmap(ProgramDetailReferenceArt.bitmap(activity, icon))
                            scaleType = ImageView.ScaleType.CENTER_CROP
                        }, LinearLayout.LayoutParams(dp(this, 23), dp(this, 23)))
                        addView(label(activity, text, 12f).apply { setTextColor(activity.getColor(R.color.brand_text_secondary)) },
                            LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(activity, 7) })
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply {
                        if (index > 0) leftMargin = dp(activity, 8)
                    })
                }
        }

    /**
     * Returns the description as separate sentences. The steel program uses two fixed sentences,
     * and a null description gives an empty list, so no paragraphs are added.
     */
    private fun approvedDescription(activity: Activity, p: StrengthProgram): List<String> =
        if (p.slug == "steel-abs-30-days") listOf(
            "Укрепляем мышцы корпуса и учимся удерживать стабильное положение тела.",
            "Короткие занятия с собственным весом, без сложного инвентаря."
        ) else p.description?.let { description ->
            description.split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }.ifEmpty { listOf(description) }
        } ?: emptyList()

    /**
     * Appends one card per JSON day object straight into `body`. A null array adds nothing.
     */
    private fun addProgrammeDays(activity: Activity, body: LinearLayout, days: JSONArray?) {
        days ?: return
        for (dayIndex in 0 until days.length()) {
            // Entries that are not objects are skipped, but `dayIndex` still advances. If entry 1
            // is not an object, the card after "01" is numbered "03", matching its position in the
            // array.
            val day = days.optJSONObject(dayIndex) ?: continue
            val rows = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // Exercise rows start hidden and are shown or hidden by taps on the card header.
                visibility = View.GONE
                setPadding(dp(this, 54), 0, dp(this, 12), dp(this, 9))
            }
            val items = day.optJSONArray("items")
            // `optInt` returns 0 for missing keys, and `reps_max` defaults to `reps_min`. A
            // positive duration wins over repetitions. reps 8–12 gives "8–12 повторений", while
            // reps_min 10 with no reps_max gives "10 повторений". An item with neither duration
            // nor reps reads "0 повторений".
            if (items != null) for (itemIndex in 0 until items.length()) {
                val item = items.optJSONObject(itemIndex) ?: continue
                val duration = item.optInt("duration_seconds")
                val repetitions = item.optInt("reps_min")
                val maximumRepetitions = item.optInt("reps_max", repetitions)
                val workload = when {
                    duration > 0 -> "$duration сек"
                    repetitions == maximumRepetitions -> "$repetitions повторений"
                    else -> "$repetitions–$maximumRepetitions повторений"
                }
                // A per-side item gets one of two suffixes depending on whether it is timed or
                // counted.
                val side = if (item.optBoolean("per_side")) {
                    if (duration > 0) UiLocalizer.ui(" · обе стороны") else UiLocalizer.ui(" · на каждую сторону")
                } else ""
                val rest = item.optInt("rest_seconds")
                rows.addView(label(activity, item.optString("exercise_name"), 16f, true))
                // Builds "sets × workload", then the side suffix, then the rest time only when it
                // is above 0. Sets default to 1 when absent, so 3 sets of 30 seconds with 45 s
                // rest reads "3 × 30 сек · отдых 45 сек".
                rows.addView(label(activity, "${item.optInt("sets", 1)} × $workload$side" +
                        if (rest > 0) " · отдых $rest сек" else "", 15f)
                    .apply { setTextColor(activity.getColor(R.color.brand_text_secondary)) })
                item.optString("notes").takeIf { it.isNotBlank() }?.let {
                    rows.addView(label(activity, it, 15f).apply { setTextColor(activity.getColor(R.color.brand_text_secondary)) })
                }
            }
            val rawTitle = day.optString("title")
            val title = rawTitle
            // Three known day titles get fixed subtitles. Any other title shows its estimated
            // minutes when above 0, and otherwise no subtitle line.
            val subtitle = when (rawTitle) {
                "Стабильность корпуса" -> "Планка и контроль положения"
                "Контроль и выносливость" -> "Объединяем освоенные упражнения"
                "Боковые мышцы" -> "Устойчивость и баланс"
                else -> day.optInt("estimated_minutes").takeIf { it > 0 }?.let { "$it мин" }.orEmpty()
            }
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = StandardUi.shape(activity, Color.WHITE, 12, true)
                val header = LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(this, 10), dp(this, 6), dp(this, 8), dp(this, 6))
                    isClickable = true
                    isFocusable = true
                    addView(TextView(activity).apply {
                        // The day number is one-based and zero-padded to two digits, so index 0
                        // shows "01" and index 11 shows "12".
                        text = (dayIndex + 1).toString().padStart(2, '0')
                        textSize = 14f
                        gravity = Gravity.CENTER
                        AppTypography.applyTypeface(this, 700)
                        setTextColor(activity.getColor(R.color.brand_blue))
                        background = StandardUi.shape(activity, 0xFFEAF0FF.toInt(), 24)
                    }, LinearLayout.LayoutParams(dp(this, 28), dp(this, 28)))
                    addView(LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(label(activity, title, 16f, true))
                        if (subtitle.isNotBlank()) addView(label(activity, subtitle, 12f).apply { setTextColor(activity.getColor(R.color.brand_text_secondary)) })
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(activity, 10) })
                    addView(ImageView(activity).apply {
                        setImageBitmap(ProgramDetailReferenceArt.bitmap(activity, ProgramDetailReferenceArt.Part.CHEVRON))
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }, LinearLayout.LayoutParams(dp(this, 24), dp(this, 34)))
                    // Each tap flips only this card's own `rows` between VISIBLE and GONE, so any
                    // number of days can be open at once.
                    setOnClickListener { rows.visibility = if (rows.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
                    // The 48 dp minimum height keeps the header a comfortable tap target even when
                    // there is no subtitle.
                    minimumHeight = dp(this@apply, 48)
                }
                addView(header, LinearLayout.LayoutParams(-1, -2))
                addView(rows, LinearLayout.LayoutParams(-1, -2))
            }
            // The first card sits 4 dp under the heading, and each later card 5 dp under the one
            // before.
            body.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(body, if (dayIndex == 0) 4 else 5) })
        }
    }

    /**
     * Static guidance block: a calendar icon, a 1 dp vertical divider, and a weighted column
     * holding a heading and one instruction sentence.
     */
    private fun howTo(activity: Activity): LinearLayout =
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = StandardUi.shape(activity, 0xFFEAF2FF.toInt(), 12, true)
            setPadding(dp(this, 12), dp(this, 10), dp(this, 12), dp(this, 10))
            addView(ImageView(activity).apply {
                setImageBitmap(ProgramDetailReferenceArt.bitmap(activity, ProgramDetailReferenceArt.Part.INFO_CALENDAR))
                scaleType = ImageView.ScaleType.CENTER_CROP
            }, LinearLayout.LayoutParams(dp(this, 38), dp(this, 42)))
            addView(View(activity).apply {
                setBackgroundColor(activity.getColor(R.color.brand_border))
            }, LinearLayout.LayoutParams(dp(this, 1), dp(this, 46)).apply { leftMargin = dp(activity, 10); rightMargin = dp(activity, 12) })
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(activity, "Как заниматься", 16f, true))
                addView(
                    label(activity, "Чередуйте занятия по порядку. Между тренировками оставляйте день отдыха.", 15f)
                        .apply { setTextColor(activity.getColor(R.color.brand_text_secondary)) }
                )
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }

    /**
     * The whole row is one clickable, focusable button whose spoken label is the title. The icon
     * is hidden from accessibility, so the label is not read twice.
     */
    private fun primaryAction(activity: Activity, title: String, action: () -> Unit): LinearLayout =
        LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // This call passes no radius or flag, unlike the other `shape` calls, so it uses
            // whatever StandardUi defaults to.
            background = StandardUi.shape(activity, activity.getColor(R.color.brand_tabs_surface))
            isClickable = true
            isFocusable = true
            contentDescription = title
            setOnClickListener { action() }
            addView(ImageView(activity).apply {
                setImageBitmap(ProgramDetailReferenceArt.bitmap(activity, ProgramDetailReferenceArt.Part.CTA_CALENDAR))
                scaleType = ImageView.ScaleType.CENTER_CROP
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(this, 26), dp(this, 26)))
            addView(label(activity, title, 16.5f).apply {
                AppTypography.applyTypeface(this, 600)
                setTextColor(Color.WHITE)
            }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(activity, 10) })
        }
}
