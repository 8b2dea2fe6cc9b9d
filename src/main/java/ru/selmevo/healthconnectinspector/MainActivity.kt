package ru.selmevo.healthconnectinspector

import android.animation.Animator
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.credentials.CredentialManager
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.selmevo.healthconnectinspector.sync.DailySummaryResponse
import ru.selmevo.healthconnectinspector.sync.GoogleAuthApiClient
import ru.selmevo.healthconnectinspector.sync.TrainingPlanDay

class MainActivity : ComponentActivity() {

    internal val scope: CoroutineScope get() = lifecycleScope
    internal val apiClient = GoogleAuthApiClient()
    internal val credentialManager by lazy { CredentialManager.create(this) }

    internal lateinit var authGate: View
    internal lateinit var authStatus: TextView
    internal lateinit var googleSignInButton: Button
    internal lateinit var reviewSignInButton: Button
    internal lateinit var statusView: TextView
    internal lateinit var resultView: TextView
    private lateinit var appContent: View
    private lateinit var accountName: TextView
    private lateinit var reviewAccountBanner: TextView
    private lateinit var tabAdminButton: View
    internal lateinit var statisticsTabButton: View
    internal lateinit var rootScroll: ScrollView
    internal lateinit var historyCalendarGrid: GridLayout
    internal lateinit var historyDateInput: EditText
    internal lateinit var historyTableContainer: LinearLayout
    internal lateinit var statisticsTableContainer: LinearLayout
    internal lateinit var statisticsChartContainer: LinearLayout
    // Tab content by id, each with the tab-bar button that opens it.
    private lateinit var tabs: List<Pair<View, View>>
    internal var activeTab = R.id.currentStateTab

    internal var authenticatedAppStarted = false
    internal var profileDialog: AlertDialog? = null
    internal var requiredProfileDialog: Dialog? = null
    internal var reportedOpenUser: Long? = null
    internal var appOpenReportInFlight = false

    override fun attachBaseContext(newBase: Context) {
        // Language and theme are applied to the activity's own context, so recreate() picks up
        // a changed choice.
        super.attachBaseContext(AppAppearance.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AppAppearance.install(window)
        authGate = findViewById(R.id.authGate)
        authStatus = findViewById(R.id.authStatus)
        googleSignInButton = findViewById(R.id.googleSignInButton)
        reviewSignInButton = findViewById(R.id.reviewSignInButton)
        statusView = findViewById(R.id.status)
        resultView = findViewById(R.id.result)
        appContent = findViewById(R.id.appContent)
        reviewAccountBanner = findViewById(R.id.reviewAccountBanner)
        tabAdminButton = findViewById(R.id.tabAdminButton)
        statisticsTabButton = findViewById(R.id.tabStatisticsButton)
        rootScroll = findViewById(R.id.rootScroll)
        historyCalendarGrid = findViewById(R.id.historyCalendarGrid)
        historyDateInput = findViewById(R.id.historyDateInput)
        historyTableContainer = findViewById(R.id.historyTableContainer)
        statisticsTableContainer = findViewById(R.id.statisticsTableContainer)
        statisticsChartContainer = findViewById(R.id.statisticsChartContainer)
        tabs = listOf(
            R.id.currentStateTab to R.id.tabCurrentStateButton,
            R.id.historyTab to R.id.tabHistoryButton,
            R.id.statisticsTab to R.id.tabStatisticsButton,
            R.id.syncTab to R.id.tabSyncButton,
            R.id.adminTab to R.id.tabAdminButton,
        ).map { (tab, button) -> findViewById<View>(tab) to findViewById<View>(button) }
        tabs.forEach { (tab, button) -> button.setOnClickListener { updateTabSelection(tab.id, true) } }
        accountName = TextView(this).apply {
            textSize = 16f
            setTextColor(getColor(R.color.brand_ink))
            AppTypography.applyTypeface(this, 600)
        }
        findViewById<LinearLayout>(R.id.appHeader).addView(accountName, 0, LinearLayout.LayoutParams(0, -2, 1f))
        reviewSignInButton.text = DemoStrings.text(AppLanguage.currentCode(this), "title")
        reviewSignInButton.setOnClickListener { showReviewSignInDialog() }
        googleSignInButton.setOnClickListener { signInWithGoogle() }
        updateAuthenticatedUi()
    }

    override fun onResume() {
        super.onResume()
        // Back from the browser: a started browser sign-in is polled until it completes.
        if (!AuthSession.isSignedIn && getSharedPreferences("browser_signin", MODE_PRIVATE).contains("state")) {
            signInWithGoogle(browser = true, resumeOnly = true)
        }
        // Back from a notification or a restart: a running workout reopens its player, and a
        // tapped notification opens what it announced.
        resumeWorkoutPlayer()
        openFromNotification()
    }

    /**
     * Shows the sign-in gate or the app for the current session; a signed-in user with an
     * incomplete profile gets the required-profile form first.
     */
    internal fun updateAuthenticatedUi() {
        val user = AuthSession.user
        if (!AuthSession.isSignedIn || user == null) {
            authGate.visibility = View.VISIBLE
            appContent.visibility = View.GONE
            googleSignInButton.isEnabled = true
            reviewSignInButton.isEnabled = true
            return
        }
        if (!AuthSession.isProfileComplete) {
            showRequiredProfileDialog(user)
            return
        }
        authGate.visibility = View.GONE
        appContent.visibility = View.VISIBLE
        accountName.text = user.displayName.ifBlank { user.email }
        tabAdminButton.visibility = if (AuthSession.isAdmin) View.VISIBLE else View.GONE
        reviewAccountBanner.visibility = if (AuthSession.isReviewAccount) View.VISIBLE else View.GONE
        reviewAccountBanner.text = DemoStrings.text(AppLanguage.currentCode(this), "banner")
        if (authenticatedAppStarted) return
        authenticatedAppStarted = true
        if (reportedOpenUser == user.id) {
            startAuthenticatedApp()
        } else if (!appOpenReportInFlight) {
            // The app starts once the open is reported; UpdateAuthenticatedUi does both.
            appOpenReportInFlight = true
            scope.launch { UpdateAuthenticatedUi(user.id, AuthSession.accessToken, this@MainActivity).run() }
        }
    }

    /** Opens the first tab of the signed-in app. */
    internal fun startAuthenticatedApp() {
        statusView.text = ""
        resultView.text = ""
        updateTabSelection(activeTab, true)
        startHomeTab()
        startTrainingTab()
        scheduleBackgroundSync()
    }

    /** Shows one tab's content and marks its button; the admin tab only for admins. */
    internal fun updateTabSelection(tab: Int, scrollToTop: Boolean) {
        val shown = if (tab == R.id.adminTab && !AuthSession.isAdmin) R.id.currentStateTab else tab
        activeTab = shown
        tabs.forEach { (content, button) ->
            content.visibility = if (content.id == shown) View.VISIBLE else View.GONE
            button.isSelected = content.id == shown
        }
        if (scrollToTop) rootScroll.scrollTo(0, 0)
        if (shown == R.id.statisticsTab) showStatisticsTab()
        if (shown == R.id.adminTab) loadAdminStatistics()
        if (shown == R.id.syncTab) showSyncTab()
    }

    /** Clears the signed-in session and this device's per-account preferences. */
    internal fun clearLocalAccountData() {
        AuthSession.clear()
        getSharedPreferences("fitme360", Context.MODE_PRIVATE).edit().clear().apply()
        reportedOpenUser = null
        profileDialog?.dismiss()
        profileDialog = null
    }

    internal fun friendlyErrorMessage(error: Throwable): String = UserErrors.message(error)

    // Callers use both forms; on the JVM they would be one method, so this one is renamed there.
    @JvmName("throwableFriendlyErrorMessage")
    internal fun Throwable.friendlyErrorMessage(): String = friendlyErrorMessage(this)

    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /** A view at work is dimmed and takes no taps until it is done. */
    internal fun setViewProgress(view: View, inProgress: Boolean) {
        view.isEnabled = !inProgress
        view.alpha = if (inProgress) 0.55f else 1f
    }

    @JvmName("viewSetViewProgress")
    internal fun View.setViewProgress(inProgress: Boolean) = setViewProgress(this, inProgress)

    internal fun setButtonProgress(ids: List<Int>, inProgress: Boolean) {
        ids.forEach { id -> findViewById<View>(id)?.let { setViewProgress(it, inProgress) } }
    }

    private fun showReviewSignInDialog() {
        val language = AppLanguage.currentCode(this)
        fun text(key: String) = DemoStrings.text(language, key)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(16))
        }
        val close = ImageButton(this).apply {
            setImageResource(R.drawable.ic_action_close)
            background = null
            contentDescription = FitMeDialogBuilder.closeText(this@MainActivity)
        }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@MainActivity).apply {
                this.text = text("title")
                textSize = 20f
                setTextColor(getColor(R.color.brand_ink))
                AppTypography.applyTypeface(this, 700)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(close, LinearLayout.LayoutParams(dp(44), dp(44)))
        })
        root.addView(TextView(this).apply {
            this.text = text("description")
            setTextColor(getColor(R.color.brand_text_secondary))
            setPadding(0, dp(6), 0, dp(10))
        })
        val login = EditText(this).apply {
            hint = text("username")
            inputType = InputType.TYPE_CLASS_TEXT
            isSingleLine = true
        }
        val password = EditText(this).apply {
            hint = text("password")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            isSingleLine = true
        }
        root.addView(login, LinearLayout.LayoutParams(-1, -2))
        root.addView(password, LinearLayout.LayoutParams(-1, -2))
        val cancel = Button(this).apply { this.text = text("cancel"); StandardUi.dialogActionButton(this, true) }
        val submit = Button(this).apply { this.text = text("signIn"); StandardUi.dialogActionButton(this, false) }
        root.addView(LinearLayout(this).apply {
            setPadding(0, dp(14), 0, 0)
            addView(cancel, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
            addView(submit, LinearLayout.LayoutParams(0, -2, 1f))
        })
        val dialog = FitMeDialogBuilder(this, false).setView(root).create()
        close.setOnClickListener { dialog.dismiss() }
        cancel.setOnClickListener { dialog.dismiss() }
        submit.setOnClickListener {
            val user = login.text.toString().trim()
            val secret = password.text.toString()
            if (user.isEmpty() || secret.isEmpty()) {
                password.error = text("required")
                return@setOnClickListener
            }
            // Everything that could start a second sign-in stays disabled until this one ends.
            submit.isEnabled = false
            cancel.isEnabled = false
            close.isEnabled = false
            dialog.setCancelable(false)
            googleSignInButton.isEnabled = false
            scope.launch { reviewSignIn(language, password, dialog, submit, cancel, close, user, secret) }
        }
        dialog.show()
    }

    private suspend fun reportVisibleAppOpen(userId: Long, token: String) {
        // The network call runs off the main thread, and any exception becomes a false result
        // instead of escaping.
        val reported = withContext(Dispatchers.IO) {
            runCatching { AppOpenReporter.report(token) }.isSuccess
        }
        // Only remember the report if the same user is still signed in
        if (reported && AuthSession.user?.id == userId) {
            reportedOpenUser = userId
        }
        // Cleared whether or not the report succeeded, so a later call can try again.
        appOpenReportInFlight = false
    }

    private fun confirmAccountDeletion() {
        GoogleAuthApiClient().deleteAccount()
    }

    private fun deleteAccountData(userId: Long) {
        FoodDiaryStore.deleteAccountData(this, userId)
    }

    companion object {
        /** Save is enabled only with a birth date, a sex and positive weight and height. */
        internal fun updateRequiredProfileValidity(
            selectedBirthDate: Ref.ObjectRef<LocalDate?>,
            selectedSex: Ref.ObjectRef<String>,
            weightInput: EditText,
            heightInput: EditText,
            saveButton: Button,
            message: TextView,
        ) {
            val weight = weightInput.text.toString().replace(',', '.').toDoubleOrNull()
            val height = heightInput.text.toString().replace(',', '.').toDoubleOrNull()
            val missing = when {
                selectedBirthDate.element == null -> "Дата рождения"
                selectedSex.element.isNullOrBlank() -> "Выберите пол"
                weight == null || weight <= 0.0 -> "Вес, кг"
                height == null || height <= 0.0 -> "Рост, см"
                else -> null
            }
            saveButton.isEnabled = missing == null
            // An error already shown for valid inputs stays until the next change.
            if (missing != null && message.text.isNullOrBlank()) message.text = UiLocalizer.ui(missing)
        }
    }

    // Statistics tab
    internal var statisticsEmptyNotice: TextView? = null
    // elapsedRealtime of the last options fetch (also set while one runs); 0 lets the next one go.
    internal var statisticsOptionsUpdatedAt = 0L
    internal var statisticsAvailable = false
    // Bumped by each build, so only the latest request's answer is shown.
    internal var statisticsRequestVersion = 0L
    internal var statisticsBestResultsMode = false
    internal var statisticsGroupByYear = false
    internal var bestResultExclusionInFlight = false
    internal var statisticsScreenInstalled = false

    // Admin tab
    internal var adminOverviewInstalled = false

    // Profile and settings
    internal var appUpdateDialog: AlertDialog? = null

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The update check lives as long as the activity; a recreated one checks again.
        scope.launch { watchAppUpdates() }
    }

    // Home tab
    internal var homeTabBuilt = false
    // Start time of the latest home load; stages of an older load stop.
    internal var homeStateLoadStarted = 0L
    // The context shown on the home tab and its summary, shared by the load's stages.
    internal var homeContext: JSONObject? = null
    internal val homeSummary = Ref.ObjectRef<DailySummaryResponse?>()
    // Time-of-day step and distance means for today's comparison.
    internal var homeBaselines: JSONObject? = null

    // Workout page
    internal val analysisVersions = mutableMapOf<Long, Int>()
    internal val analysisReady = mutableSetOf<Long>()
    internal val workoutRouteHosts = mutableMapOf<Long, LinearLayout>()
    // Registered while the activity is built, as activity results require.
    internal val workoutRouteConsent = WorkoutRouteConsent(this) { id, route -> workoutRouteHosts[id]?.let { addWorkoutRoute(it, route, null) } }
    // Set while a completed workout opened straight to its page (a best result) loads; openHomeCompletedWorkout clears it.
    internal var homeWorkoutOpening = false

    // Workout player
    internal var workoutPlayerDialog: android.app.Dialog? = null

    // Profile and settings: the header's settings button opens the profile page.
    override fun onContentChanged() {
        super.onContentChanged()
        findViewById<android.widget.ImageButton>(R.id.settingsButton)?.apply {
            contentDescription = UiLocalizer.text(this@MainActivity, "Настройки профиля")
            imageTintList = android.content.res.ColorStateList.valueOf(getColor(R.color.brand_header_action))
            setOnClickListener { openProfilePage() }
        }
    }

    // Training tab
    internal var trainingTabStarted = false
    internal var historyCalendarMonth: LocalDate = LocalDate.now().withDayOfMonth(1)
    internal var historyCalendarRenderGeneration = 0L
    internal var selectedCalendarDate: LocalDate? = null
    internal var calendarDayRequest = 0L
    internal var lastHistoryFingerprint: String? = null
    internal var lastPlannedDay: TrainingPlanDay? = null
    internal var planAdjustmentInFlight = false
    internal var resultPulse: Animator? = null
    internal var pendingFitBytes: ByteArray? = null
    // Registered with the activity; the chosen document gets pendingFitBytes.
    internal val fitSaveLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.ant.fit")
    ) { uri -> saveFitFile(uri) }

    // Sync tab
    internal var syncTabInstalled = false
    internal var processingStatusJob: Job? = null
    internal var healthSyncJob: Job? = null
    // Kept while Health Connect asks for access, so the button's action runs once it is granted.
    internal var pendingHealthPermissionAction: (() -> Unit)? = null
    internal val permissionLauncher = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted -> onHealthPermissionsResult(granted) }
    internal val stravaArchiveLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { StravaArchiveImport(this@MainActivity, uri).run() }
    }

    /** The archive's detail files: how many were sent and how many the server matched to a workout. */
    internal data class StravaDetailUploadResult(val files: Int, val matched: Int)

    // Home tab (join): the request order of the shown home context.
    internal val homeSnapshotOrder = ru.selmevo.healthconnectinspector.sync.CurrentSnapshotOrder()
}
