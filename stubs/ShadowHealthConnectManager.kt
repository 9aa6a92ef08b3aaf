// Stand-in for the device's Health Connect service, for tests only: a Robolectric shadow of the
// platform HealthConnectManager that keeps StepsRecords in memory and answers the two calls the
// real client makes, readRecords and aggregate, from them.
package app.obnevan.phone

import android.content.Context
import android.content.pm.PackageInfo
import android.health.connect.*
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.*
import android.os.OutcomeReceiver

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.Executor

import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@Implements(HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {
    companion object {
        private val records = mutableListOf<StepsRecord>()

        /** Publishes the service holding only [steps] and, when [granted], grants the app what it requests. */
        fun install(context: Context, granted: Boolean, vararg steps: StepsRecord) {
            val service = ReflectionHelpers.createNullProxy(IHealthConnectService::class.java)
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, service)
            if (granted) shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
                requestedPermissionsFlags = IntArray(requestedPermissions!!.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
            }
            records.clear()
            records += steps
        }

        fun steps(app: String, count: Long, start: Instant = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()) =
            StepsRecord.Builder(
                Metadata.Builder().setDataOrigin(DataOrigin.Builder().setPackageName(app).build()).build(),
                start, start.plusSeconds(1), count,
            ).build()

        private fun inside(filter: TimeRangeFilter?) = (filter as TimeInstantRangeFilter)
            .let { range -> records.filter { it.startTime >= range.startTime && it.startTime < range.endTime } }
    }

    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        receiver: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        // This stub returns every stored record that starts inside the range, in one response. It
        // ignores the request's data-origin filter and page size, which the real service applies.
        @Suppress("UNCHECKED_CAST")
        val found = inside((request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter) as List<T>
        executor.execute { receiver.onResult(ReadRecordsResponse(found, -1)) }
    }

    @Implementation
    fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        receiver: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) {
        val found = inside(request.timeRangeFilter)
        val origins = found.map { it.metadata.dataOrigin.packageName }.distinct()
        // Every requested aggregation type gets the plain sum of the matching counts, with no
        // data-origin filter. The real service works each type out on its own.
        val results = request.aggregationTypes.associate {
            it.aggregationTypeIdentifier to AggregateResult(found.sumOf { it.count }).setDataOrigins(origins)
        }
        executor.execute { receiver.onResult(AggregateRecordsResponse(results)) }
    }
}
