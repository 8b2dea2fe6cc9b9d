/*
 * Installs a selection callback on a TextView that handles text starting with the AI disclosure
 * label in a special way. For such text, the menu is cut down to copy and select-all. Copying puts
 * the selected fragment on the clipboard after it passes through AiDisclosure.mark. Text without
 * the label is left to the framework's default menu and copy, because both hooks return false for
 * it. The label is looked up for the current app language on every callback.
 */
package ru.selmevo.healthconnectinspector

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

internal object AiTextCopy {

    fun install(view: TextView) {
        view.customSelectionActionModeCallback = object : ActionMode.Callback {

            // Returning true lets the selection action mode start.
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true

            // For AI-labelled text only copy and select-all stay in the menu
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                val language = AppLanguage.currentCode(view.context)
                if (view.text.startsWith(AiDisclosure.label(language))) {
                    // Iterating backwards means a removal never shifts the items still to be
                    // visited.
                    for (index in menu.size() - 1 downTo 0) {
                        val item = menu.getItem(index)
                        if (item.itemId != android.R.id.copy && item.itemId != android.R.id.selectAll) {
                            menu.removeItem(item.itemId)
                        }
                    }
                }
                return false
            }

            // Copied fragments of AI-labelled text keep the AI label
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                val language = AppLanguage.currentCode(view.context)
                if (item.itemId == android.R.id.copy &&
                    view.text.startsWith(AiDisclosure.label(language))
                ) {
                    // The selection ends can come in either order, so a start of 12 and an end of
                    // 4 become the range 4 to 12. A negative start means there is no selection,
                    // and end > start skips an empty one.
                    val start = minOf(view.selectionStart, view.selectionEnd)
                    val end = maxOf(view.selectionStart, view.selectionEnd)
                    if (start >= 0 && end > start) {
                        val selected = view.text.subSequence(start, end).toString()
                        val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE)
                            as ClipboardManager
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText("FitMe360", AiDisclosure.mark(selected, language))
                        )
                        // Returning true marks the click as handled, so the framework's own copy
                        // does not replace this clip.
                        mode.finish()
                        return true
                    }
                }
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode) = Unit
        }
    }
}
