/*
 * Plays a sequence of image frames from assets, each with its own duration. setFrames validates
 * and stores the paths, and load decodes them on a shared background thread. The bitmaps come back
 * on the main thread, where a generation token drops results that are no longer current. While
 * playing, attached, visible and loaded, the view posts Choreographer callbacks; doFrame turns
 * speed-scaled elapsed time into a frame index and posts again. Detaching recycles the bitmaps,
 * and attaching again decodes them anew.
 */
package ru.selmevo.healthconnectinspector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * Choreographer-driven playback of frame sequences decoded from assets.
 *
 * Frames are decoded off the UI thread, limited to 640px per side and 16 MiB of pixels in total.
 */
class ExerciseFrameAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs), Choreographer.FrameCallback {
    private val main = Handler(Looper.getMainLooper())

    private var paths: List<String> = emptyList()
    private var durations: List<Int> = emptyList()
    private var frames: List<Bitmap> = emptyList()
    private var looping = true
    private var loading = false
    /**
     * Bumped by each load and each releaseBitmaps; a decode result whose token no longer matches
     * is recycled instead of shown.
     */
    private var generation = 0
    /**
     * Keeps schedule from registering the frame callback twice.
     */
    private var posted = false
    /**
     * Zero means there is no reference time yet, so the next frame only records its time and
     * elapsed does not jump after a pause or a speed change.
     */
    private var lastNanos = 0L
    /**
     * Scaled playback position in milliseconds from the start of the sequence.
     */
    private var elapsed = 0.0
    private var requestedPlay = false
    private var speed = 1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val destination = RectF()

    var currentFrame = 0
        private set
    val isPlaying: Boolean
        get() = requestedPlay

    /**
     * Fires only when the index changes, plus once after the frames finish loading.
     */
    var onFrameChanged: ((Int) -> Unit)? = null
    var onLoadError: ((String) -> Unit)? = null

    companion object {
        /**
         * One daemon thread is shared by every instance, so decodes run one at a time and do not
         * keep the process alive.
         */
        private val decoder = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ExerciseFrames").apply { isDaemon = true }
        }
    }

    fun setFrames(assetPaths: List<String>, frameDurationsMs: List<Int>, loop: Boolean = true) {
        // Violations throw IllegalArgumentException before any state is touched.
        require(assetPaths.isNotEmpty() && assetPaths.size <= 32)
        require(assetPaths.size == frameDurationsMs.size)
        require(frameDurationsMs.all { it in 1..60_000 })
        // stop may fire onFrameChanged(0); releaseBitmaps invalidates any decode still running for
        // the previous paths.
        stop()
        releaseBitmaps()
        paths = assetPaths.toList()
        durations = frameDurationsMs.toList()
        looping = loop
        // When detached, decoding waits for onAttachedToWindow.
        if (isAttachedToWindow) load()
    }

    fun play() {
        requestedPlay = true
        lastNanos = 0L
        schedule()
    }

    fun pause() {
        requestedPlay = false
        cancel()
    }

    fun stop() {
        pause()
        elapsed = 0.0
        select(0)
        invalidate()
    }

    /** Sets the playback rate multiplier; accepts finite values in (0, 4]. */
    fun setSpeed(value: Float) {
        require(value.isFinite() && value > 0f && value <= 4f)
        speed = value
        lastNanos = 0L
    }

    fun showFrame(index: Int) {
        require(index in paths.indices)
        pause()
        // Example: durations [100, 200, 300] and index 2 give elapsed 300, the start of frame 2.
        elapsed = durations.take(index).sum().toDouble()
        select(index)
        invalidate()
    }

    fun release() {
        pause()
        releaseBitmaps()
    }

    private fun select(index: Int) {
        if (currentFrame != index) {
            currentFrame = index
            onFrameChanged?.invoke(index)
        }
    }

    private fun cancel() {
        Choreographer.getInstance().removeFrameCallback(this)
        posted = false
        lastNanos = 0L
    }

    private fun schedule() {
        if (!posted && requestedPlay && frames.isNotEmpty() &&
            isAttachedToWindow && windowVisibility == VISIBLE
        ) {
            posted = true
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    override fun doFrame(frameTimeNanos: Long) {
        posted = false
        if (!requestedPlay || frames.isEmpty()) return
        // Example: 16 ms between vsyncs at speed 2 adds 32 ms.
        if (lastNanos != 0L) elapsed += ((frameTimeNanos - lastNanos) / 1_000_000.0) * speed
        lastNanos = frameTimeNanos

        val total = durations.sum().toDouble()
        if (looping) {
            // Example: a total of 600 and elapsed 650 wrap to 50.
            elapsed %= total
        } else if (elapsed >= total) {
            // Held just under the total so the last frame is selected; clearing requestedPlay
            // makes the schedule call below post nothing.
            elapsed = total - 0.001
            requestedPlay = false
        }

        var index = 0
        var remainder = elapsed
        // Subtracts durations until the remainder fits; with [100, 200, 300] and elapsed 250,
        // frame 0 leaves 150, which is less than 200, so the index is 1.
        while (index < durations.lastIndex && remainder >= durations[index]) {
            remainder -= durations[index]
            index++
        }
        select(index)
        invalidate()
        schedule()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val frame = frames.getOrNull(currentFrame) ?: return
        // Fits the frame inside the padded area and keeps its aspect ratio, scaling up if needed;
        // the next lines centre it.
        val scale = min(
            (width - paddingLeft - paddingRight) / frame.width.toFloat(),
            (height - paddingTop - paddingBottom) / frame.height.toFloat()
        )
        val left = paddingLeft + ((width - paddingLeft - paddingRight) - frame.width * scale) / 2f
        val top = paddingTop + ((height - paddingTop - paddingBottom) - frame.height * scale) / 2f
        destination.set(left, top, left + frame.width * scale, top + frame.height * scale)
        canvas.drawBitmap(frame, null, destination, paint)
    }

    private fun load() {
        // Skips the load if a decode is running, no paths are set, or frames are already loaded.
        if (loading || paths.isEmpty() || frames.isNotEmpty()) return
        loading = true
        val token = ++generation
        // Snapshot taken so that a later setFrames cannot change the list this job reads.
        val requestedPaths = paths.toList()
        val assets = context.applicationContext.assets
        decoder.execute {
            val decoded = ArrayList<Bitmap>()
            var failure: String? = null
            try {
                var cacheBytes = 0L
                requestedPaths.forEach { path ->
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // A bounds-only decode reads the size without allocating pixels; the stream is
                    // opened again for the real decode.
                    assets.open(path).use { input -> BitmapFactory.decodeStream(input, null, bounds) }
                    require(bounds.outWidth in 1..640 && bounds.outHeight in 1..640) {
                        "Use optimized frames up to 640px"
                    }
                    // Counts 4 bytes per pixel: a 640x640 frame takes 1,638,400 bytes, so ten fit
                    // under 16,777,216 but eleven do not.
                    cacheBytes += bounds.outWidth.toLong() * bounds.outHeight * 4
                    require(cacheBytes <= 16 * 1024 * 1024) { "Frame cache exceeds 16 MiB" }
                    val options = BitmapFactory.Options().apply {
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                        // Keeps the asset's pixel size without density scaling.
                        inScaled = false
                    }
                    val bitmap = assets.open(path).use { input ->
                        BitmapFactory.decodeStream(input, null, options)
                    } ?: throw IllegalArgumentException("Invalid frame")
                    decoded.add(bitmap)
                }
            } catch (throwable: Exception) {
                // Frames decoded before the failure remain in decoded and are recycled on the main
                // thread.
                failure = UserErrors.message(throwable, "exercise.animation")
            }
            main.post {
                // Only the current token clears loading and reports an error; a newer load or
                // release already owns that state.
                if (token != generation || !isAttachedToWindow) {
                    decoded.forEach { it.recycle() }
                    if (token == generation) {
                        loading = false
                        failure?.let { onLoadError?.invoke(it) }
                    }
                    return@post
                }
                if (failure != null) {
                    loading = false
                    decoded.forEach { it.recycle() }
                    onLoadError?.invoke(failure)
                    return@post
                }
                loading = false
                frames = decoded
                invalidate()
                // Reported even though the index is unchanged, because the frame can now be drawn.
                onFrameChanged?.invoke(currentFrame)
                schedule()
            }
        }
    }

    private fun releaseBitmaps() {
        // Makes an in-flight decode recycle its result on arrival; clearing loading lets a new
        // load start right away.
        generation++
        loading = false
        frames.forEach { it.recycle() }
        frames = emptyList()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        load()
        schedule()
    }

    override fun onDetachedFromWindow() {
        // Stops callbacks before the bitmaps they draw are recycled.
        cancel()
        releaseBitmaps()
        super.onDetachedFromWindow()
    }

    /**
     * Keeps requestedPlay, so playback resumes when the window becomes visible again.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) {
            schedule()
        } else {
            cancel()
        }
    }
}
