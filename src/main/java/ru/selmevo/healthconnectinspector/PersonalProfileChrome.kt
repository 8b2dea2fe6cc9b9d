/*
 * Restyles an existing personal-profile form in place and decorates it with images. `apply` first
 * pads the body and recursively restyles its plain text labels. It then styles the four input
 * fields and wraps the notes field in a frame so an image can sit over its corner. Last, it
 * inserts a banner at the top and appends a caption and a footer image. `style` runs before any of
 * these views are added, so the added labels keep their own padding rather than the 12/5 dp label
 * padding.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal object PersonalProfileChrome {
  /**
   * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating; at
   * density 1.5, dp(5) gives 7.5 + 0.5 = 8.
   */
  private fun Activity.dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

  private fun Activity.label(text: String): TextView =
    TextView(this).apply {
      this.text = UiLocalizer.text(this@label, text)
      textSize = 14f
      includeFontPadding = false
      setTextColor(getColor(R.color.brand_text_secondary))
      AppTypography.applyTypeface(this, 400)
    }

  private fun Activity.art(resource: Int): ImageView =
    ImageView(this).apply {
      setImageResource(resource)
      scaleType = ImageView.ScaleType.FIT_CENTER
    }

  fun apply(
    activity: Activity,
    body: LinearLayout,
    birth: EditText,
    weight: EditText,
    height: EditText,
    notes: EditText,
  ) = with(activity) {
    body.setPadding(dp(12), dp(8), dp(12), dp(8))
    style(body)
    // All four fields get the same white rounded background, text styling and inner padding.
    listOf(birth, weight, height, notes).forEach { field ->
      field.background = StandardUi.shape(this, Color.WHITE, 6, true)
      field.textSize = 15f
      AppTypography.applyTypeface(field, 400)
      field.setTextColor(getColor(R.color.brand_ink))
      field.setHintTextColor(getColor(R.color.brand_text_secondary))
      field.setPadding(dp(12), dp(8), dp(12), dp(8))
      field.includeFontPadding = false
    }
    birth.hint = UiLocalizer.ui("дд.мм.ГГГГ")
    // Only the end slot gets a drawable. `setCompoundDrawables` uses the drawable's bounds as
    // given, so they are set to 20×22 dp here.
    birth.setCompoundDrawables(
      null,
      null,
      getDrawable(R.drawable.personal_calendar_approved)!!.apply { setBounds(0, 0, dp(20), dp(22)) },
      null,
    )
    // Clearing the tint keeps the calendar drawable's own colours.
    birth.compoundDrawableTintList = null
    birth.compoundDrawablePadding = dp(8)

    notes.hint = UiLocalizer.text(
      this,
      "Травмы, ограничения, хронические заболевания — если есть",
    )
    notes.minHeight = dp(100)
    notes.maxLines = 12
    // Wrap the notes field in a frame at its original position so a corner image can overlay it.
    val notesParent = notes.parent as ViewGroup
    val notesIndex = notesParent.indexOfChild(notes)
    val notesParams = notes.layoutParams
    // A view can have only one parent, so notes must be detached before the frame can adopt it.
    notesParent.removeView(notes)
    val notesFrame = FrameLayout(this).apply {
      addView(notes, FrameLayout.LayoutParams(-1, -2))
      addView(
        art(R.drawable.personal_corner_approved),
        FrameLayout.LayoutParams(dp(16), dp(16), Gravity.BOTTOM or Gravity.END).apply {
          marginEnd = dp(8)
          bottomMargin = dp(6)
        },
      )
    }
    // Reusing the saved index and layout params puts the frame exactly where the notes field was.
    notesParent.addView(notesFrame, notesIndex, notesParams)

    // The banner is a light-blue rounded card with a scene image on the right. A gradient fades
    // from white on the left to transparent on the right, and the icon and label row sits over
    // both.
    FrameLayout(this).apply {
      minimumHeight = dp(80)
      background = StandardUi.shape(this@with, 0xFFF1F9FF.toInt(), 8, true)
      // The foreground reuses the rounded shape with a transparent fill, drawn above the children;
      // `clipToOutline` keeps the children inside the rounded corners.
      foreground = StandardUi.shape(this@with, Color.TRANSPARENT, 8, true)
      clipToOutline = true
      addView(
        art(R.drawable.personal_scene_approved),
        FrameLayout.LayoutParams(dp(140), dp(78), Gravity.END or Gravity.CENTER_VERTICAL),
      )
      addView(View(this@with).apply {
        background = GradientDrawable(
          GradientDrawable.Orientation.LEFT_RIGHT,
          intArrayOf(Color.WHITE, Color.WHITE, 0xCCFFFFFF.toInt(), Color.WHITE and 0x00FF_FFFF),
        )
      }, FrameLayout.LayoutParams(-1, -1))
      addView(LinearLayout(this@with).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(10), dp(10), dp(10), dp(10))
        addView(
          art(R.drawable.personal_person_approved),
          LinearLayout.LayoutParams(dp(38), dp(40)).apply { marginEnd = dp(10) },
        )
        // Zero width with weight 1 lets the label take whatever width is left after the icon.
        addView(label(UiLocalizer.ui("Для оценки нагрузки\nи тренировочного плана")), LinearLayout.LayoutParams(0, -2, 1f))
      }, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL))
    }.also { body.addView(it, 0, LinearLayout.LayoutParams(-1, -2)) }

    body.addView(label(UiLocalizer.ui("Эти сведения учитываются в рекомендациях.")).apply {
      layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }
    })
    body.addView(
      art(R.drawable.personal_footer_approved),
      LinearLayout.LayoutParams(dp(180), dp(85)).apply {
        gravity = Gravity.END
        topMargin = dp(4)
      },
    )
  }

  private fun Activity.style(view: View) {
    when {
      // `EditText` and `Button` are subclasses of `TextView`, so they are excluded explicitly to
      // restyle only plain labels.
      view is TextView && view !is EditText && view !is Button -> {
        view.textSize = 14f
        AppTypography.applyTypeface(view, 400)
        view.setTextColor(getColor(R.color.brand_text_secondary))
        view.includeFontPadding = false
        view.setPadding(0, dp(12), 0, dp(5))
      }
    }
    // Recurses depth-first through every descendant of a view group.
    if (view is ViewGroup) for (index in 0 until view.childCount) style(view.getChildAt(index))
  }
}
