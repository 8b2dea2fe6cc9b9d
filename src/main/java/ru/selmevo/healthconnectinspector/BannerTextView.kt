/*
 * Gives TextViews a black or white glow, picked against the luminance of the text color, through a
 * centered shadow layer that is recomputed only when the text color changes. BannerTextView draws
 * its text several times: first with the wide halo shadow, then with a tighter core shadow. It
 * then puts the wide shadow back on the paint for the next frame. attachHalo gives a plain
 * TextView only the wide shadow and checks the color before each draw while the view is attached.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

class BannerTextView(
    context: Context,
    private val haloRadiusDp: Float = 4f,
    private val haloCoreRadiusDp: Float = 1.5f,
    private val haloPasses: Int = 1,
    private val haloCorePasses: Int = 1
) : TextView(context) {
    private var shadowTextColor: Int? = null
    override fun onDraw(canvas: Canvas) {
        val currentColor = currentTextColor
        if (shadowTextColor != currentColor) {
            shadowTextColor = currentColor
            updateShadow(this)
        }
        // These passes use the wide shadow left on the paint by updateShadow or by the end of the
        // previous onDraw.
        repeat(haloPasses) { super.onDraw(canvas) }
        paint.setShadowLayer(
            haloCoreRadiusDp * resources.displayMetrics.density,
            0f,
            0f,
            haloColor(this)
        )
        repeat(haloCorePasses) { super.onDraw(canvas) }
        paint.setShadowLayer(
            haloRadiusDp * resources.displayMetrics.density,
            0f,
            0f,
            haloColor(this)
        )
    }

    companion object {
        fun program(context: Context): BannerTextView =
            BannerTextView(context, 21f, 7.5f, haloPasses = 3, haloCorePasses = 3)
        private fun haloColor(view: TextView): Int {
            val color = view.currentTextColor
            val luminance =
                Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f
            // Yellow (255, 255, 0) weighs about 226 and gets a black halo, while blue (0, 0, 255)
            // weighs about 29 and gets a white one.
            return if (luminance >= 128f) Color.BLACK else Color.WHITE
        }
        private fun updateShadow(view: TextView) {
            view.setShadowLayer(
                ((view as? BannerTextView)?.haloRadiusDp ?: 4f) * view.resources.displayMetrics.density,
                0f,
                0f,
                haloColor(view)
            )
        }

        fun attachHalo(view: TextView) {
            if (view is BannerTextView) return
            var shadowTextColor: Int? = null
            val listener = ViewTreeObserver.OnPreDrawListener {
                val currentColor = view.currentTextColor
                if (shadowTextColor != currentColor) {
                    shadowTextColor = currentColor
                    updateShadow(view)
                }
                true
            }
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(attached: View) {
                    attached.viewTreeObserver.addOnPreDrawListener(listener)
                }

                override fun onViewDetachedFromWindow(detached: View) {
                    // removeOnPreDrawListener throws on an observer that is no longer alive.
                    if (detached.viewTreeObserver.isAlive) {
                        detached.viewTreeObserver.removeOnPreDrawListener(listener)
                    }
                }
            })
            // A view that is already attached misses the attach callback, so the listener is added
            // here instead.
            if (view.isAttachedToWindow) view.viewTreeObserver.addOnPreDrawListener(listener)
        }
    }
}
