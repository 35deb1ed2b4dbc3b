package local.uvtoday.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import local.uvtoday.UvTodayApplication

/**
 * Background refresh for both the 30-minute poll and one-shot refreshes.
 * A failure ends in [Result.retry] until [MAX_ATTEMPTS] runs have been made,
 * then in [Result.failure].
 */
class RefreshWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // The cast requires the manifest's application class to be UvTodayApplication, or it
        // throws.
        val repository = (applicationContext as UvTodayApplication).repository

        // No location yet: nothing to fetch, so just redraw the widget.
        if (repository.location() == null) {
            UvWidget().updateAll(applicationContext)
            return Result.success()
        }

        // runCatching also catches cancellation, so it is rethrown below rather than turned into
        // retry or failure.
        return runCatching {
            repository.refresh()
            UvWidget().updateAll(applicationContext)
            Result.success()
        }.getOrElse { failure ->
            if (failure is CancellationException) throw failure
            // Redraw the widget even when the refresh failed.
            UvWidget().updateAll(applicationContext)
            // runAttemptCount is 0 on the first run, so failing runs 0–2 retry and the fourth
            // failing run returns failure.
            if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val MAX_ATTEMPTS = 3
    }
}
