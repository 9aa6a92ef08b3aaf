/*
 * Checks how WatchSteps picks today's count from the Health Connect shadow. Records from a package
 * whose name contains "garmin", in any letter case, are summed on their own when present.
 * Otherwise all of today's records are summed. Without the grant the result is null. A result is
 * reused until 20 s have passed on the clock.
 */
package app.obnevan.phone

import android.content.Context

import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

import app.obnevan.phone.ShadowHealthConnectManager.Companion.install
import app.obnevan.phone.ShadowHealthConnectManager.Companion.steps

@RunWith(RobolectricTestRunner::class)
class WatchStepsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun garminRecordsWinOverTheTotal() {
        install(context, true, steps("com.garmin.connect", 500), steps("com.Garmin.x", 20), steps("com.fitbit", 3000))
        // The Garmin records add up to 500 + 20 = 520, and the 3000 steps from the other app are
        // not counted.
        assertEquals(520, WatchSteps(context).readBlocking())
    }

    @Test
    fun otherwiseTodaysTotal() {
        // This record starts a day before now, so it falls outside today's range. Its Garmin
        // origin neither triggers the Garmin rule nor adds 7, which leaves 300 + 40.
        val yesterday = steps("com.garmin.x", 7, start = java.time.Instant.now().minusSeconds(86_400))
        install(context, true, steps("com.fitbit", 300), steps("com.fitbit", 40), yesterday)
        assertEquals(340, WatchSteps(context).readBlocking())
    }

    @Test
    fun nullWithoutTheGrant() {
        install(context, false, steps("com.garmin.x", 5))
        assertNull(WatchSteps(context).readBlocking())
    }

    @Test
    fun cachesFor20Seconds() {
        install(context, true, steps("com.fitbit", 10))
        val watch = WatchSteps(context)
        assertEquals(10, watch.readBlocking())
        install(context, true, steps("com.fitbit", 15))
        // The new records are not seen until the cached value is 20 s old.
        assertEquals(10, watch.readBlocking())
        ShadowSystemClock.advanceBy(20, TimeUnit.SECONDS)
        assertEquals(15, watch.readBlocking())
    }
}
