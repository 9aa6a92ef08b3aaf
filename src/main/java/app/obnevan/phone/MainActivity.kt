/*
 * Shows today's step count and cadence in a single TextView, refreshed every 3 s while the
 * activity is in front. onResume starts the StepSensor and posts tick. Each tick reads the watch
 * on a worker thread and posts the text back to the main thread, so the view is only touched
 * there. onPause stops the sensor and removes the pending tick, which ends the self-rescheduling
 * chain.
 */
package app.obnevan.phone

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

class MainActivity : Activity() {
    private lateinit var sensor: StepSensor
    private lateinit var watch: WatchSteps
    private lateinit var text: TextView
    private val handler = Handler(Looper.getMainLooper())

    /** Every 3 s: the watch's steps when Health Connect gives them, else the phone's. */
    private val tick: Runnable = Runnable {
        // readBlocking can wait on Health Connect, so it runs off the main thread.
        Thread {
            val watchSteps = watch.readBlocking()
            val reading = sensor.reading
            handler.post { text.text = "Steps today: ${watchSteps ?: reading.steps}\nCadence: ${reading.cadence ?: "–"}" }
        }.start()
        handler.postDelayed(tick, 3000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sensor = StepSensor(this)
        watch = WatchSteps(this)
        text = TextView(this)
        setContentView(text)
        // Only a fresh start asks for permissions, so recreating the activity with saved state
        // does not ask again.
        if (savedInstanceState == null) {
            requestPermissions(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION, "android.permission.health.READ_STEPS"), 1)
        }
    }

    override fun onResume() {
        super.onResume()
        sensor.start()
        handler.post(tick)
    }

    override fun onPause() {
        super.onPause()
        sensor.stop()
        handler.removeCallbacks(tick)
    }
}
