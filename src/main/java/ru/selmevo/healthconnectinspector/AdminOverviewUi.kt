/*
 * Rebuilds the admin statistics tab in code inside the activity's existing layout. install takes
 * the XML title, refresh button, summary and table out of their parents and clears the admin tab.
 * It then re-adds them under a badge and a header row with a back button. render clears and
 * refills only the table container from an AdminStatisticsReport, so it can run again on each
 * refresh without stacking cards. Small Activity extensions and LinearLayout.add share sizing and
 * styling, and callers supply callbacks for going back, opening the full AI request log and
 * opening one user's requests.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import ru.selmevo.healthconnectinspector.sync.AdminStatisticsReport

object AdminOverviewUi {

  /**
   * Converts dp to pixels by multiplying by the screen density and adding 0.5 before truncating,
   * which rounds positive values to the nearest pixel; for example, 10 dp at density 2.75 gives
   * 27.5 + 0.5 = 28.0, so 28 px.
   */
  private fun Activity.dp(value: Int): Int =
    (value * resources.displayMetrics.density + 0.5f).toInt()

  /**
   * Unless opaque is set, the value goes through UiLocalizer.uiText and falls back to the raw
   * string when that returns null. Opaque values such as names and emails are shown as given and
   * marked with UiLocalizer.preserveText. The colour is picked by an exact float compare: only
   * size 12f gets the secondary text colour, and every other size gets the ink colour.
   */
  private fun Activity.text(
    value: String,
    size: Float = 15f,
    weight: Int = 400,
    opaque: Boolean = false,
  ): TextView = TextView(this).apply {
    text = if (opaque) value else UiLocalizer.uiText(this@text, value) ?: value
    textSize = size
    includeFontPadding = false
    if (opaque) UiLocalizer.preserveText(this)
    setTextColor(
      getColor(
        if (size == 12f) R.color.brand_text_secondary else R.color.brand_ink,
      ),
    )
    AppTypography.applyTypeface(this, weight)
  }

  /**
   * The icon carries its own square LinearLayout params, so a plain addView(icon) with no params
   * keeps the requested dp size.
   */
  private fun Activity.icon(asset: Int, size: Int): ImageView = ImageView(this).apply {
    setImageResource(asset)
    scaleType = ImageView.ScaleType.FIT_CENTER
    layoutParams = LinearLayout.LayoutParams(
      dp(size),
      dp(size),
    )
  }

  private fun Activity.column(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
  }

  /**
   * LinearLayout is horizontal by default, so a row only needs vertical centering.
   */
  private fun Activity.row(): LinearLayout = LinearLayout(this).apply {
    gravity = Gravity.CENTER_VERTICAL
  }

  /**
   * Builds a padded vertical column whose background comes from StandardUi.shape; blue switches
   * the fill from white to light blue.
   */
  private fun Activity.card(blue: Boolean = false): LinearLayout =
    column().apply {
      setPadding(dp(10), dp(10), dp(10), dp(10))
      background = StandardUi.shape(
        this@card,
        if (blue) 0xFFE7F4FF.toInt() else 0xFFFFFFFF.toInt(),
        8,
        true,
      )
    }

  /**
   * Appends a view at full width and content height, with a top margin of gap dp. The default of 8
   * spaces stacked cards apart, and callers pass 0 where an element should sit flush.
   */
  private fun LinearLayout.add(
    activity: Activity,
    view: View,
    gap: Int = 8,
  ) {
    addView(
      view,
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = activity.dp(gap) },
    )
  }

  /**
   * Call this before render on the same activity: render looks its containers up by id and fills
   * the table that this method places in the rebuilt tab.
   */
  fun install(activity: Activity, back: () -> Unit) {
    val root = activity.findViewById<LinearLayout>(R.id.adminTab)
    val title = activity.findViewById<TextView>(R.id.adminPageTitle)
    val refresh = activity.findViewById<Button>(R.id.adminStatisticsRefreshButton)
    val summary = activity.findViewById<TextView>(R.id.adminStatisticsSummary)
    val table = activity.findViewById<LinearLayout>(R.id.adminStatisticsTable)

    (listOf(title, refresh, summary, table))
      .forEach { (it.parent as? ViewGroup)?.removeView(it) }
    // The four reused views were just detached from whatever parent held them, because addView
    // throws IllegalStateException for a view that still has a parent. Clearing root then drops
    // the rest of the XML content.
    root.removeAllViews()
    root.setPadding(
      activity.dp(3),
      0,
      activity.dp(3),
      activity.dp(12),
    )

    // The badge is wrap-content and gets Gravity.END in its own params below, so it sits at the
    // right edge above the header instead of stretching across.
    val badge = activity.row().apply {
      gravity = Gravity.CENTER_VERTICAL
      background = StandardUi.shape(
        activity,
        0xFFF1F8FF.toInt(),
        8,
        true,
      )
      setPadding(
        activity.dp(8),
        activity.dp(4),
        activity.dp(8),
        activity.dp(4),
      )
      addView(activity.icon(R.drawable.admin_badge_approved, 18))
      addView(
        activity.text("Администратор", size = 12f).apply {
          setPadding(activity.dp(5), 0, 0, 0)
        },
      )
    }
    root.addView(
      badge,
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { gravity = Gravity.END },
    )

    // Header: a 48 dp back button, the title with zero width and weight 1 so it takes all
    // remaining space, and a 48 dp refresh button at the end.
    val title_row = activity.row().apply {
      val backButton = ImageButton(activity).apply {
        setImageResource(R.drawable.admin_back_approved)
        background = null
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(
          activity.dp(12),
          activity.dp(12),
          activity.dp(12),
          activity.dp(12),
        )
        // The icon-only button needs a content description for accessibility, and it is passed
        // through the localizer like other UI text.
        contentDescription = UiLocalizer.ui("Назад")
        setOnClickListener { back() }
      }
      addView(
        backButton,
        LinearLayout.LayoutParams(
          activity.dp(48),
          activity.dp(48),
        ),
      )
      title.textSize = 19f
      AppTypography.applyTypeface(title, 700)
      addView(
        title,
        LinearLayout.LayoutParams(
          0,
          LinearLayout.LayoutParams.WRAP_CONTENT,
          1f,
        ),
      )
      // Clearing the text, background and tint turns the existing button into a bare icon. Its
      // click handling, set elsewhere, is kept because the same view object is reused.
      refresh.apply {
        text = ""
        contentDescription = UiLocalizer.ui(
          "Обновить статистику",
        )
        backgroundTintList = null
        background = null
        setPadding(0, 0, 0, 0)
        // setCompoundDrawables uses the drawable's own bounds, unlike the WithIntrinsicBounds
        // variant, so without setBounds the icon would have empty bounds and not draw. The !!
        // throws if the resource cannot be loaded.
        val refreshIcon = activity.getDrawable(
          R.drawable.admin_refresh_approved,
        )!!.apply {
          setBounds(
            0,
            0,
            activity.dp(44),
            activity.dp(42),
          )
        }
        setCompoundDrawables(refreshIcon, null, null, null)
        // A null tint list keeps the icon's own colours instead of the button theme tint.
        compoundDrawableTintList = null
        gravity = Gravity.CENTER
        // View.minimumHeight and TextView.minHeight are separate limits, so both are set to keep
        // the button at the 48 dp touch size.
        minimumHeight = activity.dp(48)
        minHeight = activity.dp(48)
      }
      addView(
        refresh,
        LinearLayout.LayoutParams(
          activity.dp(48),
          activity.dp(48),
        ),
      )
    }
    root.add(activity, title_row, gap = 4)
    // The summary stays in the hierarchy but hidden, so lookups by its id still find it.
    root.add(activity, summary, gap = 0)
    summary.visibility = View.GONE
    root.add(activity, table, gap = 0)
  }

  /**
   * Each call hides the summary and rebuilds every card in the table from the report. The all
   * callback opens the journal of all AI requests, and userRequests receives a user's id when that
   * user's card row is tapped.
   */
  fun render(
    activity: Activity,
    report: AdminStatisticsReport,
    all: () -> Unit,
    userRequests: (Long) -> Unit,
  ) {
    activity.findViewById<TextView>(R.id.adminStatisticsSummary).apply {
      visibility = View.GONE
    }
    val root = activity.findViewById<LinearLayout>(R.id.adminStatisticsTable)
    // Clearing first makes repeated renders replace the content instead of appending a second
    // copy.
    root.removeAllViews()

    val users = activity.card()
    users.addView(
      activity.row().apply {
        addView(activity.icon(R.drawable.admin_users_approved, 42))
        addView(
          activity.column().apply {
            setPadding(activity.dp(10), 0, 0, 0)
            addView(activity.text("Пользователи", size = 16f, weight = 700))
            addView(
              activity.text(
                report.registrations.total.renderNumber(activity),
                size = 29f,
                weight = 700,
              ),
            )
          },
        )
      },
    )
    users.add(
      activity,
      View(activity).apply {
        setBackgroundColor(activity.getColor(R.color.brand_border))
      },
    )
    // add gives the divider wrap-content height, and an empty View would measure to zero height.
    // So the just-added last child gets a 1 dp height; this must follow the add directly so
    // getChildAt(childCount - 1) is that divider.
    users.getChildAt(users.childCount - 1)
      .layoutParams
      .height = activity.dp(1)
    users.add(
      activity,
      activity.row().apply {
        // Three equal-weight columns, with a 1x32 dp vertical divider inserted before every column
        // but the first. The counts are prefixed with "+" and interpolated raw, so unlike the
        // total they get no grouping separators.
        listOf(
          "Сегодня" to report.registrations.today,
          "7 дней" to report.registrations.last7Days,
          "30 дней" to report.registrations.last30Days,
        ).forEachIndexed { index, (label, value) ->
          if (index > 0) {
            addView(
              View(activity).apply {
                setBackgroundColor(activity.getColor(R.color.brand_border))
              },
              LinearLayout.LayoutParams(
                activity.dp(1),
                activity.dp(32),
              ),
            )
          }
          addView(
            activity.column().apply {
              gravity = Gravity.CENTER
              addView(
                activity.text(
                  label,
                  size = 12f,
                ).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.MATCH_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
              )
              addView(
                activity.text(
                  "+$value",
                  size = 17f,
                  weight = 700,
                ).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.MATCH_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
              )
            },
            LinearLayout.LayoutParams(
              0,
              LinearLayout.LayoutParams.WRAP_CONTENT,
              1f,
            ),
          )
        }
      },
    )
    root.add(activity, users, gap = 0)

    // The heading takes its month from the device's current date, not from the report. "LLLL" is
    // the stand-alone month name in the app-language locale, followed by the four-digit year.
    val month = report.month
    root.add(
      activity,
      activity.text(
        AppLanguage.locale(AppLanguage.currentCode(activity)).let {
          "AI · " + LocalDate.now()
            .format(DateTimeFormatter.ofPattern("LLLL yyyy", it))
        },
        size = 20f,
        weight = 700,
      ),
      gap = 12,
    )

    val ai = activity.card()
    ai.addView(
      activity.row().apply {
        // Two equal-width tiles for requests and tokens; only the second gets an 8 dp start
        // margin, which leaves a single gap between them.
        listOf(
          Triple(
            "Запросы",
            month.requests,
            R.drawable.admin_requests_approved,
          ),
          Triple(
            "Токены",
            month.totalTokens,
            R.drawable.admin_tokens_approved,
          ),
        ).forEachIndexed { index, (label, value, asset) ->
          addView(
            activity.row().apply {
              background = StandardUi.shape(
                activity,
                0xFFFFFFFF.toInt(),
                6,
                true,
              )
              setPadding(
                activity.dp(5),
                activity.dp(8),
                activity.dp(5),
                activity.dp(8),
              )
              addView(activity.icon(asset, 30))
              addView(
                activity.column().apply {
                  setPadding(activity.dp(6), 0, 0, 0)
                  addView(
                    activity.text(
                      label,
                      size = 12f,
                    ).apply { gravity = Gravity.START },
                    LinearLayout.LayoutParams(
                      LinearLayout.LayoutParams.MATCH_PARENT,
                      LinearLayout.LayoutParams.WRAP_CONTENT,
                    ),
                  )
                  addView(
                    activity.text(
                      value.renderNumber(activity),
                      size = 23f,
                      weight = 700,
                    ),
                  )
                },
                LinearLayout.LayoutParams(
                  0,
                  LinearLayout.LayoutParams.WRAP_CONTENT,
                  1f,
                ),
              )
            },
            LinearLayout.LayoutParams(
              0,
              LinearLayout.LayoutParams.WRAP_CONTENT,
              1f,
            ).apply {
              if (index > 0) marginStart = activity.dp(8)
            },
          )
        }
      },
    )
    // This caption splits the month's token total into input and output counts, both formatted
    // with renderNumber.
    ai.add(
      activity,
      activity.text(
        "Вход ${month.inputTokens.renderNumber(activity)} · выход ${month.outputTokens.renderNumber(activity)}",
        size = 12f,
      ).apply {
        gravity = Gravity.CENTER
        setPadding(
          activity.dp(4),
          activity.dp(5),
          activity.dp(4),
          activity.dp(5),
        )
        background = StandardUi.shape(
          activity,
          0xFFF1F8FF.toInt(),
          5,
          true,
        )
      },
    )
    root.add(activity, ai)

    val cost = activity.card(blue = true)
    cost.addView(
      activity.row().apply {
        addView(activity.icon(R.drawable.admin_cost_approved, 42))
        addView(
          activity.column().apply {
            setPadding(activity.dp(10), 0, 0, 0)
            addView(
              activity.text(
                "Расчётная стоимость",
                size = 16f,
                weight = 600,
              ),
            )
            addView(
              activity.text(
                // The cost is unknown when no request of the month has a price.
                AiCostLabel.format(
                  if (month.requests > 0 && month.unknownCostRequests == month.requests) {
                    null
                  } else {
                    month.costUsd
                  },
                ),
                size = 29f,
                weight = 700,
              ),
            )
          },
          LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f,
          ),
        )
      },
    )
    // The warning line is added only when at least one request of the month has no price.
    if (month.unknownCostRequests > 0) {
      cost.add(
        activity,
        activity.row().apply {
          addView(activity.icon(R.drawable.admin_warning_approved, 20))
          addView(
            activity.text(
              "У ${month.unknownCostRequests} запросов стоимость неизвестна.",
              size = 12f,
            ).apply { setPadding(activity.dp(6), 0, 0, 0) },
            LinearLayout.LayoutParams(
              0,
              LinearLayout.LayoutParams.WRAP_CONTENT,
              1f,
            ),
          )
        },
      )
    }
    root.add(activity, cost)

    val note = activity.card(blue = true)
    note.addView(
      activity.row().apply {
        addView(activity.icon(R.drawable.admin_info_approved, 22))
        addView(
          activity.text(
            "Оценка по токенам и тарифам.\nФактические списания, скидки и кредиты здесь не показаны.",
            size = 12f,
          ).apply { setPadding(activity.dp(8), 0, 0, 0) },
          LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f,
          ),
        )
      },
    )
    root.add(activity, note)

    root.add(
      activity,
      Button(activity).apply {
        text = UiLocalizer.ui("Журнал всех AI-запросов")
        StandardUi.button(this)
        // The left journal icon and right chevron both need explicit bounds for the same reason as
        // the refresh icon. The null tint list keeps their own colours.
        setCompoundDrawables(
          activity.getDrawable(R.drawable.admin_journal_approved)!!.apply {
            setBounds(
              0,
              0,
              activity.dp(26),
              activity.dp(23),
            )
          },
          null,
          activity.getDrawable(
            R.drawable.admin_journal_chevron_approved,
          )!!.apply {
            setBounds(
              0,
              0,
              activity.dp(12),
              activity.dp(18),
            )
          },
          null,
        )
        compoundDrawableTintList = null
        compoundDrawablePadding = activity.dp(8)
        setOnClickListener { all() }
      },
    )
    root.add(
      activity,
      Button(activity).apply {
        text = UiLocalizer.ui(
          "Журнал ошибок",
        )
        StandardUi.button(this)
        // The dialog takes a ComponentActivity; for any other Activity the click does nothing.
        setOnClickListener {
          (activity as? ComponentActivity)?.let { TechnicalLogDialog.show(it) }
        }
      },
    )
    root.add(
      activity,
      activity.text("Пользователи", size = 20f, weight = 700),
      gap = 12,
    )

    // One card per user, in the order the report lists them.
    report.users.forEach { user ->
      root.add(
        activity,
        activity.card().apply {
          val row = activity.row()
          row.addView(activity.icon(R.drawable.admin_avatar_approved, 40))
          row.addView(
            activity.column().apply {
              setPadding(activity.dp(9), 0, activity.dp(6), 0)
              addView(
                activity.text(
                  user.displayName.ifBlank { user.email } + " · #${user.id}",
                  size = 16f,
                  weight = 700,
                  opaque = true,
                ),
              )
              addView(
                activity.text(
                  user.email,
                  size = 12f,
                  opaque = true,
                ),
              )
              addView(
                activity.text(
                    "${user.aiRequests.renderNumber(
                      activity,
                      )} запросов · ${user.totalTokens.renderNumber(
                    activity,
                    )} токенов",
                  size = 12f,
                ),
              )
              addView(
                activity.text(
                  AiCostLabel.format(
                    if (user.aiRequests > 0 && user.unknownCostRequests == user.aiRequests) {
                      null
                    } else {
                      user.costUsd
                    },
                  ) +
                      if (user.unknownCostRequests > 0) {
                        " · ${user.unknownCostRequests} без стоимости"
                      } else {
                        ""
                      },
                  size = 12f,
                ),
              )
            },
            LinearLayout.LayoutParams(
              0,
              LinearLayout.LayoutParams.WRAP_CONTENT,
              1f,
            ),
          )
          row.addView(activity.icon(R.drawable.admin_chevron_approved, 16))
          addView(row)

          // Only positive ids open the user's requests. Other cards get no click listener on the
          // row, so tapping does nothing.
          if (user.id > 0L) {
            row.setOnClickListener { userRequests(user.id) }
          }
          // Detail lines are filled through UiLocalizer.format placeholders. Missing limit values
          // show "—", and the used percentage has one decimal (42.345 gives "42.3%"). That
          // percentage uses the device's default locale, not the app language.
          val details = activity.text(
            UiLocalizer.format(
              activity,
              "Health Connect: {0} · Strava: {1}",
              UiLocalizer.ui(
                if (user.healthConnected) {
                  "подключён"
                } else {
                  "нет"
                },
              ),
              UiLocalizer.ui(
                if (user.stravaConnected) {
                  "подключена"
                } else {
                  "нет"
                },
              ),
            ) + "\n" +
                UiLocalizer.format(activity, "Тренировок: {0}", user.workoutCount) + "\n" +
                UiLocalizer.format(
                  activity,
                  "Регистрация: {0}",
                  AdminVisitTime.format(user.registeredAt),
                ) + "\n" +
                UiLocalizer.format(
                  activity,
                  "Последний вход: {0}",
                  AdminVisitTime.format(user.lastAppOpenAt),
                ) + "\n" +
                UiLocalizer.format(
                  activity,
                  "Вход: {0} · Выход: {1}",
                  user.inputTokens,
                  user.outputTokens,
                ) + "\n" +
                UiLocalizer.format(
                  activity,
                  "Лимит: {0} · Использовано: {1}",
                  user.monthlyTokenLimit ?: "—",
                  user.tokenLimitUsedPercent?.let { "%.1f%%".format(it) } ?: "—",
                ) + "\n" +
                UiLocalizer.format(
                  activity,
                  "Последний AI-запрос: {0}",
                  AdminVisitTime.format(user.lastAiRequestAt),
                ),
            size = 12f,
          ).apply {
            visibility = View.GONE
          }
          add(activity, details, gap = 0)
          // A long press on the card shows or hides the detail lines.
          isLongClickable = true
          // Returning true consumes the long press, so no click fires after it.
          setOnLongClickListener {
            details.visibility = if (details.visibility == View.GONE) {
              View.VISIBLE
            } else {
              View.GONE
            }
            true
          }
          // Once the row has its own click listener it handles its own touches and the card's
          // long-press never triggers from it. Forwarding with performLongClick lets a long press
          // on the row toggle the details too.
          row.setOnLongClickListener { performLongClick() }
        },
      )
    }

    // Footer hint placed after all user cards.
    root.add(
      activity,
      activity.row().apply {
        addView(activity.icon(R.drawable.admin_info_approved, 18))
        addView(
          activity.text(
            "Нажмите на пользователя, чтобы открыть его запросы.",
            size = 12f,
          ).apply { setPadding(activity.dp(6), 0, 0, 0) },
          LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f,
          ),
        )
      },
    )
  }

  /**
   * Formats with grouping separators in the app-language locale, then swaps no-break spaces for
   * plain ones. For example, 1234567 becomes "1 234 567" where the locale groups with U+00A0, or
   * "1,234,567" in English. "%,d" accepts only integral types; a Float or Double would throw
   * IllegalFormatConversionException.
   */
  private fun Number.renderNumber(activity: Activity): String =
    String.format(AppLanguage.locale(AppLanguage.currentCode(activity)), "%,d", this)
      .replace('\u00A0', ' ')
}
