/*
 * Checks Outbox: samples come back in order as JSON, the queue keeps at most 180 entries, and
 * unreadable stored text is treated as empty.
 */
package app.obnevan.phone

import android.content.Context

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OutboxTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val outbox = Outbox(context)

    @Test
    fun keepsSamplesInOrder() {
        outbox.enqueue(70, 10, 100, ts = 1500)
        outbox.enqueue(72, 12, null, ts = 2000)
        val items = outbox.snapshot()
        assertEquals(100, items.getJSONObject(0).getInt("cadence"))
        // The sample was queued with ts 1500 and comes back as 1.5, so the stored time is the
        // given value divided by 1000.
        assertEquals(1.5, items.getJSONObject(0).getDouble("ts"), 0.0)
        assertEquals(72, items.getJSONObject(1).getInt("bpm"))
        // A null cadence leaves the key out rather than storing null.
        assertFalse(items.getJSONObject(1).has("cadence"))
        outbox.clear()
        assertEquals(0, outbox.size())
    }

    @Test
    fun dropsTheOldestPast180() {
        repeat(185) { outbox.enqueue(60, it, null) }
        assertEquals(180, outbox.size())
        // Samples 0 to 184 were queued, so the five oldest (steps 0 to 4) were dropped and steps 5
        // is now first.
        assertEquals(5, outbox.snapshot().getJSONObject(0).getInt("steps"))
    }

    @Test
    fun unreadableTextIsReplaced() {
        context.getSharedPreferences("obnevan-outbox", Context.MODE_PRIVATE).edit()
            .putString("items", "not json").commit()
        // The text under "items" in "obnevan-outbox" is not JSON, so it reads as an empty queue
        // and the next enqueue overwrites it.
        assertEquals(0, outbox.size())
        outbox.enqueue(60, 1, null)
        assertEquals(1, outbox.size())
    }
}
