/*
 * Restyles an AlertDialog's title and buttons once its window is attached, and again after every
 * global layout. install watches the decor view's attach state. On attach it registers a layout
 * listener, replaces the window background, clears the backgrounds of the platform panels and
 * posts a first apply; on detach it removes the listener. apply walks the whole view tree, hands
 * each plain button to StandardUi and fixes the height and margins of the three standard dialog
 * buttons.
 */
package ru.selmevo.healthconnectinspector

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView

internal object DialogButtonSpacing {
    fun apply(root: View) {
        // This is 6dp rounded to the nearest pixel; at density 2.75 it is (16.5 + 0.5).toInt() =
        // 17.
        val horizontalInset = (6 * root.resources.displayMetrics.density + 0.5F).toInt()
        // getIdentifier returns 0 when the platform has no such id, so the title is styled only
        // when the id resolves.
        val alertTitleId = root.resources.getIdentifier("alertTitle", "id", "android")
        if (alertTitleId != 0) root.findViewById<TextView>(alertTitleId)?.apply {
            textSize = 22F
            AppTypography.applyTypeface(this, 700)
            includeFontPadding = false
            setTextColor(root.context.getColor(R.color.brand_ink))
        }
        fun visit(view: View) {
            // apply runs on every global layout, and restyling sets heights that request another
            // layout: a styled button is left as it is, or the layouts never end.
            if (view is Button && view !is CompoundButton && view.getTag(R.id.standard_button_style) != true) {
                // A button counts as a standard action if it is the negative or neutral button, is
                // tagged as outlined, or its trimmed, lower-cased text is one of the listed
                // dismiss words; for example " Cancel " matches.
                val standardAction = view.id == android.R.id.button2 || view.id == android.R.id.button3 ||
                    view.getTag(R.id.standard_button_outlined) == true ||
                    view.text?.toString()?.trim()?.lowercase() in setOf(
                        "закрыть", "close", "отмена", "cancel", "позже", "later", "сбросить", "reset"
                    )
                StandardUi.dialogActionButton(view, standardAction)
                // Стандартные кнопки диалога получают высоту 48dp, а их панель переводится в WRAP_CONTENT.
                if (view.id in intArrayOf(android.R.id.button1, android.R.id.button2, android.R.id.button3)) {
                    // This is 48dp in pixels, rounded the same way as horizontalInset.
                    val minHeight = (48 * view.resources.displayMetrics.density + 0.5F).toInt()
                    view.minimumHeight = minHeight
                    // The layout params get the same value, so the button is exactly 48dp tall
                    // rather than at least 48dp.
                    view.layoutParams?.let {
                        it.height = minHeight
                        view.layoutParams = it
                    }
                    (view.parent as? ViewGroup)?.layoutParams?.let { panelParams ->
                        if (panelParams.height >= 0) {
                            panelParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            (view.parent as View).layoutParams = panelParams
                        }
                    }
                }
                val params = view.layoutParams as? ViewGroup.MarginLayoutParams
                // Margins are rewritten only when a side inset is below 6dp or a vertical margin
                // is non-zero. A later pass over a button already fixed therefore sets no new
                // params.
                if (view.id in intArrayOf(android.R.id.button1, android.R.id.button2, android.R.id.button3) &&
                    params != null && (params.leftMargin < horizontalInset ||
                    params.rightMargin < horizontalInset || params.topMargin != 0 || params.bottomMargin != 0)
                ) {
                    // maxOf keeps a larger existing side margin: a leftMargin of 4 with an inset
                    // of 17 becomes 17, while 24 stays 24.
                    params.leftMargin = maxOf(params.leftMargin, horizontalInset)
                    params.rightMargin = maxOf(params.rightMargin, horizontalInset)
                    if (view.id in intArrayOf(android.R.id.button1, android.R.id.button2, android.R.id.button3)) {
                        params.topMargin = 0
                        params.bottomMargin = 0
                    }
                    view.layoutParams = params
                }
            }
            // The recursion reaches every descendant, so buttons nested in custom panels are
            // handled too.
            if (view is ViewGroup) for (index in 0 until view.childCount) visit(view.getChildAt(index))
        }
        visit(root)
    }

    /**
     * Nothing is installed when dialog.window is null.
     */
    fun install(dialog: AlertDialog) {
        dialog.window?.decorView?.let { decorView ->
            decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                // A single listener instance is kept so that the same object can be removed on
                // detach.
                private val listener = ViewTreeObserver.OnGlobalLayoutListener { apply(decorView) }
                override fun onViewAttachedToWindow(v: View) {
                    decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
                    dialog.window?.setBackgroundDrawable(StandardUi.dialogBackground(decorView.context))
                    listOf("parentPanel", "topPanel", "contentPanel", "buttonPanel", "customPanel")
                        .forEach { name ->
                            val id = decorView.resources.getIdentifier(name, "id", "android")
                            // Colour 0 is fully transparent, so these panels draw no background of
                            // their own over the window background.
                            if (id != 0) decorView.findViewById<View>(id)?.setBackgroundColor(0)
                        }
                    // Родитель контента тоже делается прозрачным.
                    decorView.findViewById<View>(android.R.id.content)?.parent
                        ?.let { it as? View }?.setBackgroundColor(0)
                    // The first styling pass is posted to the decor view's queue, so it runs after
                    // this attach callback returns.
                    decorView.post { apply(decorView) }
                }

                override fun onViewDetachedFromWindow(v: View) {
                    // Removing a listener from a ViewTreeObserver that is no longer alive throws,
                    // so the observer is checked first.
                    if (decorView.viewTreeObserver.isAlive) {
                        decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
                    }
                }
            })
        }
    }
}
