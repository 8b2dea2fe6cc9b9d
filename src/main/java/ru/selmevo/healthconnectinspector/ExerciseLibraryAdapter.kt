/*
 * Builds each library row from scratch in getView and fills its card asynchronously on the
 * dialog's scope. The row's tag holds the loading Job, so when the list hands a row back as
 * convertView, that load is cancelled before a new row is built. setEntries replaces the list that
 * getCount, getItem and getView read.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Rows of the exercise library: card, localized title, equipment caption and a chevron. Cards
 * load on [scope], which the library dialog cancels when it closes.
 */
internal class ExerciseLibraryAdapter(
    private val context: Context,
    private val scope: CoroutineScope,
    private val language: String,
    private var entries: List<ExerciseGuideEntry>,
) : BaseAdapter() {
    fun setEntries(list: List<ExerciseGuideEntry>) {
        entries = list
    }

    override fun getCount(): Int = entries.size
    override fun getItem(position: Int): ExerciseGuideEntry = entries[position]
    /**
     * Ids are positions, so they change whenever the entries change.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * convertView is never reused as a view; only its tag is read, to stop its card load.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val entry = entries[position]
        val density = context.resources.displayMetrics.density
        // Truncates rather than rounds: at density 2.625, 3 dp becomes 7 px.
        fun dp(value: Int): Int = (value * density).toInt()
        val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(72)
            setPadding(dp(8), dp(8), dp(12), dp(8))
            background = StandardUi.shape(context, context.getColor(R.color.brand_surface), 8, true)
            addView(image, LinearLayout.LayoutParams(dp(64), dp(56)).apply { marginEnd = dp(12) })
            val text = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            text.addView(TextView(context).apply {
                this.text = entry.copy(language).title
                textSize = 16f
                includeFontPadding = false
                AppTypography.applyTypeface(this, 600)
                setTextColor(context.getColor(R.color.brand_ink))
            })
            // Blank for exercises without a catalog row, and then no caption line is added.
            val detail = ExerciseLibraryArtwork.detail(entry, language)
            if (detail.isNotBlank()) text.addView(TextView(context).apply {
                this.text = detail
                textSize = 13f
                includeFontPadding = false
                AppTypography.applyTypeface(this, 400)
                setTextColor(context.getColor(R.color.brand_text_secondary))
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(4) })
            // Zero width with weight 1 gives the text all the space left, which pushes the chevron
            // to the end of the row.
            addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(ImageView(context).apply {
                setImageResource(R.drawable.library_chevron_approved)
                scaleType = ImageView.ScaleType.FIT_CENTER
                // Mirrored so it points forward in right-to-left layouts.
                scaleX = if (AppLanguage.isRtl(context)) -1f else 1f
            }, LinearLayout.LayoutParams(dp(16), dp(16)))
        }
        // A recycled row may still be loading another exercise's card.
        (convertView?.tag as? Job)?.cancel()
        // The card is requested at 128 dp. load returns the bundled picture for known ids, and
        // otherwise a plain rounded 4:3 card of that width, so every row has an image once the job
        // ends.
        row.tag = scope.launch { image.setImageDrawable(ExerciseCardImages.load(context, entry.id, dp(128))) }
        return row
    }
}
