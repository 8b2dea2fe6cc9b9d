/*
 * Builds a self-refreshing share button for a guided workout session. While the view is attached,
 * a one-second Runnable keeps its enabled state and alpha in step with a local busy flag, the
 * session clock and connectivity. A tap checks location permission, then the GPS provider, and
 * turns on GPS pace tracking if needed. It then launches a coroutine in the activity's lifecycle
 * scope that gets a link from LiveWorkoutSharing.enable and opens a chooser. The finally block
 * clears busy and restores the button whatever the outcome.
 */
package ru.selmevo.healthconnectinspector

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.selmevo.healthconnectinspector.sync.SyncDiagnostics

/** The share-location button for a guided workout: creates a link for the session and hands it
 *  to the OS share sheet. */
object WorkoutLiveShareAction {

    fun icon(activity: Activity, session: GuidedWorkoutSession): ImageButton {
        val context = activity
        val density = activity.resources.displayMetrics.density
        return ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_menu_share)
            imageTintList = ColorStateList.valueOf(activity.getColor(R.color.brand_blue))
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = null
            // Adding 0.5 before truncation rounds dp to the nearest pixel, e.g. 12dp at density
            // 2.75 gives 33.5, so 33.
            val pad = (12 * density + 0.5f).toInt()
            setPadding(pad, pad, pad, pad)
            // A 48dp minimum gives the usual touch target, e.g. 144px at density 3.
            val size = (48 * density + 0.5f).toInt()
            minimumWidth = size
            minimumHeight = size
            contentDescription = UiLocalizer.text(context, "Поделиться местоположением")
            tooltipText = contentDescription
            // Disabled while offline.
            isEnabled = LiveWorkoutSharing.online(context)
            alpha = if (isEnabled) 1f else 0.35f
            // While the view is attached, re-evaluate every second whether sharing is possible
            // (not busy, workout still running, online) and flip the button on/off in step.
            var busy = false
            // busy is shared by this tick and the click handler, so the tick cannot re-enable the
            // button while a link request is running.
            val tick = object : Runnable {
                override fun run() {
                    // Once detached, the loop stops rescheduling itself; detaching also removes
                    // any tick still pending.
                    if (!isAttachedToWindow) return
                    isEnabled = !busy && !session.clock.finished && !session.clock.discarded &&
                        LiveWorkoutSharing.online(context)
                    alpha = if (isEnabled) 1f else 0.35f
                    postDelayed(this, 1_000L)
                }
            }
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                // Posting on each attach restarts the loop after a re-attach, because detach
                // removed the callback.
                override fun onViewAttachedToWindow(v: View) { post(tick) }
                override fun onViewDetachedFromWindow(v: View) { removeCallbacks(tick) }
            })
            setOnClickListener {
                if (busy) return@setOnClickListener
                // Sharing needs location permission; without it a tap only asks for it and returns.
                if (!GpsPaceCoach.permitted(context)) {
                    // Nothing waits for the permission result here, so after granting the user
                    // must tap again, as the toast says.
                    activity.requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        5806
                    )
                    Toast
                        .makeText(
                            context,
                            UiLocalizer.text(context, "Разрешите точное местоположение, затем нажмите «Поделиться» ещё раз."),
                            Toast.LENGTH_LONG
                        )
                        .show()
                    return@setOnClickListener
                }
                // With GPS switched off, send the user to the location settings instead.
                val locationManager =
                    context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    return@setOnClickListener
                }
                // Turn on GPS pace tracking for the session if it isn't already.
                if (!session.gpsPaceEnabled) {
                    // Runs only while the flag is off; later taps find it set and skip the save
                    // and the service start.
                    session.gpsPaceEnabled = true
                    session.save()
                    GuidedWorkoutService.start(context)
                }
                // Without a LifecycleOwner activity there is no scope to run the request, so the
                // tap ends here, possibly after GPS pace was already enabled.
                val owner = activity as? LifecycleOwner ?: return@setOnClickListener
                // Busy and the disabled look are set before launching, so a second tap during the
                // request returns early.
                busy = true
                isEnabled = false
                alpha = 0.35f
                contentDescription =
                    UiLocalizer.text(context, "Создаём ссылку…")
                // The coroutine belongs to the activity's lifecycle scope and is cancelled when
                // that scope ends.
                owner.lifecycleScope.launch {
                    try {
                        val url = LiveWorkoutSharing.enable(context, session)
                        // Native chooser: the user decides where the link goes.
                        val share = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            // The shared text is the localized caption with the link on its own
                            // line.
                            putExtra(
                                Intent.EXTRA_TEXT,
                                "${UiLocalizer.text(context, "Моя тренировка в SelfTrainee")}\n$url"
                            )
                            putExtra(Intent.EXTRA_SUBJECT, UiLocalizer.text(context, "Тренировка SelfTrainee"))
                        }
                        activity.startActivity(
                            Intent.createChooser(share, UiLocalizer.text(context, "Поделиться местоположением"))
                        )
                    } catch (error: CancellationException) {
                        // Cancellation is passed on, not reported as a failure.
                        throw error
                    } catch (error: Exception) {
                        // Any other failure is logged under this event name and shown to the user
                        // as a long toast.
                        SyncDiagnostics.event(context, "live.enable.failure", error = error)
                        Toast
                            .makeText(
                                context,
                                UiLocalizer.text(context, "Не удалось создать ссылку. Проверьте интернет и повторите."),
                                Toast.LENGTH_LONG
                            )
                            .show()
                    } finally {
                        // Runs on success, failure and cancellation alike, so the button never
                        // stays stuck busy.
                        busy = false
                        contentDescription =
                            UiLocalizer.text(context, "Поделиться местоположением")
                        // Only connectivity is rechecked here; the next tick also applies the busy
                        // flag and clock checks.
                        isEnabled = LiveWorkoutSharing.online(context)
                        alpha = if (isEnabled) 1f else 0.35f
                    }
                }
            }
        }
    }
}
