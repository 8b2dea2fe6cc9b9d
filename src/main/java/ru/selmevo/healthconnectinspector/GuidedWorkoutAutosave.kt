/*
 * Keeps workout completion facts and exercise feedback as JSON entries in an on-disk outbox and
 * hands each entry to WorkManager for delivery once a network is connected. persist and feedback
 * write an entry stamped with a fresh random version, and schedule enqueues unique work named
 * after the entry. deliver sends an entry, marks the session synced in preferences, and deletes
 * the entry only if its version is still the one it sent. resume rescans the signed-in user's
 * entries, monitor triggers a replacing resume when the default network becomes validated, and
 * observe lets a screen react once a session turns synced.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object GuidedWorkoutAutosave {
    /**
     * Guards every read, write and delete of outbox files; being a reentrant monitor, it lets
     * persist and removeIfUnchanged call read and write while already holding it.
     */
    private val fileLock = Any()
    /**
     * At most one deliver body runs at a time in this process, so two entries are never sent
     * concurrently.
     */
    internal val sending = Mutex()
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later reconnect
     * resumes still run.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set only after a successful registration, so monitor registers at most one callback.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Completion facts and feedback are kept as atomic JSON files in no-backup
    // storage and delivered by WorkManager once a network is available.
    private fun dir(context: Context): File =
        File(context.noBackupFilesDir, "workout-completion-outbox").also(File::mkdirs)

    /**
     * Accepts only bare names such as "facts-12-345"; a name with ".json" or any other prefix
     * throws IllegalArgumentException.
     */
    private fun file(context: Context, name: String): File {
        require(name.matches(Regex("(facts|feedback)-[0-9]+-[0-9]+")))
        return File(dir(context), "$name.json")
    }

    /**
     * AtomicFile.openRead prefers the .bak backup when one exists; malformed JSON throws
     * JSONException to the caller.
     */
    internal fun read(context: Context, name: String): JSONObject? = synchronized(fileLock) {
        val outbox = file(context, name)
        try {
            JSONObject(AtomicFile(outbox).openRead().bufferedReader().use { it.readText() })
        } catch (missing: FileNotFoundException) {
            // Null means no entry only when neither the file nor its backup exists; otherwise the
            // read failure propagates.
            if (outbox.exists() || File("${outbox.path}.bak").exists()) throw missing
            null
        }
    }

    /**
     * finishWrite swaps the new content in atomically; on failure failWrite discards the partial
     * output so the previous content stays readable, and the error is rethrown.
     */
    private fun write(context: Context, name: String, value: JSONObject) = synchronized(fileLock) {
        val atomic = AtomicFile(file(context, name))
        val output = atomic.startWrite()
        try {
            output.write(value.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(output)
        } catch (failure: Exception) {
            atomic.failWrite(output)
            throw failure
        }
    }

    /**
     * A missing entry yields false because null never equals the version; an entry rewritten
     * meanwhile with a new UUID also yields false and survives.
     */
    internal fun removeIfUnchanged(context: Context, name: String, version: String): Boolean =
        synchronized(fileLock) {
            if (read(context, name)?.optString("version") != version) return false
            AtomicFile(file(context, name)).delete()
            true
        }

    /**
     * APPEND_OR_REPLACE chains the new request after pending work of the same name, or replaces
     * that work if it failed or was cancelled. Retries back off exponentially from 10 seconds, and
     * the request runs expedited only while quota allows.
     */
    private fun schedule(
        context: Context,
        name: String,
        policy: ExistingWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE,
    ) {
        val request = OneTimeWorkRequestBuilder<GuidedWorkoutAutosaveWorker>()
            .setInputData(workDataOf("entry" to name))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // The unique work name is, for example, "workout-autosave-facts-12-345".
        WorkManager.getInstance(context)
            .enqueueUniqueWork("$Prefix-$name", policy, request)
    }

    fun enqueue(context: Context, session: GuidedWorkoutSession) {
        persist(context, session)?.let { schedule(context, it) }
    }

    // Writes the completion entry synchronously without scheduling its delivery.
    // Returns the entry name, or null when there is nothing to save.
    internal fun persist(context: Context, session: GuidedWorkoutSession): String? {
        // A session counts only with a positive user and workout id, a finished clock and at least
        // one second of work; 999 ms returns null.
        if (session.user <= 0 || session.workout.id <= 0 || !session.clock.finished ||
            session.clock.workMillis() < 1_000L
        ) return null
        val state = JSONObject(session.prefs.getString(session.key, null) ?: "{}")
        // A session already marked synced with a positive exerciseId needs no new entry.
        if (state.optBoolean("synced") && state.optLong("exerciseId") > 0L) return null

        val name = "facts-${session.user}-${session.workout.id}"
        synchronized(fileLock) {
            // An existing entry keeps its payload and version, so repeated calls neither rewrite
            // it nor log SAVE_QUEUED again; the name is still returned so enqueue reschedules it.
            if (read(context, name) == null) {
                write(context, name, JSONObject()
                    .put("version", UUID.randomUUID().toString())
                    .put("user", session.user)
                    .put("workout", session.workout.id)
                    .put("sessionKey", session.key)
                    .put("payload", session.completionPayload()))
                WorkoutLifecycleJournal.event(context, WorkoutLifecycleJournal.Event.SAVE_QUEUED, session)
            }
        }
        return name
    }

    /**
     * A non-numeric or non-positive exercise id, a non-positive user or empty values are ignored.
     * Each call overwrites the entry with a new version, so a delivery already in flight cannot
     * delete the newer feedback.
     */
    fun feedback(context: Context, user: Long, exerciseId: String, values: Map<String, Int>) {
        val exercise = exerciseId.toLongOrNull() ?: return
        if (user <= 0 || exercise <= 0 || values.isEmpty()) return
        val name = "feedback-$user-${exercise}"
        write(context, name, JSONObject()
            .put("version", UUID.randomUUID().toString())
            .put("user", user)
            .put("exercise", exercise)
            .put("feedback", JSONObject(values)))
        schedule(context, name)
    }

    fun resume(context: Context, reconnected: Boolean = false) {
        // Nothing resumes without a signed-in account.
        val user = AuthSession.user?.id ?: return
        AutomaticWorkoutDecisions.resume(context, reconnected)

        runCatching {
            // Failures here are swallowed; persist does not schedule, but the scan below picks up
            // the file it writes.
            FreeTempoWorkoutStore.completed(context, user)?.let { persist(context, it) }
        }

        // Reschedules every outbox entry of the signed-in user under its name
        // without the .json suffix. After a reconnection existing work is
        // replaced; an ordinary resume keeps it.
        dir(context).listFiles()
            .orEmpty()
            .map { it.name.removeSuffix(".bak") }
            .filter { it.matches(Regex("(facts|feedback)-$user-[0-9]+\\.json")) }
            .distinct()
            .forEach {
                // Names come from both .json files and their .bak backups, deduplicated, so user 7
                // with only facts-7-3.json.bak still schedules facts-7-3 exactly once.
                schedule(
                    context,
                    it.removeSuffix(".json"),
                    if (reconnected) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                )
            }
    }

    /**
     * Synchronized on the object so concurrent calls cannot register two callbacks; a failed
     * registration leaves networkCallback null so a later call retries.
     */
    @Synchronized
    fun monitor(context: Context) {
        if (networkCallback != null) return
        val appContext = context.applicationContext
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Remembers whether the current default network was validated at its last capability
        // update, so resume fires only on a false-to-true transition.
        var validated = false
        lateinit var callback: ConnectivityManager.NetworkCallback
        callback = object : ConnectivityManager.NetworkCallback() {
            private var current: Network? = null

            override fun onAvailable(network: Network) {
                current = network
                // A new default network starts unvalidated, so its first validated update triggers
                // a resume.
                validated = false
            }

            override fun onLost(network: Network) {
                // Losing some other network leaves the current state untouched.
                if (current == network) {
                    current = null
                    validated = false
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                // Updates for networks other than the current default are ignored.
                if (current != network) return
                val nowValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                if (nowValidated && !validated) {
                    // Runs on the IO scope, not the callback thread; with reconnected set, resume
                    // replaces existing work, and errors are swallowed.
                    background.launch { runCatching { resume(appContext, reconnected = true) } }
                }
                validated = nowValidated
            }
        }
        runCatching { manager.registerDefaultNetworkCallback(callback) }
            .onSuccess { networkCallback = callback }
    }

    /**
     * Returns true when the entry is gone or was removed after sending, and false when it belongs
     * to another account or changed meanwhile. Failed checks throw and leave the entry in place
     * for a retry. An entry without "payload" is treated as feedback.
     */
    internal suspend fun deliver(
        context: Context,
        name: String,
        sendFacts: suspend (Long, Long, JSONObject) -> JSONObject = { user, workout, payload ->
            WorkoutCompletionFlow.finishTimed(context, user, workout, payload)
        },
        sendFeedback: suspend (Long, Long, JSONObject) -> Unit = { user, exercise, feedback ->
            WorkoutCompletionFlow.saveFeedback(user, exercise, feedback)
        },
    ): Boolean {
        sending.withLock {
            // A missing entry counts as already delivered.
            val entry = read(context, name) ?: return true
            val user = entry.getLong("user")
            // Only entries of the signed-in account are delivered; others stay in place.
            if (AuthSession.user?.id != user) return false
            if (!entry.has("payload")) {
                sendFeedback(user, entry.getLong("exercise"), entry.getJSONObject("feedback"))
            } else {
                val result = sendFacts(user, entry.getLong("workout"), entry.getJSONObject("payload"))
                // A reply such as {"ok":true,"exerciseId":0} fails this check.
                check(result.optBoolean("ok") && result.optLong("exerciseId") > 0)
                // If the account changed while sending, the entry is kept and the local state is
                // not touched.
                check(AuthSession.user?.id == user)
                // A failure to attach live sharing does not block the acknowledgement.
                runCatching {
                    LiveWorkoutSharing.attach(
                        context,
                        user,
                        entry.getString("sessionKey"),
                        entry.getJSONObject("payload").getString("startedAt"),
                        result.getLong("exerciseId"),
                    )
                }
                WorkoutLifecycleJournal.event(
                    context,
                    WorkoutLifecycleJournal.Event.SAVE_ACK,
                    user = user,
                    workout = entry.getLong("workout"),
                )
                // The session state is updated on the main thread; the entry is
                // removed only after the commit succeeded.
                withContext(Dispatchers.Main) {
                    val preferences = context.getSharedPreferences(
                        "guided_workout_v2",
                        Context.MODE_PRIVATE,
                    )
                    // Other fields of the stored state are kept; commit writes synchronously, and
                    // a false result throws, so the entry is never removed without the synced
                    // flag.
                    val state = JSONObject(preferences.getString(entry.getString("sessionKey"), null) ?: "{}")
                        .put("synced", true)
                        .put("exerciseId", result.getLong("exerciseId"))
                    check(preferences.edit().putString(entry.getString("sessionKey"), state.toString()).commit())

                    // effort is copied only within 1..10, so a missing effort, read as 0, is left
                    // out; a valid effort overrides an "effort" key from finishFeedback.
                    val restored = buildMap {
                        state.optJSONObject("finishFeedback")?.let { saved ->
                            saved.keys().forEach { put(it, saved.getInt(it)) }
                        }
                        state.optInt("effort").takeIf { it in 1..10 }?.let { put("effort", it) }
                    }
                    // The session's finish feedback becomes a draft for the accepted exercise.
                    if (restored.isNotEmpty()) WorkoutFeedbackStore.saveDraft(
                        context,
                        user,
                        result.getLong("exerciseId").toString(),
                        restored,
                    )
                }
            }
            // Deletion is conditional on the version read above, so content written during the
            // send survives.
            return removeIfUnchanged(context, name, entry.getString("version"))
        }
    }

    // Calls onSaved once, when the session stored under key is marked synced
    // while the owner is started and the same account is signed in.
    fun observe(
        context: Context,
        owner: LifecycleOwner,
        user: Long,
        key: String,
        onSaved: () -> Unit,
    ) {
        // Non-positive users are never observed.
        if (user <= 0) return
        val preferences = context.applicationContext.getSharedPreferences(
            "guided_workout_v2",
            Context.MODE_PRIVATE,
        )
        lateinit var listener: SharedPreferences.OnSharedPreferenceChangeListener
        lateinit var lifecycleObserver: DefaultLifecycleObserver
        // Shared by the listener and lifecycle paths, it ensures onSaved is scheduled only once.
        var delivered = false

        fun checkSaved() {
            // Both paths check synced only while the owner is at least STARTED and the same
            // account is signed in.
            if (delivered || AuthSession.user?.id != user || !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
            val synced = JSONObject(preferences.getString(key, null) ?: "{}").optBoolean("synced")
            if (!synced) return

            delivered = true
            // Both hooks are removed before posting, so no later change can schedule a second
            // call.
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
            owner.lifecycle.removeObserver(lifecycleObserver)
            // Posted so onSaved runs outside the current dispatch.
            Handler(Looper.getMainLooper()).post {
                // Re-checked because the account or lifecycle may change before the posted
                // runnable runs.
                if (AuthSession.user?.id == user &&
                    owner.lifecycle.currentState != Lifecycle.State.DESTROYED
                ) onSaved()
            }
        }

        listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (changedKey == key) checkSaved()
        }
        lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) { checkSaved() }
            // Unregisters the preference listener if the session never turned synced before the
            // owner was destroyed.
            override fun onDestroy(owner: LifecycleOwner) {
                preferences.unregisterOnSharedPreferenceChangeListener(listener)
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        owner.lifecycle.addObserver(lifecycleObserver)
        // The immediate check covers a session that is already synced when observation starts.
        checkSaved()
    }

    /**
     * Prefixes each unique work name, keeping these entries apart from other work names.
     */
    private const val Prefix = "workout-autosave"
}
