/*
 * Drives MainActivity end to end under Robolectric and checks the text it shows. assertScreen
 * registers a fake step counter before the activity starts, so StepSensor finds it when onResume
 * runs. It then feeds raw counter values half a second apart and idles the main looper until tick
 * has updated the screen.
 */
package app.obnevan.phone

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun assertScreen(expected: String, vararg raws: Float) {
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        // The sensor has to exist before setup() runs onResume, or StepSensor has nothing to
        // listen to.
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also(manager::addSensor)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        for (raw in raws) {
            looper.idleFor(Duration.ofMillis(500))
            manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(raw)).build())
        }
        val text = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        looper.idleFor(Duration.ofSeconds(3))
        // The text is posted from tick's worker thread, so this loop waits and idles the looper,
        // for up to 1000 tries of 10 ms, until the text matches.
        repeat(1000) { if (text.text != expected) Thread.sleep(10).also { looper.idle() } }
        assertEquals(expected, text.text.toString())
    }

    @Test
    fun showsThePhonesStepsAndCadence() {
        // The expected 4 steps are the rise from the first raw value, 300, to 304.
        assertScreen("Steps today: 4\nCadence: 160", 300f, 301f, 302f, 304f)
    }

    @Test
    fun showsTheWatchsStepsWhenHealthConnectHasThem() {
        val garmin = ShadowHealthConnectManager.steps("com.garmin.android.apps.connectmobile", 4321)
        ShadowHealthConnectManager.install(RuntimeEnvironment.getApplication(), true, garmin)
        // A granted Health Connect record of 4321 replaces the phone's count. With only two
        // readings, the expected cadence is still empty.
        assertScreen("Steps today: 4321\nCadence: –", 300f, 301f)
    }
}
