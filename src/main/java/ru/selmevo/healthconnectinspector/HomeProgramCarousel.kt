/*
 * Builds the home-screen "choose a program" block: a header, a horizontally scrolling row of
 * program cards, and page dots below it. Loading starts from `init`. A coroutine either uses the
 * preview list or fetches the catalog, then adds one card per program plus a trailing constructor
 * card. Scroll and layout listeners attached after loading keep the dots and card widths in step
 * with the strip. If loading fails, the loading label becomes a tap-to-retry control that rebuilds
 * everything from scratch.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.StrengthProgram
import ru.selmevo.healthconnectinspector.sync.StrengthProgramApiClient

/**
 * `previewPrograms`, when not null, replaces the network catalog and switches card taps to the
 * local detail page; `assigned` is passed on to every program flow that can assign a program.
 */
class HomeProgramCarousel(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val previewPrograms: List<StrengthProgram>? = null,
    private val assigned: () -> Unit,
) : LinearLayout(activity) {

    init {
        orientation = VERTICAL
        load()
    }

    /**
     * Truncates toward zero, so at density 2.75 a value of 5 gives 13 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * `program` selects the banner text view variant used on cards; `bold` maps to weight 600,
     * otherwise 400.
     */
    private fun text(value: String, size: Float = 15f, bold: Boolean = false, program: Boolean = false) =
        (if (program) BannerTextView.program(activity) else TextView(activity)).apply {
            text = value
            textSize = size
            includeFontPadding = false
            setTextColor(activity.getColor(R.color.brand_ink))
            AppTypography.applyTypeface(this, if (bold) 600 else 400)
        }

    private fun load() {
        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                text(UiLocalizer.ui("Выберите программу"), size = 20f, bold = true, program = false),
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(
                text(UiLocalizer.ui("Листайте"), size = 12f).apply { setTextColor(activity.getColor(R.color.brand_text_secondary)) },
            )
        }
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
            bottomMargin = dp(8)
        })
        val loading = text(UiLocalizer.ui("Загружаем программы…"))
        addView(loading)
        scope.launch {
            try {
                // The loading label stays attached until the list is in hand, so a failure here
                // leaves it available for the retry text.
                val items = previewPrograms ?: StrengthProgramApiClient().catalog()
                removeView(loading)
                val row = LinearLayout(activity).apply { orientation = HORIZONTAL }
                val strip = HorizontalScrollView(activity).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(row)
                }
                items.forEach { program ->
                    row.appendCard(
                        card(program.title, program.bannerUrl) {
                            // Preview mode opens the detail page from the in-memory program;
                            // otherwise only the id is handed to the library flow.
                            if (previewPrograms != null) showPreviewDetail(program)
                            else ProgramLibraryFlow.describe(activity, scope, program.id, assigned)
                        },
                    )
                }
                row.appendCard(
                    card("Конструктор тренировки", "/program-banners/constructor.webp") {
                        ProgramLibraryFlow.constructor(activity, scope, assigned)
                    },
                )
                addView(strip, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                // Two cards per page, counting the constructor card
                val carouselPages = (items.size + 2) / 2
                // One dot per page: 3 programs give 4 cards and (3 + 2) / 2 = 2 dots, while 4
                // programs give 5 cards and 3 dots.
                val dots = LinearLayout(activity).apply {
                    gravity = Gravity.CENTER
                    repeat(carouselPages) {
                        addView(View(activity), LayoutParams(dp(5), dp(5)).apply {
                            leftMargin = dp(3); rightMargin = dp(3)
                        })
                    }
                }
                addView(dots, LayoutParams(LayoutParams.MATCH_PARENT, dp(24)))
                fun selectPage() {
                    // One card step is the first card's width plus its 8dp end margin; before
                    // layout that width is 0, so the step is just 8dp, and with no child it falls
                    // back to 1 to avoid dividing by zero.
                    val spread = row.getChildAt(0)?.let { it.width + dp(8) } ?: 1
                    // The scroll offset is divided by two card steps and rounded to the nearest
                    // page. For example, with 182dp steps and scrollX 200dp, 200 / 364 + 0.5
                    // truncates to 1, and the result is clamped to the valid dot range.
                    val selected = (strip.scrollX.toFloat() / (spread * 2) + 0.5f).toInt()
                        .coerceIn(0, carouselPages - 1)
                    for (index in 0 until carouselPages) {
                        dots.getChildAt(index).background = StandardUi.shape(
                            activity,
                            activity.getColor(if (index == selected) R.color.brand_tabs_surface else R.color.brand_border),
                            50,
                        )
                    }
                }
                // Paints the dots once right away, so the first dot is marked before any scroll
                // event arrives.
                selectPage()
                strip.setOnScrollChangeListener { _, _, _, _, _ -> selectPage() }
                // On the strip's first layout its old width is 0, so this always runs once, then
                // again on each resize such as rotation.
                strip.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
                    val viewportWidth = right - left
                    if (viewportWidth != oldRight - oldLeft) {
                        // Two cards fit in the viewport, minus one 8dp gap: a 360dp strip gives
                        // 176dp cards, and narrow strips keep a 150dp minimum and scroll instead.
                        val cardWidth = ((viewportWidth - dp(8)) / 2).coerceAtLeast(dp(150))
                        for (index in 0 until row.childCount) {
                            row.getChildAt(index).updateLayoutParams<LayoutParams> {
                                width = cardWidth
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                // Only failures from this coroutine reach this point; the label is reused as the
                // retry target.
                loading.text = UiLocalizer.ui("Не удалось загрузить программы · повторить")
                loading.setOnClickListener {
                    // `load` adds the header again, so every view is cleared first to avoid a
                    // duplicate header.
                    removeAllViews()
                    load()
                }
                // Gives the retry label a 48dp tap height.
                loading.minHeight = dp(48)
            }
        }
    }

    private fun LinearLayout.appendCard(card: View) {
        // 174dp is only a starting width; the strip's layout listener replaces it with the
        // computed card width.
        addView(card, LayoutParams(dp(174), dp(150)).apply { marginEnd = dp(8) })
    }

    /**
     * Layers the banner image, a text scrim and the text column in a rounded frame; the whole
     * frame is the tap target and carries the title as its accessibility label.
     */
    private fun card(
        title: String,
        banner: String?,
        open: () -> Unit,
    ) = FrameLayout(activity).apply {
        clipChildren = false
        clipToPadding = false
        background = StandardUi.shape(activity, activity.getColor(R.color.brand_surface), 10, true)
        // With the rounded background's outline, this clips the banner image to the rounded
        // corners.
        clipToOutline = true
        isClickable = true
        isFocusable = true
        contentDescription = title
        // A transparent rounded foreground gives the card a foreground layer without changing how
        // it looks.
        foreground = StandardUi.shape(activity, Color.TRANSPARENT, 10, true)
        val image = ProgramBannerView(activity, scope).apply { load(banner) }
        addView(image, FrameLayout.LayoutParams(-1, -1))
        val scrim = android.view.View(activity).apply { background = ProgramBannerView.homeTextScrim(activity) }
        addView(scrim, FrameLayout.LayoutParams(-1, -1))
        val content = LinearLayout(activity).apply {
            clipChildren = false
            clipToPadding = false
            orientation = VERTICAL
            setPadding(dp(10), dp(10), dp(8), dp(8))
            // Zero height with weight 1 lets the title take all space above the "about" row, cut
            // off at four lines.
            addView(
                text(title, size = 16f, bold = true, program = true).apply { maxLines = 4 },
                LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f),
            )
            addView(LinearLayout(activity).apply {
                clipChildren = false
                clipToPadding = false
                gravity = Gravity.CENTER_VERTICAL
                addView(text(UiLocalizer.ui("О программе"), size = 12f, bold = false, program = true).apply {
                    setTextColor(activity.getColor(R.color.brand_blue))
                })
                addView(ImageView(activity).apply {
                    setImageBitmap(ProgramScheduleReferenceArt.transparentChevron(activity))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }, LayoutParams(dp(12), dp(16)).apply { leftMargin = dp(5) })
            })
        }
        addView(content, FrameLayout.LayoutParams(-1, -1))
        setOnClickListener { open() }
    }

    /**
     * The detail page's callback hands the same program to the library's choose flow, which
     * receives `assigned`.
     */
    fun showPreviewDetail(program: StrengthProgram) {
        ProgramDetailPage.open(activity, program) { ProgramLibraryFlow.choose(activity, scope, program, assigned) }
    }

    /**
     * Opens the program's schedule page directly, passing the same scope and `assigned` callback.
     */
    fun showPreviewSchedule(program: StrengthProgram) {
        ProgramSchedulePage.open(activity, scope, program, assigned)
    }
}
