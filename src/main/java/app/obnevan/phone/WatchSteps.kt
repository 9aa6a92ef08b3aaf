/*
 * Reads today's step total from Health Connect for synchronous callers and caches a successful
 * result for 20 seconds. readBlocking wraps the suspend read in runBlocking, so it blocks the
 * calling thread. Any exception becomes null, and null results are not cached, so the next call
 * queries again.
 */
package app.obnevan.phone

import android.content.Context

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

import kotlinx.coroutines.runBlocking

class WatchSteps(private val context: Context) {
    @Volatile private var cached: Pair<Long, Int>? = null

    fun readBlocking(): Int? {
        val now = System.currentTimeMillis()
        cached?.let { (at, value) ->
            if (now - at < 20_000) return value
        }
        return runCatching { runBlocking { read() } }.getOrNull()?.also {
            cached = now to it
        }
    }

    private suspend fun read(): Int? {
        // Returns null without asking for anything when the SDK is unavailable or step read
        // permission is not granted.
        if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) return null
        val client = HealthConnectClient.getOrCreate(context)
        val required = setOf(HealthPermission.getReadPermission(StepsRecord::class))
        if (!client.permissionController.getGrantedPermissions().containsAll(required)) return null

        // The window runs from local midnight in the system zone to now.
        val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        val end = Instant.now()
        // Prefer records written by a Garmin app; otherwise fall back to the aggregated total.
        garminSteps(client, start, end)?.let { return it }
        val aggregate = client.aggregate(
            AggregateRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            ),
        )
        // A missing or negative aggregate yields null.
        return aggregate[StepsRecord.COUNT_TOTAL]?.toInt()?.takeIf { it >= 0 }
    }

    private suspend fun garminSteps(
        client: HealthConnectClient,
        start: Instant,
        end: Instant,
    ): Int? {
        val response = client.readRecords(
            ReadRecordsRequest(StepsRecord::class, TimeRangeFilter.between(start, end)),
        )
        // Sums only records whose origin package name contains the filter string, compared in
        // lowercase. If there are none, it returns null so read() falls back to the aggregate.
        val fromWatch = response.records
            .filter { it.metadata.dataOrigin.packageName.lowercase(Locale.ROOT).contains("garmin") }
        if (fromWatch.isEmpty()) return null
        return fromWatch.sumOf { it.count }.toInt().coerceAtLeast(0)
    }
}
