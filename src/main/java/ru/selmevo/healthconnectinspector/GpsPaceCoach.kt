/*
 * Turns GPS fixes into a filtered pace for a guided workout session and speaks advice when that
 * pace stays outside the stage's target range. The platform delivers fixes on the main looper to
 * onLocationChanged, which advances the session, runs tick to catch stage changes or a stale
 * signal, and feeds the fix to GpsPaceFilter. Distance the filter accepts is credited to the
 * session's journal, route, kilometer splits and stage clock. statusKey is shared state read
 * through status, translated when a localized text exists. start must run before fixes arrive, and
 * stop removes updates and clears the filter and the shown pace.
 */
package ru.selmevo.healthconnectinspector

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import ru.selmevo.healthconnectinspector.SportTypeCatalog.Kind

class GpsPaceCoach(
    private val context: Context,
    private val session: GuidedWorkoutSession,
    private val say: (String) -> Unit,
) : LocationListener {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * The filter's speed ceiling comes from recordingLimit, falling back to 30.0 when that returns
     * null.
     */
    private val filter = GpsPaceFilter(recordingLimit(session) ?: 30.0)
    private var statusKey = "Ожидание GPS"
    private var active = false
    private var lastFix = 0L
    private var outsideSince = 0L
    private var direction = 0
    private var lastAdvice = 0L
    /**
     * No stage has index -1, so the first tick always sees a stage change and resets.
     */
    private var position = -1
    val status: String get() = UiLocalizer.uiText(context, statusKey) ?: statusKey

    fun start() {
        if (active) return
        // Each early return leaves active false, so start can be retried later.
        if (!permitted(context)) { statusKey = "Нужно точное местоположение"; return }
        try {
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { statusKey = "GPS выключен"; return }
            // Requests fixes at least one second apart, with no minimum distance, delivered on the
            // main thread.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, this, Looper.getMainLooper())
            active = true
        } catch (e: SecurityException) { statusKey = "Нет разрешения GPS" }
    }

    fun stop() {
        manager.removeUpdates(this)
        active = false
        filter.reset()
        outsideSince = 0L
        session.currentPaceSeconds = null
    }

    fun tick() {
        // Keeps kilometer splits aligned with the current stage and the distance already credited
        // to it.
        session.kilometers.selectStage(session.clock.position, session.clock.distanceByStage[session.clock.position] ?: 0.0)
        // A stage switch or pause resets the filter so pace from the previous stage never carries
        // over; while paused, this reset repeats on every tick.
        if (session.clock.position != position || session.clock.paused) {
            position = session.clock.position
            filter.reset()
            outsideSince = 0L
            direction = 0
            statusKey = "GPS: стабилизация темпа"
            session.currentPaceSeconds = null
        }
        // Staleness counts only after the first fix, since lastFix stays 0 until then; more than
        // 10 s without a fix clears the pace.
        if (lastFix > 0L && SystemClock.elapsedRealtime() - lastFix > 10_000L) {
            filter.reset(); outsideSince = 0L; statusKey = "GPS: сигнал ненадёжен"; session.currentPaceSeconds = null
        }
    }

    override fun onLocationChanged(location: Location) {
        GuidedWorkoutService.advanceForGps(session)
        tick()
        if (session.clock.paused || session.clock.finished || session.clock.discarded) return
        val now = SystemClock.elapsedRealtime()
        lastFix = now
        // The device speed is passed on only when its accuracy is within 1.5 m/s; otherwise null
        // is passed.
        val speed = if (location.hasSpeed() && location.hasSpeedAccuracy() && location.speedAccuracyMetersPerSecond <= 1.5f) location.speed.toDouble() else null
        // Fix time is converted to milliseconds on the same elapsedRealtime clock as now; a fix
        // without accuracy is given infinite accuracy.
        val pace = filter.add(GpsPaceFilter.Fix(location.elapsedRealtimeNanos / 1_000_000L, location.latitude, location.longitude, if (location.hasAccuracy()) location.accuracy.toDouble() else Double.POSITIVE_INFINITY, speed), now)
        filter.acceptedSpeed?.toDouble()?.let {
            val timestamp = session.wallTimeAt(location.elapsedRealtimeNanos / 1_000_000L); session.stageJournal.gps(timestamp, filter.acceptedDistance, filter.acceptedDurationSeconds)
            session.phoneRoute.add(timestamp, location.latitude, location.longitude, location.accuracy.toDouble(), it, location.altitude.takeIf { location.hasAltitude() && location.hasVerticalAccuracy() && location.verticalAccuracyMeters <= 10f })
            // For a distance stage, this is the distance still left; e.g. a 1000 m target with 950
            // m done gives 50.
            val controlledDistance = session.clock.stage?.distanceMeters?.let { target ->
                (target - (session.clock.distanceByStage[session.clock.position] ?: 0.0)).coerceAtLeast(0.0)
            }
            // Splits get at most the remaining distance, with duration scaled to match. For
            // example, 80 m accepted in 20 s with 50 m left gives 50 m and 12.5 s. The clock still
            // gets the full 80 m.
            val movedDistance = controlledDistance?.let { minOf(it, filter.acceptedDistance) } ?: filter.acceptedDistance
            val movedDuration = if (filter.acceptedDistance > 0) filter.acceptedDurationSeconds * movedDistance / filter.acceptedDistance else filter.acceptedDurationSeconds
            session.kilometers.add(movedDistance, movedDuration)
            session.clock.addDistance(filter.acceptedDistance)
        }
        // If the added distance finished the stage, tick resets for the new stage, and this fix's
        // pace is not applied.
        if (session.clock.position != position) return tick()
        session.currentPaceSeconds = GpsPaceFilter.paceSeconds(pace)
        if (pace == null) { outsideSince = 0L; direction = 0; statusKey = "GPS: проверка сигнала"; return }
        val stage = session.clock.stage ?: return
        val target = session.targetPace() ?: run {
            statusKey = if (session.workout.freeRecordingId != null) {
                // pace is in metres per second, so 1000 / pace is seconds per km; pace 4.0 gives
                // 250 s, shown as 4:10.
                if (pace <= 0.0) UiLocalizer.ui("GPS: остановка / низкая скорость") else String.format("GPS: %d:%02d /км", (1_000 / pace / 60.0).toInt(), (1_000 / pace % 60.0).toInt())
            } else "GPS: целевой темп не указан"
            return
        }
        if (pace <= 0.0) { statusKey = "GPS: остановка / низкая скорость"; outsideSince = 0L; return }
        val sec = 1_000 / pace
        statusKey = String.format("GPS: %d:%02d /км", (sec / 60.0).toInt(), (sec % 60.0).toInt())
        // -1: faster than the target range, 1: slower, with a 15 s/km tolerance
        val outside = when { sec < target.first - 15 -> -1; sec > target.second + 15 -> 1; else -> 0 }
        // A change of direction restarts the out-of-range timer.
        if (outside != direction) { direction = outside; outsideSince = now }
        if (outside == 0) { outsideSince = 0L; return }
        if (outsideSince == 0L) outsideSince = now
        // Advice is given only if more than 100 m remain on a distance stage, or if
        // clock.remaining is above 12 otherwise.
        val controlled = stage.distanceMeters?.let { it - (session.clock.distanceByStage[session.clock.position] ?: 0.0) > 100.0 } ?: (session.clock.remaining > 12)
        // Advice needs 30 s of elapsed stage time, 15 s spent outside the range, and 45 s since
        // the last advice. Resetting outsideSince after speaking means another 15 s must pass
        // before advice repeats.
        if (session.clock.elapsed in 30_000..Long.MAX_VALUE && now - outsideSince >= 15_000 && now - lastAdvice >= 45_000 && controlled) {
            val ru = AppLanguage.currentCode(context) == "ru"
            say(if (outside < 0) UiLocalizer.ui("Чуть медленнее. Вы быстрее целевого темпа.") else UiLocalizer.ui("Немного ускорьтесь, если самочувствие позволяет. Вы медленнее целевого темпа."))
            lastAdvice = now; outsideSince = now
        }
    }

    override fun onProviderEnabled(provider: String) {
        WorkoutLifecycleJournal.event(context, WorkoutLifecycleJournal.Event.GPS_ENABLED, session, WorkoutLifecycleJournal.Source.CALLBACK)
        // Restarts pace smoothing when the provider comes back.
        filter.reset(); statusKey = "Ожидание GPS"
    }
    override fun onProviderDisabled(provider: String) {
        WorkoutLifecycleJournal.event(context, WorkoutLifecycleJournal.Event.GPS_DISABLED, session, WorkoutLifecycleJournal.Source.CALLBACK)
        filter.reset(); statusKey = "GPS выключен"; session.currentPaceSeconds = null
    }
    @Deprecated("Legacy callback") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    companion object {
        fun permitted(c: Context) = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        /**
         * A free recording uses its sport's limitKmh; any other workout uses limit, which gives
         * null for sports it does not list.
         */
        fun recordingLimit(session: GuidedWorkoutSession) = if (session.workout.freeRecordingId != null) FreeTempoSports.find(session.workout.type)?.limitKmh else limit(session.workout.type)

        fun limit(type: String) = when (SportTypeCatalog.kind(type)) {
            Kind.RUN,
            Kind.TRACK_RUN,
            Kind.TRAIL_RUN,
            Kind.ULTRA_RUN -> 30.0
            Kind.XC_CLASSIC,
            Kind.XC_SKATE -> 50.0
            else -> null
        }

        /**
         * Parses a pace or pace range into seconds per km, trying the keyword form before the
         * "/км" form. For example, "pace 6:00-5:30" gives (330, 360). A single time gives equal
         * bounds, and a zero bound gives null.
         */
        fun target(text: String): Pair<Double, Double>? {
            val range = Regex("(?:темп(?:ом|е|а)?|pace)\\s*(?:[:=—-]|около|примерно|about|of)?\\s*(\\d{1,2}):([0-5]\\d)(?:\\s*[–—-]\\s*(\\d{1,2}):([0-5]\\d))?", RegexOption.IGNORE_CASE)
            val m = range.find(text) ?: Regex("(\\d{1,2}):([0-5]\\d)(?:\\s*[–—-]\\s*(\\d{1,2}):([0-5]\\d))?\\s*(?:мин\\s*)?/(?:км|km)", RegexOption.IGNORE_CASE).find(text) ?: return null
            val a = m.groupValues[1].toInt() * 60.0 + m.groupValues[2].toInt()
            val b = if (m.groupValues[3].isBlank()) a else m.groupValues[3].toInt() * 60.0 + m.groupValues[4].toInt()
            return if (a > 0 && b > 0) minOf(a, b) to maxOf(a, b) else null
        }
    }
}
