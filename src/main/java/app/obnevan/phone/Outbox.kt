/*
 * Keeps a bounded queue of bpm, step and optional cadence samples as one JSON array string in
 * private preferences. Each public method is synchronized on the instance, so an enqueue's load,
 * append and save cannot interleave with other calls.
 */
package app.obnevan.phone

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class Outbox(context: Context) {
    private val prefs = context.getSharedPreferences("obnevan-outbox", Context.MODE_PRIVATE)

    @Synchronized
    fun enqueue(bpm: Int, steps: Int, cadence: Int?, ts: Long = System.currentTimeMillis()) {
        val arr = load()
        // ts is stored as fractional seconds: 1500 ms becomes 1.5.
        val item = JSONObject().put("bpm", bpm).put("steps", steps).put("ts", ts / 1000.0)
        if (cadence != null) item.put("cadence", cadence)
        arr.put(item)
        while (arr.length() > 180) arr.remove(0)
        save(arr)
    }

    @Synchronized fun snapshot(): JSONArray = load()

    @Synchronized fun clear() { prefs.edit().remove("items").apply() }

    @Synchronized fun size(): Int = load().length()

    private fun load(): JSONArray = try {
        JSONArray(prefs.getString("items", "[]"))
    } catch (e: Exception) {
        JSONArray()
    }

    private fun save(arr: JSONArray) { prefs.edit().putString("items", arr.toString()).apply() }
}
