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
    /** Starts the app, lets its sensor report [raws] 500 ms apart and returns the screen's text. */
    private fun screen(vararg raws: Float): String {
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also(manager::addSensor)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        for (raw in raws) {
            looper.idleFor(Duration.ofMillis(500))
            manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(raw)).build())
        }
        val text = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        text.text = ""
        looper.idleFor(Duration.ofSeconds(3))
        repeat(200) { if (text.text.isEmpty()) Thread.sleep(10).also { looper.idle() } }
        return text.text.toString()
    }

    @Test
    fun showsThePhonesStepsAndCadence() {
        assertEquals("Steps today: 6\nCadence: 120", screen(300f, 301f, 303f, 306f))
    }
}
