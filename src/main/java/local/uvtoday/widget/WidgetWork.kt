/*
 * Wraps the WorkManager calls for RefreshWorker. It uses two unique work names, one for the
 * periodic poll and one for immediate refreshes, so repeated calls do not stack duplicate jobs.
 * Both kinds of work wait for a connected network before RefreshWorker runs.
 */
package local.uvtoday.widget

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Schedules the widget's background refresh work. */
object WidgetWork {

    /**
     * These names key the unique work. cancelPeriodic must use the same name as schedule, or the
     * poll would never stop.
     */
    private const val PERIODIC_NAME = "uv-widget-periodic"
    private const val NOW_NAME = "uv-widget-now"

    private val network = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /** Periodic refresh every 30 minutes. */
    fun schedule(context: Context) {
        // Thirty minutes is above WorkManager's 15-minute minimum for periodic work.
        val request = PeriodicWorkRequestBuilder<RefreshWorker>(30, TimeUnit.MINUTES)
            .setConstraints(network)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    /** One-shot refresh, replacing any pending one. */
    fun enqueueNow(context: Context) {
        val request = OneTimeWorkRequestBuilder<RefreshWorker>()
            .setConstraints(network)
            .build()
        // REPLACE cancels any queued or running one-shot refresh under this name, so only the
        // latest request remains.
        WorkManager.getInstance(context).enqueueUniqueWork(
            NOW_NAME,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    fun cancelPeriodic(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_NAME)
    }
}
