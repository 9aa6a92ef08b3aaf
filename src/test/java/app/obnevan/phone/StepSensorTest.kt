/*
 * Checks StepSensor with fake sensors and a controlled clock. started registers a sensor of the
 * given type before starting a StepSensor, so the listener can attach. send moves SystemClock
 * forward by gapMs before delivering one event, then returns the reading that event produced.
 */
package app.obnevan.phone

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class StepSensorTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(context.getSystemService(SensorManager::class.java))

    private fun started(type: Int): Pair<StepSensor, Sensor> {
        val sensor = ShadowSensor.newInstance(type).also(manager::addSensor)
        return StepSensor(context).also { it.start() } to sensor
    }

    private fun StepSensor.send(sensor: Sensor, value: Float, gapMs: Long = 500): StepSensor.Reading {
        ShadowSystemClock.advanceBy(gapMs, TimeUnit.MILLISECONDS)
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(value)).build())
        return reading
    }

    @Test
    fun counterCountsFromTheDaysFirstReading() {
        // The stored day is not today, so the stored baseline of 10 is not used. The first event,
        // 1000, becomes the baseline and gives 0 steps instead of 990.
        Prefs(context).apply { stepDay = "2000-01-01"; stepMidnightRaw = 10f }
        val (steps, counter) = started(Sensor.TYPE_STEP_COUNTER)
        assertEquals(StepSensor.Reading(0, null), steps.send(counter, 1000f))
        steps.send(counter, 1001f)
        assertEquals(StepSensor.Reading(3, null), steps.send(counter, 1003f))
        // This is the first reading in the test that carries a cadence: 180 after 6 steps and a
        // 1000 ms gap.
        assertEquals(StepSensor.Reading(6, 180), steps.send(counter, 1006f, gapMs = 1000))
        // A raw value of 40 is below the baseline of 1000 and gives 0 steps, not a negative count.
        assertEquals(0, steps.send(counter, 40f).steps)
    }

    @Test
    fun detectorCountsFromZeroWithACadenceWithin20To220() {
        val (steps, detector) = started(Sensor.TYPE_STEP_DETECTOR)
        // Four detector events with no time between them give 4 steps, and the cadence sits at the
        // upper bound of 220.
        repeat(4) { steps.send(detector, 1f, gapMs = 0) }
        assertEquals(StepSensor.Reading(4, 220), steps.reading)
        // Events a minute apart bring the cadence down to the lower bound of 20.
        repeat(12) { steps.send(detector, 1f, gapMs = 60_000) }
        assertEquals(20, steps.reading.cadence)
    }
}
