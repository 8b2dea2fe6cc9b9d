/*
 * Writes a JSON snapshot of a window's on-screen text to app storage for checking how each
 * language fits the layout. capture walks the decor view through visit and collects each TextView
 * with non-empty text that is VISIBLE and sits under VISIBLE ancestors. Each entry gets its
 * position, line count, ellipsis count and overflow flags, and the snapshot also records the
 * current language and dark mode. Files are keyed by screen and focus mode, so a later capture of
 * the same pair overwrites the earlier one. The two settle callbacks capture only while their run
 * number still equals sequence and their view is attached, so a callback from an older run does
 * nothing.
 */
package ru.selmevo.healthconnectinspector

import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.TextView
import java.io.File
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

internal object LanguageDesignAudit {
    private val observed = WeakHashMap<Window, WeakReference<ViewTreeObserver.OnGlobalLayoutListener>>()

    fun configure(intent: Intent) = Unit

    fun register(window: Window) = Unit

    internal fun roots(): List<View> = emptyList()

    private var screen = ""

    /**
     * Run counter that callbacks carry as their run argument; a callback whose number differs from
     * the current value is treated as stale and skipped.
     */
    private var sequence = 0

    /**
     * Removing the action before posting keeps at most one pending copy of it on this view, and
     * each call restarts the 250 ms wait.
     */
    private fun scheduleRetry(root: View, action: Runnable) {
        root.removeCallbacks(action)
        root.postDelayed(action, 250L)
    }

    private fun onDecorAttached(run: Int, window: Window) {
        if (run != sequence || !window.decorView.isAttachedToWindow) return
        capture(window)
    }

    private fun onLayoutSettled(run: Int, root: View, window: Window) {
        if (run != sequence || !root.isAttachedToWindow) return
        capture(window)
    }

    private fun capture(window: Window) {
        val texts = JSONArray()
        visit(texts, window.decorView)
        val payload = JSONObject()
            .put("language", AppLanguage.auditCode)
            .put("screen", screen)
            .put("capturedAt", System.currentTimeMillis())
            .put("focused", window.decorView.hasWindowFocus())
            .put("dark", AppAppearance.dark(window.context))
            .put("width", window.decorView.width)
            .put("height", window.decorView.height)
            .put("texts", texts)
        // mkdirs also succeeds quietly when the folder already exists, so repeated captures reuse
        // it.
        val directory = File(window.context.filesDir, "language-design-audit").apply { mkdirs() }
        val mode = if (window.decorView.hasWindowFocus()) "focused" else "background"
        File(directory, "$screen-$mode.json").writeText(payload.toString(2))
    }

    private fun visit(output: JSONArray, view: View) {
        // Returning here skips the whole subtree, since children of an INVISIBLE or GONE view are
        // not drawn either.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) {
            val layout = view.layout
            val visibleBounds = Rect()
            val visible = view.getGlobalVisibleRect(visibleBounds)
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            // Compound padding includes both the padding and any compound drawables, so these
            // sizes are the area left for the text itself.
            val innerHeight = view.height - view.compoundPaddingTop - view.compoundPaddingBottom
            val innerWidth = view.width - view.compoundPaddingLeft - view.compoundPaddingRight
            // Width of the widest laid-out line, or 0f when there is no layout; the range is empty
            // when layout is null, so the non-null assertions are never reached then.
            val actualWidth = (0 until (layout?.lineCount ?: 0)).maxOfOrNull { layout!!.getLineWidth(it) } ?: 0f
            var ellipsizedLines = 0
            for (line in 0 until (layout?.lineCount ?: 0)) ellipsizedLines += layout!!.getEllipsisCount(line)
            // Lookup of the id's entry name can throw for ids that are not resources, and such ids
            // fall back to an empty name.
            val resourceName = if (view.id == View.NO_ID) "" else runCatching { view.resources.getResourceEntryName(view.id) }
                .getOrDefault("")
            // textSp turns pixel size back into sp. Overflow flags allow 2 px of slack: a layout
            // 50 px tall in an inner height of 48 is not flagged, but 51 is.
            val node = JSONObject()
                .put("id", resourceName)
                .put("text", view.text.toString())
                .put("class", view.javaClass.simpleName)
                .put("bounds", JSONArray(listOf(location[0], location[1], view.width, view.height)))
                .put("visible", visible)
                .put("visibleBounds", visibleBounds.toShortString())
                .put("lines", layout?.lineCount ?: 0)
                .put("ellipsis", ellipsizedLines)
                .put("textSp", view.textSize / view.resources.displayMetrics.scaledDensity)
                .put("layoutHeight", layout?.height ?: 0)
                .put("innerHeight", innerHeight)
                .put("verticalOverflow", (layout?.height ?: 0) > innerHeight + 2)
                .put("horizontalOverflow", actualWidth > innerWidth + 2)
                .put("direction", view.layoutDirection)
                .put("textDirection", view.textDirection)
            output.put(node)
        }
        // Children are visited in index order, so entries come out depth-first with each parent's
        // text before its children's.
        if (view is ViewGroup) for (index in 0 until view.childCount) visit(output, view.getChildAt(index))
    }
}
