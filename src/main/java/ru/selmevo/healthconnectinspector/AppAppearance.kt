/*
 * Stores a theme choice of system, light or dark in the "appearance" preferences and applies it by
 * overriding the night bits of a context's uiMode. In night mode it also repaints each window's
 * views so text stays legible. choose shows a picker that calls save, which writes the preference,
 * tells UiModeManager on API 31 and above, and recreates the activity. install runs installVisit
 * over the decor view tree before every frame: surface darkens light backgrounds, and readable
 * swaps text, hint, link, image and progress colors that lack enough contrast against the
 * background composited from all ancestors.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat

import java.util.WeakHashMap

object AppAppearance {
    fun mode(context: Context): String {
        // Falls back to DEFAULT_MODE both when the key is absent and when the stored value comes
        // back null.
        return context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .getString("mode", DEFAULT_MODE) ?: DEFAULT_MODE
    }

    /**
     * Builds on AppLanguage's localized context so the locale and the night override combine; in
     * "system" mode that context is returned as is and the device's night setting stays in effect.
     */
    fun wrap(context: Context): Context {
        val mode = mode(context)
        val localized = AppLanguage.wrap(context)
        if (mode == DEFAULT_MODE) return localized
        return localized.createConfigurationContext(Configuration(localized.resources.configuration).apply {
            // Kotlin's infix and/or share one precedence and group left to right, so the night
            // bits are cleared first and then one is set; any mode but "dark" gives NIGHT_NO.
            // Example: uiMode 0x21 with "light" becomes 0x21 and 0x30.inv() = 0x01, then 0x01 or
            // 0x10 = 0x11.
            uiMode = uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or if (mode == "dark") {
                Configuration.UI_MODE_NIGHT_YES
            } else {
                Configuration.UI_MODE_NIGHT_NO
            }
        })
    }

    /**
     * Reads the configuration of the context passed in, so it shows wrap's override only for a
     * wrapped context.
     */
    fun dark(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES

    /**
     * installVisit treats a view with this tag as having a white background of its own.
     */
    fun keepLightSurface(view: View) {
        view.setTag(R.id.appearance_keep_light_surface, true)
    }

    /**
     * Colors pass through unchanged in light mode.
     */
    fun readableColor(context: Context, color: Int, reference: Int = context.getColor(R.color.brand_surface)): Int =
        if (dark(context)) readable(color, reference) else color

    fun dataColor(context: Context, color: Int): Int {
        if (!dark(context)) return color
        val reference = context.getColor(R.color.brand_surface)
        // Tries 21 blends toward white in 5% steps; step 0 is the color itself, so a color that
        // already reaches a contrast of 4.5 against brand_surface comes back unchanged. A color
        // that passes first at step 6 comes back as a 30% blend.
        for (step in 0..20) {
            val candidate = ColorUtils.blendARGB(color, Color.WHITE, step / 20f)
            if (ColorUtils.calculateContrast(candidate, reference) >= 4.5) return candidate
        }
        return Color.WHITE
    }

    fun choose(activity: Activity) {
        val russian = AppLanguage.currentCode(activity) == "ru"
        // values and labels share indexes, so which picks the matching mode key.
        val values = arrayOf("system", "light", "dark")
        val labels = arrayOf(
            "Как на телефоне",
            "Светлая",
            "Тёмная",
        ).map { UiLocalizer.text(activity, it) }.toTypedArray()
        FitMeDialogBuilder(activity)
            .setTitle(UiLocalizer.ui("Тема оформления"))
            .setSingleChoiceItems(labels, values.indexOf(mode(activity))) { dialog, which ->
                if (values[which] != mode(activity)) {
                    dialog.dismiss()
                    save(activity, values[which])
                } else {
                    dialog.dismiss()
                }
            }
            .show()
    }

    fun save(activity: Activity, key: String) {
        // Unknown keys and the current mode are ignored, so nothing is written and the activity is
        // not recreated.
        if (key !in setOf("system", "light", "dark") || key == mode(activity)) return
        activity.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .edit().putString("mode", key).apply()
        // setApplicationNightMode exists only from API 31; below that, only the stored preference
        // records the choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.getSystemService(UiModeManager::class.java).setApplicationNightMode(
                when (key) {
                    "dark" -> UiModeManager.MODE_NIGHT_YES
                    "light" -> UiModeManager.MODE_NIGHT_NO
                    else -> UiModeManager.MODE_NIGHT_AUTO
                },
            )
        }
        // Rebuilds the activity so its views are created again under the new mode.
        activity.recreate()
    }

    /**
     * The first steps run on every call; the night-mode repaint setup runs at most once per decor
     * view because of the appearance_installed tag.
     */
    fun install(window: Window) {
        window.decorView.layoutDirection = if (AppLanguage.isRtl(window.context)) {
            View.LAYOUT_DIRECTION_RTL
        } else {
            View.LAYOUT_DIRECTION_LTR
        }
        window.decorView.post { UiLocalizer.localizeTree(window.decorView, window.context) }
        LanguageDesignAudit.register(window)
        window.statusBarColor = window.context.getColor(R.color.brand_header_surface)
        // Status bar icons are set for a dark bar in both modes, through both the insets
        // controller and the legacy visibility flag.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        val decorView = window.decorView
        // Light mode stops here. In dark mode the tag keeps a repeated call from adding a second
        // pre-draw listener.
        if (!dark(window.context) || decorView.getTag(R.id.appearance_installed) == true) return
        decorView.setTag(R.id.appearance_installed, true)
        window.navigationBarColor = Color.parseColor("#0F172A")
        decorView.systemUiVisibility = decorView.systemUiVisibility and
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
        // Weak keys let TextViews that leave the tree be collected; each entry pairs the view's
        // color before adjustment with the color written.
        val resolved = WeakHashMap<TextView, Pair<Int, Int>>()
        val base = Color.parseColor("#0A1220")
        // Returning true lets the frame draw; running before every frame lets views added or
        // recolored later be adjusted too.
        val preDrawListener = ViewTreeObserver.OnPreDrawListener {
            installVisit(resolved, decorView, base)
            true
        }
        decorView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Starts true because the listener was added just above; the flag keeps a reattach
            // from adding it twice.
            private var listening = true
            override fun onViewAttachedToWindow(view: View) {
                if (!listening) {
                    view.viewTreeObserver.addOnPreDrawListener(preDrawListener)
                    listening = true
                }
            }

            override fun onViewDetachedFromWindow(view: View) {
                // A detached view's observer may no longer be alive, and removing from it would
                // throw.
                if (view.viewTreeObserver.isAlive) {
                    view.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                }
                listening = false
            }
        })
        // First pass, run without waiting for a pre-draw callback.
        decorView.post { installVisit(resolved, decorView, base) }
    }

    private fun installVisit(
        resolvedText: WeakHashMap<TextView, Pair<Int, Int>>,
        view: View,
        inheritedBackground: Int,
    ) {
        // This layout adjusts its own text, and its children are not visited.
        if (view is MetricDashboardLayout) {
            view.ensureNightTextContrast()
            return
        }
        var background = inheritedBackground
        val alwaysLight = view.id in setOf(
            R.id.refreshCurrentStateButton,
            R.id.refreshCurrentSummaryButton,
            R.id.addCurrentStateButton,
            R.id.addFoodButton,
        )
        val preserveBackground = view.getTag(R.id.appearance_preserve_background) == true
        // A preserved view keeps its tint, the listed buttons get brand_action_surface, and other
        // views get a darkened tint; the tint is written only when it changes.
        view.backgroundTintList?.let { tint ->
            val tinted = if (preserveBackground) {
                tint.defaultColor
            } else if (alwaysLight) {
                view.context.getColor(R.color.brand_action_surface)
            } else {
                surface(tint.defaultColor)
            }
            if (tinted != tint.defaultColor) {
                view.backgroundTintList = ColorStateList.valueOf(tinted)
            }
        }
        // The color behind this view's text: white for keep-light, brand_action_surface for the
        // listed buttons, then the tint color, then the drawable's own color. mutate() keeps the
        // in-place darkening in installBackground off drawables that share state with other views.
        val ownBackground = if (view.getTag(R.id.appearance_keep_light_surface) == true) {
            Color.WHITE
        } else if (alwaysLight) {
            view.context.getColor(R.color.brand_action_surface)
        } else {
            view.backgroundTintList?.defaultColor ?: installBackground(
                view.background?.mutate(),
                preserveBackground,
            )
        }
        if (ownBackground != null) {
            // The parent color is made opaque so a translucent own background blends over it; a
            // null own color passes the parent's color down unchanged.
            background = ColorUtils.compositeColors(ownBackground, ColorUtils.setAlphaComponent(background, 255))
        }
        if (view is android.widget.ProgressBar) {
            view.progressTintList?.let { tint ->
                val tinted = surface(tint.defaultColor)
                if (tinted != tint.defaultColor) view.progressTintList = ColorStateList.valueOf(tinted)
            }
        }
        if (view is TextView) {
            val currentColor = view.currentTextColor
            val remembered = resolvedText[view]
            // If the text still shows the color written last time, the remembered original is
            // reused so adjustments don't pile up across frames. If the app has set a new color
            // since, that color becomes the new base.
            val base = if (remembered?.second == currentColor) remembered.first else currentColor
            val readable = readable(base, background)
            if (readable != currentColor) {
                // Disabled text gets the same color at alpha 125, about 49% opacity.
                view.setTextColor(
                    ColorStateList(
                        arrayOf(
                            intArrayOf(-android.R.attr.state_enabled),
                            intArrayOf(),
                        ),
                        intArrayOf(ColorUtils.setAlphaComponent(readable, 125), readable),
                    ),
                )
            }
            resolvedText[view] = base to readable
            // EditText hints always take brand_input_hint; other hints are adjusted like text.
            val hint = if (view is android.widget.EditText) {
                view.context.getColor(R.color.brand_input_hint)
            } else {
                readable(view.currentHintTextColor, background)
            }
            if (hint != view.currentHintTextColor) view.setHintTextColor(hint)
            val linkColor = readable(view.linkTextColors.defaultColor, background)
            if (linkColor != view.linkTextColors.defaultColor) view.setLinkTextColor(linkColor)
        }
        if (view is android.widget.ImageView) {
            view.imageTintList?.let { tint ->
                val readable = readable(tint.defaultColor, background)
                if (readable != tint.defaultColor) view.imageTintList = ColorStateList.valueOf(readable)
            }
        }
        // Children measure contrast against this view's composited background.
        if (view is android.view.ViewGroup) {
            repeat(view.childCount) { index ->
                installVisit(resolvedText, view.getChildAt(index), background)
            }
        }
    }

    /**
     * Darkens a drawable in place and returns its effective color, or null when the color is
     * unknown or, for solid colors, has alpha of 200 or less, so the parent's background is kept.
     */
    private fun installBackground(
        drawable: Drawable?,
        preserveAccent: Boolean = false,
    ): Int? = when (drawable) {
        is ColorDrawable -> {
            val dark = if (preserveAccent) drawable.color else surface(drawable.color)
            if (dark != drawable.color) drawable.color = dark
            if (Color.alpha(dark) > 200) dark else null
        }
        is GradientDrawable -> {
            val original = drawable.colors
            if (original != null) {
                val dark = if (preserveAccent) original else original.map(::surface).toIntArray()
                if (!original.contentEquals(dark)) drawable.colors = dark
                // The first gradient color is returned with no alpha check.
                dark.firstOrNull()
            } else {
                drawable.color?.defaultColor?.let { color ->
                    val dark = if (preserveAccent) color else surface(color)
                    if (dark != color) drawable.setColor(dark)
                    dark.takeIf { Color.alpha(it) > 200 }
                }
            }
        }
        is InsetDrawable -> drawable.drawable?.let { installBackground(it, preserveAccent) }
        is LayerDrawable -> (0 until drawable.numberOfLayers)
            .mapNotNull { installBackground(drawable.getDrawable(it), preserveAccent) }
            .lastOrNull()
        is DrawableWrapper -> drawable.drawable?.let { installBackground(it, preserveAccent) }
        is StateListDrawable -> installBackground(drawable.current, preserveAccent)
        else -> null
    }

    /**
     * Transparent colors and colors with luminance under 0.4 stay as they are. Others become the
     * fixed dark color with their alpha kept. Those with saturation over 0.15 and hue under 55,
     * over 320, or in 70 to 170 keep 18% of their own color. Example: opaque white has saturation
     * 0, so it becomes plain #1F2937.
     */
    private fun surface(color: Int): Int {
        if (Color.alpha(color) == 0 || ColorUtils.calculateLuminance(color) < 0.4) return color
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        val appHue = hsv[1] > 0.15f && (hsv[0] < 55f || hsv[0] > 320f || hsv[0] in 70f..170f)
        if (appHue) {
            return ColorUtils.setAlphaComponent(
                ColorUtils.blendARGB(Color.parseColor("#1F2937"), color, 0.18f),
                Color.alpha(color),
            )
        }
        return ColorUtils.setAlphaComponent(Color.parseColor("#1F2937"), Color.alpha(color))
    }

    /**
     * Returns the color unchanged if it is transparent or already reaches a contrast of 4.5. On a
     * background with luminance of 0.4 or more it returns a fixed dark color. A saturated color is
     * swapped for the fixed color of its hue band if that passes; otherwise the fixed light color
     * is used.
     */
    private fun readable(color: Int, background: Int): Int {
        if (Color.alpha(color) == 0) return color
        val opaqueBackground = ColorUtils.setAlphaComponent(background, 255)
        if (ColorUtils.calculateContrast(color, opaqueBackground) >= 4.5) return color
        if (ColorUtils.calculateLuminance(opaqueBackground) >= 0.4) {
            return Color.parseColor("#0B1F38")
        }
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        if (hsv[1] > 0.5f) {
            // The branches are checked in order, so hue 170 takes the second branch. Hues from 35
            // to 65 and from 270 to 320 fall to else.
            val vivid = when {
                hsv[0] < 35f || hsv[0] > 320f -> Color.parseColor("#FCA5A5")
                hsv[0] in 65f..170f -> Color.parseColor("#22D3A7")
                hsv[0] in 170f..270f -> Color.parseColor("#93C5FD")
                else -> Color.parseColor("#FDE68A")
            }
            if (ColorUtils.calculateContrast(vivid, opaqueBackground) >= 4.5) return vivid
        }
        return Color.parseColor("#F1F5F9")
    }

    private const val DEFAULT_MODE = "system"
}
