/*
 * Lets the user pick a text-to-speech voice for workouts and applies that choice to a speech
 * engine. show builds a dialog and creates its own TextToSpeech instance. Once that engine reports
 * ready, the dialog lists its voices for the current app language as radio rows, and tapping a row
 * selects it and speaks a random sample phrase. Save writes the voice name to shared preferences
 * under a key built from the default engine and the language code; apply later reads that key,
 * falling back to an older per-language entry, and sets the matching voice on a caller's engine.
 * The dialog and speech callbacks share local state inside show, guarded by a closed flag and a
 * preview counter.
 */
package ru.selmevo.healthconnectinspector

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.Locale

object WorkoutVoiceSettings {
    private fun prefs(context: Context) =
        context.getSharedPreferences("workout_voice", Context.MODE_PRIVATE)

    /**
     * Builds keys of the form voice:<engine>:<code>, so a voice saved under one engine or app
     * language is not found under another. Saving and reading only match when both use the same
     * default engine and language.
     */
    private fun key(context: Context, tts: TextToSpeech): String {
        return "voice:${tts.defaultEngine}:${AppLanguage.currentCode(context)}"
    }

    /**
     * Returns the saved voice name, or null when neither the current key nor the older entry
     * exists. Example: with no current key, no gender stored and language ru, it reads the entry
     * ru:female.
     */
    private fun selected(context: Context, tts: TextToSpeech): String? {
        val values = prefs(context)
        values.getString(key(context, tts), null)?.let { return it }
        // Fallback to the older per-language gender preference.
        val language = AppLanguage.currentCode(context)
        val oldGender = values.getString("gender", "female")
        return values.getString("$language:$oldGender", null)
    }

    /**
     * Changes the voice only when the saved name belongs to a voice of the current app language.
     * When nothing is saved, the name is unknown, or the engine returns no voice list, the engine
     * keeps the voice it already has. The code goes through Locale first, so only its language
     * part is compared.
     */
    fun apply(context: Context, tts: TextToSpeech) {
        val name = selected(context, tts)
        val language = Locale.forLanguageTag(AppLanguage.currentCode(context)).language
        val voice = tts.voices
            ?.filter { it.locale.language == language }
            ?.firstOrNull { it.name == name }
        if (voice != null) tts.setVoice(voice)
    }

    fun show(context: Context) {
        val russian = AppLanguage.currentCode(context) == "ru"
        val preferences = prefs(context)
        val dialog = Dialog(context, R.style.FitMeDialogTheme)
        dialog.window?.let(AppAppearance::install)
        // State shared by the dialog and text-to-speech callbacks.
        var speech: TextToSpeech? = null
        // Set once the dialog is dismissed; the init listener and the progress reports check it so
        // they stop touching the views of a closed dialog.
        var closed = false
        var voices: List<Voice> = emptyList()
        // selectedIndex indexes voices, with -1 meaning no row. previewIndex is the last phrase
        // spoken, so the next preview can avoid it. previewId counts previews so callbacks from an
        // older utterance can tell they are stale.
        var selectedIndex = -1
        var previewIndex = -1
        var previewId = 0
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 18), dp(context, 12), dp(context, 18), dp(context, 12))
            background = StandardUi.dialogBackground(context)
        }
        val title = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val titleIcon = ImageView(context).apply {
            setImageResource(R.drawable.voice_header_approved)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        title.addView(titleIcon, LinearLayout.LayoutParams(dp(context, 46), dp(context, 46)).apply {
            marginEnd = dp(context, 12)
        })
        title.addView(label(context, tr("Голос тренировки", "Workout voice"), 22f, 700), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        title.addView(ImageButton(context).apply {
            setImageResource(R.drawable.voice_close_approved)
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = ColorDrawable(Color.TRANSPARENT)
            setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16))
            translationY = -dp(context, 10).toFloat()
            contentDescription = tr("Закрыть", "Close")
            setOnClickListener { dialog.dismiss() }
        }, LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)))
        layout.addView(title)
        val guide = label(context, tr("Нажмите на голос, чтобы выбрать его и сразу послушать.", "Tap a voice to select it and hear a preview."))
        layout.addView(guide, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(context, 10)
            bottomMargin = dp(context, 12)
        })
        val status = label(context, tr("Загрузка голосов…", "Loading voices…"), 12f)
        status.setTextColor(0xFF7485B9.toInt())
        layout.addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(context, 6) })
        val group = RadioGroup(context).apply { orientation = RadioGroup.VERTICAL }
        // The fixed 220 dp height holds only while voices load; the init listener resizes the
        // scroll once the row count is known.
        val scroll = ScrollView(context).apply { addView(group); isFillViewport = false }
        layout.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 220)))

        // Stays hidden until the first tap on a voice, when play makes it visible.
        val preview = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
            background = StandardUi.shape(context, 0xFFE7F4FF.toInt(), 10)
            visibility = View.GONE
        }
        preview.addView(ImageView(context).apply {
            setImageResource(R.drawable.voice_speaker_approved)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }, LinearLayout.LayoutParams(dp(context, 34), dp(context, 34)).apply { marginEnd = dp(context, 14) })
        val previewText = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val playingLabel = label(context, tr("Сейчас звучит", "Playing"), 12f).apply { setTextColor(0xFF7485B9.toInt()) }
        val playingUtterance = label(context, "", 16f, 600)
        previewText.addView(playingLabel)
        previewText.addView(playingUtterance, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 4) })
        preview.addView(previewText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        layout.addView(preview, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) })

        val hint = label(context, tr("Нажмите ещё раз — прозвучит другая реплика.", "Tap again to hear a different phrase."), 12f)
        hint.setTextColor(0xFF7485B9.toInt())
        layout.addView(hint, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8); bottomMargin = dp(context, 8) })

        val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(Button(context).apply {
            text = tr("Отмена", "Cancel")
            StandardUi.dialogActionButton(this, true)
            setOnClickListener { dialog.dismiss() }
        }, LinearLayout.LayoutParams(0, dp(context, 48), 1f).apply { marginEnd = dp(context, 6) })
        // Starts disabled and is enabled once restoreFocus finds a voice or a row is tapped.
        val save = Button(context).apply { text = tr("Сохранить", "Save"); StandardUi.dialogActionButton(this, false); isEnabled = false }
        buttons.addView(save, LinearLayout.LayoutParams(0, dp(context, 48), 1f))
        layout.addView(buttons)

        dialog.setContentView(ScrollView(context).apply { addView(layout) })
        // Sizes the window once it exists on show: 94% of the screen width, so a 1080 px wide
        // display gives 1015 px, with a dimmed backdrop.
        dialog.setOnShowListener {
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                attributes = attributes.apply {
                    width = (context.resources.displayMetrics.widthPixels * 0.94f).toInt()
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                    dimAmount = 0.55f
                }
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
        // Progress callbacks are posted through this main-looper handler so view updates run on
        // the UI thread; the dismiss listener clears whatever is still queued.
        val handler = Handler(Looper.getMainLooper())
        val languagePhrases = previewPhrases(AppLanguage.currentCode(context))
        // Redraws each row's icons from selectedIndex: the "on" radio icon for the selected row
        // and "off" for the rest, plus a trailing wave icon only while the selected row's preview
        // is playing. Rows are created without the default radio button, so these compound
        // drawables are the only selection marker. Every child of the group is cast to
        // RadioButton.
        fun refreshVoiceRows(group: RadioGroup, context: Context, selectedIsPlaying: Boolean = false) {
            repeat(group.childCount) { position ->
                val radio = group.getChildAt(position) as RadioButton
                val isSelected = position == selectedIndex
                val radioIcon = context.getDrawable(if (isSelected) R.drawable.voice_radio_on_approved else R.drawable.voice_radio_off_approved)?.apply {
                    setBounds(0, 0, dp(context, 22), dp(context, 22))
                }
                val waveIcon = if (isSelected && selectedIsPlaying) context.getDrawable(R.drawable.voice_wave_approved)?.apply {
                    setBounds(0, 0, dp(context, 24), dp(context, 24))
                } else null
                radio.setCompoundDrawablesRelative(radioIcon, null, waveIcon, null)
            }
        }

        // Checks the row of the saved voice if there is one, otherwise the row of the voice the
        // engine is using now. If neither is among voices, selectedIndex stays -1, nothing is
        // checked, and Save stays disabled.
        fun restoreFocus(group: RadioGroup, context: Context) {
            val saved = speech?.let { selected(context, it) }
            selectedIndex = voices.indexOfFirst { it.name == saved }
            if (selectedIndex < 0) selectedIndex = voices.indexOfFirst { it.name == speech?.voice?.name }
            if (selectedIndex >= 0) group.check(group.getChildAt(selectedIndex).id)
            refreshVoiceRows(group, context)
        }
        // Selects the tapped row and speaks a new phrase with that voice. previewId is incremented
        // and captured as playback, so only this call's callbacks update the views. Stopping first
        // and queueing with QUEUE_FLUSH cuts off any earlier preview.
        fun play(index: Int) {
            val item = voices.getOrNull(index) ?: return
            selectedIndex = index
            group.check(group.getChildAt(index).id)
            save.isEnabled = true
            refreshVoiceRows(group, context)
            previewId++
            val playback = previewId
            speech?.stop()
            speech?.setVoice(item)
            // Leaves out the previous phrase so a repeat tap sounds different. With four phrases
            // and previewIndex 2, it picks among 0, 1 and 3; on the first tap previewIndex is -1,
            // so every phrase is a candidate.
            val availablePhrases = languagePhrases.indices.filter { it != previewIndex }
            previewIndex = availablePhrases.random()
            val utterance = languagePhrases[previewIndex]
            preview.visibility = View.VISIBLE
            playingUtterance.text = "«$utterance»"
            status.text = tr("Подготовка реплики…", "Preparing preview…"); playingLabel.text = status.text
            // A new listener replaces the old one on each play. report posts to the main thread
            // and drops the update when the dialog is closed or a newer preview has started.
            speech?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                private fun report(message: String, playing: Boolean) {
                    handler.post {
                        if (closed || previewId != playback) return@post
                        status.text = message
                        playingLabel.text = message
                        refreshVoiceRows(group, context, playing)
                    }
                }
                override fun onStart(utteranceId: String) { report(tr("Сейчас звучит", "Playing"), true) }
                override fun onDone(utteranceId: String) { report(tr("Пример реплики", "Sample phrase"), false) }
                @Deprecated("TTS callback") override fun onError(utteranceId: String) {
                    report(tr("Не удалось озвучить. Проверьте голос и подключение.", "Could not play. Check voice and connection."), false)
                }
            })
            // The utterance id carries the playback number, which keeps each preview's id
            // distinct.
            val result = speech?.speak(
                utterance,
                TextToSpeech.QUEUE_FLUSH,
                null,
                "voice-preview-$playback",
            )
            // An immediate ERROR result means the request was not queued, so the failure text is
            // set here directly rather than through the listener.
            if (result == TextToSpeech.ERROR) {
                status.text = tr("Не удалось воспроизвести голос", "Could not play voice")
                playingLabel.text = status.text
            }
        }
        // Runs on every way the dialog closes. It marks the dialog closed and bumps previewId
        // before stopping speech, so late reports are dropped. It then releases this dialog's
        // engine and removes posted updates still waiting on the handler.
        dialog.setOnDismissListener {
            closed = true
            previewId++
            speech?.stop()
            speech?.shutdown()
            handler.removeCallbacksAndMessages(null)
        }
        // Stores the selected voice name under the key for this dialog's engine and language; the
        // stored choice is used when apply is next called. With no selected row it does nothing
        // and the dialog stays open.
        save.setOnClickListener {
            val item = voices.getOrNull(selectedIndex) ?: return@setOnClickListener
            speech?.let { preferences.edit().putString(key(context, it), item.name).apply() }
            Toast.makeText(context, tr("Сохранено. Голос применяется со следующего запуска тренировки.", "Saved. Voice applies to the next workout start."), Toast.LENGTH_LONG).show()
            dialog.dismiss()
        }
        dialog.show()

        // The listener reads speech, which is assigned when this constructor returns, so it relies
        // on the engine reporting ready after that assignment. If the dialog was already
        // dismissed, it returns without building rows.
        speech = TextToSpeech(context.applicationContext) init@{ initStatus: Int ->
            if (closed) return@init
            val locale = Locale.forLanguageTag(AppLanguage.currentCode(context))
            speech?.setLanguage(locale)
            // Voices that work offline come first, because false sorts before true; each group is
            // then ordered by name. When init fails, the list is empty and the no-voices message
            // is shown.
            voices = if (initStatus == TextToSpeech.SUCCESS) speech?.voices.orEmpty()
                .filter { it.locale.language == locale.language }
                .sortedWith(compareBy<Voice>({ it.isNetworkConnectionRequired }, { it.name }))
            else emptyList()
            group.removeAllViews()
            voices.forEachIndexed { index, voice ->
                val button = RadioButton(context).apply {
                    id = View.generateViewId()
                    // Rows are numbered from 1 in sorted order, not named after the voice. A
                    // second line is added when the voice needs a network connection.
                    text = "${tr("Голос ", "Voice ")}${index + 1}" + if (voice.isNetworkConnectionRequired) tr("\nНужен интернет", "\nRequires internet") else ""
                    textSize = 16f; AppTypography.applyTypeface(this, 600); minHeight = dp(context, 48); gravity = Gravity.CENTER_VERTICAL
                    includeFontPadding = false
                    setButtonDrawable(null)
                    compoundDrawablePadding = dp(context, 16)
                    setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10))
                    background = StateListDrawable().apply {
                        addState(intArrayOf(android.R.attr.state_checked),
                            StandardUi.shape(context, 0xFFEAF5FF.toInt(), 8, true).apply {
                                setStroke(dp(context, 1), context.getColor(R.color.brand_blue))
                            })
                        addState(intArrayOf(), StandardUi.shape(context, context.getColor(R.color.brand_surface), 8, true))
                    }
                    setTextColor(context.getColor(R.color.brand_ink))
                    // Each row captures its own index, which play uses to look up the voice in
                    // voices.
                    setOnClickListener { play(index) }
                }
                group.addView(button, RadioGroup.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 6) })
            }
            // Fits the list to its rows at 54 dp each, capped at 220 dp: 3 voices give 162 dp, 5
            // or more give 220 dp, and an empty list still keeps 48 dp for layout.
            scroll.layoutParams = LinearLayout.LayoutParams(-1, dp(context, if (voices.size > 4) 220 else (voices.size * 54).coerceAtLeast(48)))
            restoreFocus(group, context)
            // Save stays disabled until a voice is restored or tapped; the restored row is only
            // checked, and nothing is spoken.
            save.isEnabled = selectedIndex >= 0
            status.visibility = if (voices.isEmpty()) View.VISIBLE else View.GONE
            status.text = if (voices.isEmpty()) tr("Нет голосов этого языка. Установите их в системных настройках синтеза речи.", "No voices for this language. Install them in system text-to-speech settings.") else tr("Доступные голоса:", "Available voices:")
            // Keep restored focus but do not speak until the user presses a voice.
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero. Example: at density 2.75, 18 dp gives 49.5,
     * which becomes 49 px.
     */
    private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()

    private fun tr(ru: String, en: String) = UiLocalizer.ui(ru)

    /**
     * Default text style for the dialog: 15 sp at weight 400, brand ink colour, with font padding
     * off so labels line up tightly.
     */
    private fun label(context: Context, text: String, size: Float = 15f, weight: Int = 400) = TextView(context).apply {
        this.text = text; textSize = size; includeFontPadding = false
        setTextColor(context.getColor(R.color.brand_ink))
        AppTypography.applyTypeface(this, weight)
    }

    /**
     * Chooses sample phrases by language code, and any code not listed gets the English set. Every
     * list has at least four entries, so play's rule of skipping the previous phrase always leaves
     * something to pick.
     */
    private fun previewPhrases(language: String): List<String> = when (language) {
        "ru" -> listOf(
            "Давай позанимаемся!",
            "Пора пропотеть!",
            "Пробежим как Усэйн Болт!",
            "Кроссовки готовы? Тогда вперёд!",
            "Сегодня диван подождёт!",
            "Разминаемся и ловим свой ритм!",
            "Гантели соскучились. Пора встретиться!",
            "Включаем спортивный режим!",
            "Хороший день, чтобы стать чуть сильнее!",
            "Поехали! В своём темпе и с хорошим настроением!",
        )
        "es" -> listOf("¡Vamos a entrenar!", "¡Las pesas nos esperan!", "¡Encuentra tu ritmo!", "¡Hoy el sofá puede esperar!")
        "fr" -> listOf("C'est l'heure de bouger !", "Les haltères nous attendent !", "Trouvons notre rythme !", "Le canapé attendra !")
        "de" -> listOf("Zeit fürs Training!", "Die Hanteln warten auf uns!", "Finde deinen Rhythmus!", "Heute wird das Sofa warten!")
        "pt" -> listOf("Vamos treinar!", "Os halteres estão esperando!", "Encontre seu ritmo!", "Hoje o sofá pode esperar!")
        "ja" -> listOf("さあ、運動しましょう！", "ダンベルが待っています！", "自分のペースで進みましょう！", "今日はソファで休むのは後にしましょう！")
        "zh" -> listOf("一起锻炼吧！", "哑铃在等我们！", "找到自己的节奏！", "今天让沙发等一等！")
        "ar" -> listOf("هيا نتمرن!", "الأثقال تنتظرنا!", "لنجد إيقاعنا!", "الأريكة ستنتظر اليوم!")
        "id" -> listOf("Ayo berolahraga!", "Dumbel sudah menunggu!", "Temukan ritmemu!", "Hari ini sofa bisa menunggu!")
        else -> listOf("Let's work out!", "Time to break a sweat!", "Ready, trainers on, let's go!", "The sofa can wait today!", "The dumbbells missed you!", "Find your rhythm!")
    }
}
