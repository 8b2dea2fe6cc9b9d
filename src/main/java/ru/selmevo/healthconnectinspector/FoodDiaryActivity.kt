/*
 * Runs the food diary as one activity that swaps whole screens with setContentView and tracks the
 * current screen in mode: the day view from stats and renderDay, the portion picker after a photo,
 * and the upload status of one request. A photo goes from takePhoto through the camera contract
 * and decodePhoto into selectRegions. beginUpload then queues FoodDiaryWorker and follows its
 * WorkManager state until a success reloads the day. Every screen change bumps generation, and
 * coroutines started under an older value drop their results. upload holds the single work
 * observer, which stats cancels.
 */
package ru.selmevo.healthconnectinspector

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.HealthDataUpdates

/**
 * Food diary: the day's items and totals ("stats"), photo portions ("select"), the upload status
 * ("upload") and the manual entry form.
 */
class FoodDiaryActivity : ComponentActivity() {
    companion object {
        /**
         * Starts the diary; the activity itself reads the signed-in user and closes at once when
         * there is none.
         */
        fun open(context: Context) {
            context.startActivity(Intent(context, FoodDiaryActivity::class.java).apply {
                // The header button may sit in a view whose context is not an activity.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }

    /**
     * Id of the signed-in user, set in onCreate. It names the camera folder, the cached days and
     * the unique work of each request.
     */
    internal var account = 0L
    /**
     * The diary day on screen. The arrows, a finished upload and takePhoto read or change it, and
     * stats loads whatever it holds.
     */
    internal var date: LocalDate = LocalDate.now()
    /**
     * One of "stats", "select" or "upload". Back from any screen but "stats" returns to the day
     * instead of closing.
     */
    internal var mode = "stats"
    // The photo request being prepared: its id, its diary day and capture time.
    internal var id = ""
    internal var photoDate: LocalDate? = null
    internal var captured = ""
    // Bumped by every screen change, so late results of an older screen are dropped.
    internal var generation = 0
    /**
     * Set while the save or delete of an item dialog runs. Both buttons return early while it is
     * set, so only one item request runs at a time.
     */
    internal var busy = false
    /**
     * The request whose status screen is showing. Status updates for any other id are ignored, and
     * stats clears it.
     */
    internal var activeUploadId: String? = null
    /**
     * The single WorkManager observer: either the pending-draft watch in stats or the status
     * follower in beginUpload. Each of those cancels the previous one.
     */
    private var upload: Job? = null

    /**
     * The camera app writes into the Uri given at launch, and the result only says whether it did.
     * The photo is therefore read back from photoFile(id), which is why id survives recreation. A
     * cancelled shot or an undecodable file leaves the current screen unchanged.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val bitmap = if (taken) decodePhoto(photoFile(id)) else null
        if (bitmap != null) selectRegions(bitmap)
    }

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppAppearance.wrap(newBase))

    /**
     * The camera may outlive this activity instance, so the pending photo's id, day and capture
     * time are saved with the state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photoId", id)
        outState.putString("photoDate", photoDate?.toString())
        outState.putString("photoCaptured", captured)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppAppearance.install(window)
        // Restored before the sign-in check, so a camera result arriving after recreation still
        // finds its file.
        savedInstanceState?.let { state ->
            id = state.getString("photoId", "")
            photoDate = state.getString("photoDate")?.let(LocalDate::parse)
            captured = state.getString("photoCaptured", "")
        }
        // Without a signed-in user the activity finishes without building any screen. finish
        // returns Unit, so this also leaves onCreate.
        account = AuthSession.user?.id ?: return finish()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back from the portion picker or the status screen goes to the day through stats,
            // which also cancels the upload observer.
            override fun handleOnBackPressed() = if (mode == "stats") finish() else stats()
        })
        stats()
        // Changes made before the screen opened are already in the first load.
        val last = Ref.LongRef().apply { element = HealthDataUpdates.changes.value?.revision ?: 0L }
        lifecycleScope.launch { observeHealthSync(last) }
    }

    /**
     * Shows the diary day in two passes: first the cached copy and the local drafts, then the
     * server's copy, which also refreshes the cache. Pending drafts are queued again and watched.
     * A failed fetch keeps the cached view with the error above it.
     */
    internal fun stats() {
        mode = "stats"; activeUploadId = null; upload?.cancel()
        // The number this load belongs to. Every render below checks that it still matches, so a
        // day the user has left never draws over the new screen.
        val current = ++generation
        // Taken once, so a date change during the fetch cannot mix two days in one render.
        val day = date
        lifecycleScope.launch {
            val store = FoodDiaryStore(this@FoodDiaryActivity)
            try {
                val cached = withContext(Dispatchers.IO) { store.cachedDay(account, day.toString()) }
                val drafts = withContext(Dispatchers.IO) { loadPendingDrafts() }
                // Drafts left pending, for example by a restart, are queued again; KEEP leaves queued ones alone.
                val pending = drafts.filter { it.state == "pending" }
                pending.forEach { FoodDiaryWorker.enqueue(this@FoodDiaryActivity, it.id, account) }
                // Once one is sent, the day still shown reloads without its pending row (the next screen cancels this).
                if (pending.isNotEmpty() && current == generation) upload = launch {
                    // Each pending draft has its own unique work flow, and the merged flow ends
                    // the wait at the first success among them. With three pending drafts, the
                    // first one sent calls stats, which queues the other two again and starts a
                    // new watch.
                    merge(*pending.map { WorkManager.getInstance(this@FoodDiaryActivity).getWorkInfosForUniqueWorkFlow("food-$account-${it.id}") }.toTypedArray())
                        .first { infos -> infos.any { it.state == WorkInfo.State.SUCCEEDED } }
                    if (current == generation) stats()
                }
                // With a null cache this renders only the day header, the action buttons and the
                // drafts, with no totals.
                if (current == generation) renderDay(day, cached, drafts, null)
                try {
                    // A missing token fails like a 401 and lands in the catch below, so the cached
                    // view stays with an error message.
                    val token = AuthSession.accessToken ?: throw FoodApiException(401, "Не удалось выполнить запрос")
                    val body = FoodDiaryApi.request("GET", token, date = day.toString())
                    // Written before the render, so the next open of this day starts from the
                    // server's last answer.
                    withContext(Dispatchers.IO) { store.cacheDay(account, day.toString(), body) }
                    if (current == generation) renderDay(day, body, drafts, null)
                } catch (error: Exception) {
                    // Cancellation, for example when the activity ends, is rethrown before
                    // anything is drawn.
                    if (error is CancellationException) throw error
                    if (current == generation) renderDay(day, cached, drafts, UserErrors.message(error, "ui.FoodDiaryActivity"))
                }
            } finally {
                store.close()
            }
        }
    }

    /**
     * Rebuilds the whole screen from one day's server body, which may be null, and its drafts.
     * Taps lead back into stats, editItem, resumeUploadState, takePhoto or manualFood.
     */
    private fun renderDay(day: LocalDate, body: JSONObject?, drafts: List<FoodDraft>, error: String?) {
        val today = LocalDate.now()
        setContentView(screen(UiLocalizer.ui("Дневник питания"), { finish() }) {
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                // The arrows only change date and call stats; the render for the new day comes
                // from that load.
                addView(icon(R.drawable.calorie_diary_previous_approved, UiLocalizer.ui("Предыдущий день")) { date = day.minusDays(1); stats() }, LinearLayout.LayoutParams(dp(48), dp(48)))
                addView(copy(UiDateFormat.date(day.toString()), 17f, 700).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
                // There is no diary after today.
                addView(if (day < today) {
                    // The next arrow reuses the previous-day image, mirrored with scaleX. On today
                    // or a later day, a disabled icon with an empty handler takes its place.
                    icon(R.drawable.calorie_diary_previous_approved, UiLocalizer.ui("Следующий день")) { date = day.plusDays(1); stats() }.apply { scaleX = -1f }
                } else icon(R.drawable.calorie_diary_next_disabled_approved, UiLocalizer.ui("Следующий день")) {}.apply { isEnabled = false }, LinearLayout.LayoutParams(dp(48), dp(48)))
            })
            error?.let { addView(copy(it, 14f).apply { setTextColor(Color.parseColor("#B42318")) }, margins(top = 6)) }
            val entries = body?.optJSONArray("entries")
            // When entries is missing the range is 0 until 0, so the !! is never reached.
            val logs = (0 until (entries?.length() ?: 0)).map { entries!!.getJSONObject(it) }
            val items = logs.flatMap { FoodVisibleItems.from(it) }
            if (body != null) {
                // A missing or non-numeric value becomes NaN and then null, which total shows as a
                // dash.
                val intake = body.optDouble("intakeKcal", Double.NaN).takeIf { it.isFinite() }
                val spent = FoodEnergyDisplay.from(body.optJSONObject("energy"))
                val target = body.optJSONObject("nutritionTarget")
                val targetKcal = target?.optDouble("kcal", Double.NaN)?.takeIf { it.isFinite() }
                addView(LinearLayout(context).apply {
                    background = StandardUi.shape(context, context.getColor(R.color.brand_surface), 10, true)
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                    addView(total(R.drawable.calorie_diary_intake_approved, "Получено", intake), LinearLayout.LayoutParams(0, -2, 1f))
                    addView(total(R.drawable.calorie_diary_spent_approved, if (spent.partial) "Потрачено пока" else "Потрачено", spent.spent), LinearLayout.LayoutParams(0, -2, 1f))
                    addView(total(R.drawable.calorie_diary_bmr_approved, "Норма", targetKcal), LinearLayout.LayoutParams(0, -2, 1f))
                }, margins(top = 10))
                // Intake against the target; a day still running is incomplete.
                addView(View(context).apply { background = NutritionBalanceDrawable(context, NutritionBalance.indicator(targetKcal, intake, day < today)) }, margins(top = 8, height = dp(36)))
                addView(FoodMacrosTableView(context, items, target).apply { setOnClickListener { FoodMacrosChart.show(this@FoodDiaryActivity, items) } }, margins(top = 10))
            }
            addView(LinearLayout(context).apply {
                addView(action(R.drawable.calorie_diary_camera_approved, "Сфотографировать") { takePhoto() }, LinearLayout.LayoutParams(0, dp(56), 1f).apply { marginEnd = dp(8) })
                addView(action(R.drawable.calorie_diary_manual_approved, "Вручную") { manualFood() }, LinearLayout.LayoutParams(0, dp(56), 1f))
            }, margins(top = 12))
            // Only drafts filed under this day appear. Drafts in the "error" state get a different
            // title from pending ones, and a tap reopens the draft's upload state.
            drafts.filter { it.day == day.toString() }.forEach { draft ->
                val preview = draft.thumbnailBase64.takeIf { it.isNotEmpty() }?.let { decodeBase64(it) }
                addView(row(preview, UiLocalizer.ui(if (draft.state == "error") "Не удалось отправить" else "Ожидает отправки"), UserErrors.storedMessage(draft.message)) {
                    lifecycleScope.launch { resumeUploadState(draft.id) }
                }, margins(top = 8))
            }
            logs.forEach { log ->
                FoodVisibleItems.from(log).forEach { item ->
                    val grams = item.optDouble("grams", Double.NaN).takeIf { it.isFinite() }?.roundToInt()?.let { "$it ${UiLocalizer.ui("г")}" }
                    // A null kcal shows a dash, while missing grams are left out of the line. For
                    // example, grams 152.4 and kcal 210.6 give 152 and 211 with their units,
                    // joined by a dot.
                    val kcal = if (item.isNull("kcal")) "—" else "${item.optDouble("kcal").roundToInt()} ${UiLocalizer.ui("ккал")}"
                    // Each item row opens editItem with the log it came from, because the
                    // correction needs that log's requestId and revision.
                    addView(row(null, item.optString("name"), listOfNotNull(grams, kcal).joinToString(" · ")) { editItem(log, item) }, margins(top = 8))
                }
            }
            // The empty plate needs a loaded body, no visible items and no draft for the day, so a
            // failed load with no cache never shows the day as empty.
            if (body != null && items.isEmpty() && drafts.none { it.day == day.toString() }) {
                addView(ImageView(context).apply { setImageResource(R.drawable.calorie_diary_empty_plate_approved) }, margins(top = 24, height = dp(96)))
                addView(copy(UiLocalizer.ui("За этот день записей нет"), 15f).apply { gravity = Gravity.CENTER }, margins(top = 8))
            }
        })
    }

    /**
     * Starts a new photo request: a fresh id, the day shown now and its capture time. All three
     * are kept in fields for the camera callback and the saved state.
     */
    private fun takePhoto() {
        id = UUID.randomUUID().toString()
        photoDate = date
        captured = FoodCaptureTime.forDay(date).toString()
        // The authority must name a FileProvider whose paths cover this file, or getUriForFile
        // throws.
        camera.launch(FileProvider.getUriForFile(this, "$packageName.foodphotos", photoFile(id)))
    }

    /**
     * One folder per account under the internal files directory. mkdirs runs on each call, so the
     * folder exists before the camera writes.
     */
    private fun photoFile(requestId: String) = File(File(filesDir, "food-camera/$account").apply { mkdirs() }, "$requestId.jpg")

    // Camera photos are sampled down to at most 1600 px on the longer side before portions are drawn.
    private fun decodePhoto(file: File): Bitmap? {
        // A missing file has length 0, so a photo the camera never wrote gives null here.
        val bytes = file.takeIf { it.length() > 0 }?.readBytes() ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Halves the size until the longer side fits: a 4000×3000 photo goes from 1 to 2 to 4 and
        // decodes at about 1000×750.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /**
     * Shows the portion picker for a decoded photo. Both buttons save the photo with the drawn
     * regions, then hand over to beginUpload for the same id.
     */
    private fun selectRegions(bitmap: Bitmap) {
        mode = "select"; generation++
        val selection = FoodSelectionView(this, bitmap)
        val whole = Button(this).apply { text = UiLocalizer.ui("Всё фото"); StandardUi.outlinedButton(this) }
        val send = Button(this).apply { text = UiLocalizer.ui("Отправить"); StandardUi.button(this) }
        // Both buttons stay disabled during the save and come back only if it fails, so one photo
        // is saved once.
        fun save(wholeMode: Boolean) {
            whole.isEnabled = false; send.isEnabled = false
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { saveFoodPhoto(bitmap, selection.json(), wholeMode) }
                    beginUpload(id)
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    Toast.makeText(this@FoodDiaryActivity, UserErrors.message(error, "ui.FoodDiaryActivity"), Toast.LENGTH_LONG).show()
                    whole.isEnabled = true; send.isEnabled = true
                }
            }
        }
        whole.setOnClickListener { save(true) }
        // Sending selected portions needs at least one region; the whole-photo button has no such
        // check.
        send.setOnClickListener {
            if (selection.regions.isEmpty()) Toast.makeText(this, UiLocalizer.ui("Обведите хотя бы одну порцию или отправьте всё фото."), Toast.LENGTH_SHORT).show() else save(false)
        }
        // No scroll wrapper here, so the selection view can take the remaining height through its
        // weight.
        setContentView(screen(UiLocalizer.ui("Порции на фото"), { stats() }, scroll = false) {
            addView(copy(UiLocalizer.ui("Обведите каждую порцию пальцем, затем укажите долю и количество."), 14f), margins(top = 4))
            addView(selection, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(10) })
            addView(LinearLayout(context).apply {
                addView(whole, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginEnd = dp(8) })
                addView(send, LinearLayout.LayoutParams(0, dp(52), 1f))
            }, margins(top = 10))
        })
    }

    /**
     * Shows the status screen for one request and follows its unique work until it finishes.
     * Success moves the diary to the day the worker reports and reloads it. Failure refreshes the
     * stored state, then shows the error.
     */
    internal fun beginUpload(requestId: String) {
        // The bump drops any day load still running, and activeUploadId marks this screen for the
        // checks below.
        mode = "upload"; activeUploadId = requestId; generation++
        val status = FoodUploadStatusView(this, { stats() }) { lifecycleScope.launch { resumeUploadState(requestId) } }
        setContentView(screen(UiLocalizer.ui("Отправка"), { stats() }) { addView(status) })
        lifecycleScope.launch {
            val draft = withContext(Dispatchers.IO) { loadDraft(requestId) }
            val preview = draft?.thumbnailBase64?.takeIf { it.isNotEmpty() }?.let { decodeBase64(it) }
            // The draft's thumbnail and day fill the status view only if this request's screen is
            // still showing.
            if (activeUploadId == requestId) status.setPhoto(preview, UiDateFormat.date(draft?.day.orEmpty()), preview != null)
            updateUploadState(requestId, status)
        }
        FoodDiaryWorker.enqueue(this, requestId, account)
        // The previous observer, whether a pending-draft watch or an older request, is cancelled
        // before this one starts.
        upload?.cancel()
        // The flow emits on every state change. The newest unfinished info wins, otherwise the
        // last one, and an empty list is skipped.
        upload = lifecycleScope.launch {
            WorkManager.getInstance(this@FoodDiaryActivity).getWorkInfosForUniqueWorkFlow("food-$account-$requestId").collect { infos ->
                val info = infos.firstOrNull { !it.state.isFinished } ?: infos.lastOrNull() ?: return@collect
                // Emissions that arrive after the screen changed are ignored rather than drawn.
                if (mode != "upload" || activeUploadId != requestId) return@collect
                when (info.state) {
                    WorkInfo.State.SUCCEEDED -> {
                        // The day the item went into is shown.
                        info.outputData.getString("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }?.let { date = it }
                        stats()
                    }
                    WorkInfo.State.RUNNING -> status.showState(FoodUploadStatusView.State.PROCESSING)
                    // Failed and cancelled work both refresh the stored state and show the error,
                    // from which the status view offers a retry.
                    WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> {
                        updateUploadState(requestId, status)
                        status.showState(FoodUploadStatusView.State.ERROR)
                    }
                    else -> status.showState(FoodUploadStatusView.State.WAITING)
                }
            }
        }
    }

    /** Opens the manual entry form; a failed manual draft reopens with its values and message. */
    internal fun manualFood(draft: FoodDraft? = null) {
        val previous = draft?.let { runCatching { JSONObject(it.payload) }.getOrNull() }
        val day = draft?.day?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: date
        // A retried draft keeps its request id, so the retry goes out under the id it was stored
        // with.
        val requestId = draft?.id ?: UUID.randomUUID().toString()
        lateinit var dialog: AlertDialog
        val form = ManualFoodForm(this, day) { dialog.dismiss() }
        previous?.let { form.name.setText(it.optString("name")); form.grams.setText(it.optString("grams")) }
        draft?.message?.takeIf { it.isNotBlank() }?.let { form.status.text = UserErrors.storedMessage(it) }
        dialog = FitMeDialogBuilder(this, false).setView(form).create()
        form.cancel.setOnClickListener { dialog.dismiss() }
        form.submit.setOnClickListener {
            val name = form.name.text.toString().trim()
            // A comma counts as the decimal point, so "150,5" becomes 150.5. Zero, negative and
            // non-finite weights are refused.
            val grams = form.grams.text.toString().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }
            if (name.isEmpty()) { form.status.text = UiLocalizer.ui("Укажите название еды или напитка."); return@setOnClickListener }
            if (grams == null) { form.status.text = UiLocalizer.ui("Укажите съеденный вес в граммах."); return@setOnClickListener }
            // Locked while the request runs; manualFoodSubmit unlocks it on failure.
            form.name.isEnabled = false; form.grams.isEnabled = false
            form.submit.isEnabled = false; form.cancel.isEnabled = false; form.close.isEnabled = false
            // Back presses and taps outside cannot close the dialog while the request runs.
            dialog.setCancelable(false)
            form.status.text = UiLocalizer.ui("Оцениваем калорийность…")
            val body = JSONObject().put("requestId", requestId).put("date", day.toString())
                .put("capturedAt", FoodCaptureTime.forDay(day).toString()).put("mode", "manual").put("name", name).put("grams", grams)
            // A retried draft is passed on unchanged; a new entry starts as pending with an empty
            // message.
            val entry = draft ?: FoodDraft(requestId, account, body.toString(), "pending", "", day.toString())
            lifecycleScope.launch { manualFoodSubmit(dialog, day, requestId, form.status, form.name, form.grams, form, body, entry) }
        }
        dialog.show()
    }

    /**
     * Keeps the request on the phone, then sends it: a refused one is marked as an error, so the
     * diary can reopen it.
     */
    internal suspend fun sendManualFood(requestId: String, body: JSONObject, draft: FoodDraft) {
        // The request is stored before it is sent, so it stays on the phone even when the send
        // fails; use closes the store afterwards.
        FoodDiaryStore(this).use { store ->
            store.put(requestId, draft.user, body)
            try {
                foodResultRequest("POST", body)
            } catch (error: Exception) {
                // Cancellation is rethrown without marking the draft, so the draft keeps its
                // previous state.
                if (error !is CancellationException) store.update(requestId, draft.user, "error", UserErrors.message(error))
                throw error
            }
            store.update(requestId, draft.user, "ready")
        }
    }

    internal suspend fun foodResultRequest(method: String, body: JSONObject): JSONObject =
        FoodDiaryApi.request(method, AuthSession.accessToken ?: throw FoodApiException(401, "Не удалось выполнить запрос"), body)

    /** Portion correction of one item: name, weight and calories per 100 g, or its removal. */
    private fun editItem(log: JSONObject, item: JSONObject) {
        // Weight must be positive to give a per-100 g value, but calories may be zero. For
        // example, 200 g at 300 kcal puts 150 per 100 g in the form.
        val grams = item.optDouble("grams", Double.NaN).takeIf { it.isFinite() && it > 0 }
        val kcal = item.optDouble("kcal", Double.NaN).takeIf { it.isFinite() }
        val per100 = if (grams != null && kcal != null) kcal / grams * 100 else null
        lateinit var dialog: AlertDialog
        val form = FoodPortionForm(this, null, UiLocalizer.ui("Оценка AI") + ": ${grams?.roundToInt() ?: "—"} ${UiLocalizer.ui("г")} · ${kcal?.roundToInt() ?: "—"} ${UiLocalizer.ui("ккал")}") { dialog.dismiss() }
        fun number(text: CharSequence) = text.toString().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 }
        fun summary() {
            // The total follows both fields: 250 g at 150 per 100 g shows 375, and an empty or
            // invalid field shows a dash.
            val total = number(form.weight.text)?.let { weight -> number(form.calories.text)?.let { weight * it / 100 } }
            form.setSummary(total?.let { "${it.roundToInt()} ${UiLocalizer.ui("ккал")}" } ?: "—", total != null)
        }
        // Keeps slider and field linked both ways. A typed value moves the slider, clamped to its
        // maximum, so 650 g puts the slider at 500 while the field keeps 650. Progress set from
        // code reports user as false, so it never writes back into the field and no loop starts.
        fun follow(slider: SeekBar, field: android.widget.EditText, maximum: Int) {
            slider.max = maximum
            slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, user: Boolean) { if (user) field.setText(progress.toString()) }
                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
            field.doAfterTextChanged { text -> number(text ?: "")?.let { slider.progress = it.roundToInt().coerceIn(0, maximum) }; summary() }
        }
        follow(form.slider, form.weight, 500)
        follow(form.calorieSlider, form.calories, 1000)
        form.name.setText(item.optString("name"))
        grams?.let { form.weight.setText(it.roundToInt().toString()) }
        per100?.let { form.calories.setText(it.roundToInt().toString()) }
        summary()
        dialog = FitMeDialogBuilder(this, false).setView(form).create()
        // The generation when the dialog opened. A save that finishes after a screen change
        // neither closes the dialog nor reloads.
        val started = generation
        form.cancel.setOnClickListener { dialog.dismiss() }
        form.delete.setOnClickListener {
            if (busy) return@setOnClickListener
            busy = true; form.delete.isEnabled = false
            lifecycleScope.launch {
                // The delete outcome arrives through two callbacks: success closes the dialog and
                // reloads, while failure shows the message and enables delete again.
                removeFoodRequest(log, item, started, { dialog.dismiss(); stats() }) { message -> form.setSummary(message, false); form.delete.isEnabled = true }
            }
        }
        form.save.setOnClickListener {
            val weight = number(form.weight.text)
            val calories = number(form.calories.text)
            if (busy || weight == null || calories == null) return@setOnClickListener
            busy = true; form.save.isEnabled = false
            lifecycleScope.launch {
                try {
                    // The PUT carries the log's requestId and revision along with the item id.
                    // kcal is the total for the new weight: weight × per-100 value / 100.
                    foodResultRequest("PUT", JSONObject().put("requestId", log.getString("requestId")).put("itemId", item.getInt("id"))
                        .put("revision", log.optInt("revision", 0)).put("name", form.name.text.toString().trim()).put("grams", weight).put("kcal", weight * calories / 100))
                    busy = false
                    if (started == generation) { dialog.dismiss(); stats() }
                } catch (error: Exception) {
                    // busy is cleared before the cancellation check, so a cancelled save does not
                    // block later taps.
                    busy = false
                    if (error is CancellationException) throw error
                    form.setSummary(UserErrors.message(error, "ui.FoodDiaryActivity"), false); form.save.isEnabled = true
                }
            }
        }
        dialog.show()
    }

    /**
     * A column with the back icon and title row, followed by the content. With scroll set it is
     * wrapped in a ScrollView; the photo picker takes the bare column.
     */
    private fun screen(title: String, back: () -> Unit, scroll: Boolean = true, content: LinearLayout.() -> Unit): View {
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(16))
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(icon(R.drawable.calorie_diary_back_approved, UiLocalizer.ui("Назад"), back), LinearLayout.LayoutParams(dp(48), dp(48)))
                addView(copy(title, 22f, 700), LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
            })
            content()
        }
        return if (scroll) ScrollView(this).apply { addView(column) } else column
    }

    private fun total(icon: Int, label: String, kcal: Double?) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(ImageView(context).apply { setImageResource(icon); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(dp(28), dp(28)))
        addView(copy(UiLocalizer.ui(label), 12f).apply { gravity = Gravity.CENTER })
        addView(copy("${kcal?.roundToInt() ?: "—"} ${UiLocalizer.ui("ккал")}", 16f, 700).apply { gravity = Gravity.CENTER })
    }

    /**
     * A tappable diary row: an optional 48 dp preview, the title, a detail line left out when
     * empty, and the edit icon at the end.
     */
    private fun row(preview: Bitmap?, title: String, detail: String, onClick: () -> Unit) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        background = StandardUi.shape(context, context.getColor(R.color.brand_surface), 10, true)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        setOnClickListener { onClick() }
        preview?.let { addView(ImageView(context).apply { setImageBitmap(it); scaleType = ImageView.ScaleType.CENTER_CROP }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(10) }) }
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(copy(title, 15f, 700))
            if (detail.isNotEmpty()) addView(copy(detail, 13f).apply { setTextColor(context.getColor(R.color.brand_text_secondary)) })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(ImageView(context).apply { setImageResource(R.drawable.calorie_diary_edit_approved) }, LinearLayout.LayoutParams(dp(20), dp(20)))
    }

    private fun action(icon: Int, label: String, onClick: () -> Unit) = LinearLayout(this).apply {
        gravity = Gravity.CENTER
        background = StandardUi.shape(context, context.getColor(R.color.brand_action_surface), 10, true)
        contentDescription = UiLocalizer.ui(label)
        setOnClickListener { onClick() }
        addView(ImageView(context).apply { setImageResource(icon); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(8) })
        addView(copy(UiLocalizer.ui(label), 15f, 700))
    }

    /**
     * Callers size the button at 48 dp, and the 12 dp padding leaves 24 dp for the image.
     */
    private fun icon(asset: Int, description: String, onClick: () -> Unit) = ImageButton(this).apply {
        setImageResource(asset); background = null; scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(dp(12), dp(12), dp(12), dp(12)); contentDescription = description
        setOnClickListener { onClick() }
    }

    private fun copy(value: String, size: Float, weight: Int = 400) = TextView(this).apply {
        text = value; textSize = size; includeFontPadding = false
        AppTypography.applyTypeface(this, weight)
        setTextColor(context.getColor(R.color.brand_ink))
    }

    private fun margins(top: Int = 0, height: Int = -2) = LinearLayout.LayoutParams(-1, height).apply { topMargin = dp(top) }

    /**
     * A bad Base64 string or undecodable bytes give null, so the row or status view shows no
     * preview.
     */
    private fun decodeBase64(value: String): Bitmap? =
        runCatching { Base64.decode(value, Base64.NO_WRAP).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()

    /**
     * Rounds to the nearest pixel: at density 2.625, 3 dp is 7.875 + 0.5, which gives 8 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
