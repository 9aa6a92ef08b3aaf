/*
 * Turns Android step sensor events into a daily step count and a rolling cadence, published as one
 * Reading in a volatile field for other threads to read. The hardware counter's raw value is
 * offset by a per-day baseline kept in Prefs. Without a counter, detector events are tallied from
 * zero for each instance. Both paths feed a window of the last 12 timestamped totals that yields
 * steps per minute.
 */
package app.obnevan.phone

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.collections.ArrayDeque

class StepSensor(context: Context) : SensorEventListener {
    private val prefs = Prefs(context)
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val counter: Sensor? = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    private val detector: Sensor? = manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)

    private var detected = 0
    private val beats = ArrayDeque<Pair<Long, Int>>()

    data class Reading(val steps: Int, val cadence: Int?)

    @Volatile var reading: Reading = Reading(0, null)
        private set

    fun start() {
        when {
            // Only one sensor is registered. The detector is used solely when no counter exists,
            // and nothing is registered if neither exists.
            counter != null -> manager.registerListener(this, counter, SensorManager.SENSOR_DELAY_NORMAL)
            detector != null -> manager.registerListener(this, detector, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun stop() = manager.unregisterListener(this)

    override fun onSensorChanged(event: SensorEvent?) {
        val ev = event ?: return
        val sensor = ev.sensor ?: return
        val now = System.currentTimeMillis()
        when (sensor.type) {
            Sensor.TYPE_STEP_COUNTER -> {
                val raw = ev.values[0]
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                // Rebases at the first reading of a new local day, or when no baseline is stored.
                // A raw value below the baseline yields 0 steps.
                if (prefs.stepDay != today || prefs.stepMidnightRaw < 0f) {
                    prefs.stepDay = today
                    prefs.stepMidnightRaw = raw
                }
                noteStep(now, (raw - prefs.stepMidnightRaw).toInt().coerceAtLeast(0), raw.toInt())
            }
            Sensor.TYPE_STEP_DETECTOR -> {
                detected++
                noteStep(now, detected)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun noteStep(now: Long, steps: Int, total: Int = steps) {
        beats.addLast(now to total)
        while (beats.size > 12) beats.removeFirst()
        val cadence = if (beats.size >= 4) {
            val span = (beats.last().first - beats.first().first).coerceAtLeast(1)
            // Cadence covers the steps between the last 12 readings. Example: 11 steps over 6000 ms
            // gives 11 * 60000 / 6000 = 110 steps per minute.
            val spm = (beats.last().second - beats.first().second) * 60000L / span
            // Once 4 readings exist the result is clamped, so a window with no new steps still
            // reports 20.
            spm.toInt().coerceIn(20, 220)
        } else null
        reading = Reading(steps, cadence)
    }
}
