/*
 * Wraps a private preferences file with typed properties. Every setter writes asynchronously
 * through apply(), and every getter returns its default when the key is missing. Body and profile
 * values are kept as strings, so callers must parse them.
 */
package app.obnevan.phone

import android.content.Context

class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences("obnevan", Context.MODE_PRIVATE)

    /**
     * The URL passes through IngestClient.normalizeBase on both read and write, so values stored
     * by either path come back in the same form.
     */
    var serverUrl: String
        get() = IngestClient.normalizeBase(prefs.getString("server_url", "") ?: "")
        set(value) = prefs.edit().putString("server_url", IngestClient.normalizeBase(value)).apply()

    /**
     * Only the setter cleans the token; the getter returns the stored string as it is.
     */
    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(value) = prefs.edit().putString("token", IngestClient.cleanToken(value)).apply()

    var lastAddress: String
        get() = prefs.getString("last_address", "") ?: ""
        set(value) = prefs.edit().putString("last_address", value).apply()

    var lastName: String
        get() = prefs.getString("last_name", "") ?: ""
        set(value) = prefs.edit().putString("last_name", value).apply()

    var weightKg: String
        get() = prefs.getString("weight_kg", "120") ?: "120"
        set(value) = prefs.edit().putString("weight_kg", value).apply()

    var goalKg: String
        get() = prefs.getString("goal_kg", "100") ?: "100"
        set(value) = prefs.edit().putString("goal_kg", value).apply()

    var heightCm: String
        get() = prefs.getString("height_cm", "185") ?: "185"
        set(value) = prefs.edit().putString("height_cm", value).apply()

    var birthYear: String
        get() = prefs.getString("birth_year", "1983") ?: "1983"
        set(value) = prefs.edit().putString("birth_year", value).apply()

    var restHr: String
        get() = prefs.getString("rest_hr", "") ?: ""
        set(value) = prefs.edit().putString("rest_hr", value).apply()

    /** Step-counter baseline: the day it was taken and the raw TYPE_STEP_COUNTER value at the first reading that day. */
    var stepDay: String
        get() = prefs.getString("step_day", "") ?: ""
        set(value) = prefs.edit().putString("step_day", value).apply()

    /**
     * -1 means no baseline yet. StepSensor treats any negative value as a cue to take a new
     * baseline from the next counter reading.
     */
    var stepMidnightRaw: Float
        get() = prefs.getFloat("step_midnight_raw", -1f)
        set(value) = prefs.edit().putFloat("step_midnight_raw", value).apply()
}
