/*
 * Checks that Prefs cleans the server URL and token and gives weightKg a default.
 */
package app.obnevan.phone

import android.content.Context

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(context)

    @Test
    fun valuesAreCleanedAndDefaulted() {
        prefs.serverUrl = "  https://example.test/api// "
        assertEquals("https://example.test/api", prefs.serverUrl)
        // The raw stored value is written around Prefs, which shows the URL is also cleaned when
        // read, not only when written.
        context.getSharedPreferences("obnevan", Context.MODE_PRIVATE).edit()
            .putString("server_url", " http://host:8080/ ").commit()
        assertEquals("http://host:8080", prefs.serverUrl)
        prefs.token = " secret\n"
        assertEquals("secret", prefs.token)
        // Nothing has been stored yet, so this is the default.
        assertEquals("120", prefs.weightKg)
        prefs.weightKg = "95"
        assertEquals("95", prefs.weightKg)
    }
}
