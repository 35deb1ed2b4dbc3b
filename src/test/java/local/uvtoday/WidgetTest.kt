package local.uvtoday

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import local.uvtoday.data.DataStoreUvStorage
import local.uvtoday.data.SavedLocation
import local.uvtoday.data.UvForecast
import local.uvtoday.data.UvPoint
import local.uvtoday.data.uvDataStore
import local.uvtoday.widget.RefreshWorker
import local.uvtoday.widget.UvWidgetReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The widget's jobs: its drawing, its receiver's scheduling and its refresh worker. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = DataStoreUvStorage(app)
    private val paris = SavedLocation("Paris", "Île-de-France", "France", 48.85, 2.35, "Europe/Paris")

    // The DataStore outlives each test inside this JVM.
    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking { app.uvDataStore.edit { it.clear() } }
    }

    private fun broadcast(action: String, vararg ids: Int) {
        app.sendBroadcast(Intent(action).setClass(app, UvWidgetReceiver::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.find(text: String): TextView? = when (this) {
        is TextView -> takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    // Glance reads the widget's content once per session, so each case draws its own widget id.
    private fun draw(id: Int, text: String): TextView {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, UvWidgetReceiver::class.java) }
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info)
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id)
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)?.find(text)?.let { return it }
            check(System.currentTimeMillis() < end) { "The widget never showed $text" }
            Thread.sleep(50)
        }
    }

    @Test
    fun widgetShowsADashOrTheReadingInItsRiskColourAndOpensTheApp() {
        assertEquals(0xFF6F6F6F.toInt(), draw(7, "—").currentTextColor)

        val now = Instant.now()
        val forecast = UvForecast(
            LocalDate.now(ZoneOffset.UTC), "UTC", 9.0, now, listOf(UvPoint(now, 2.0)), now, now, fetchedAt = now,
        )
        runBlocking {
            storage.saveLocation(paris)
            storage.saveForecast(forecast)
        }
        val reading = draw(8, "9.0")
        assertEquals(0xFFB3261E.toInt(), reading.currentTextColor)
        generateSequence(reading as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun placingTheWidgetSchedulesRefreshesAndRemovingItCancelsThePeriodicOne() {
        val workManager = WorkManager.getInstance(app)
        fun state(name: String) = workManager.getWorkInfosForUniqueWork(name).get().single().state
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        assertEquals(WorkInfo.State.ENQUEUED, state("uv-widget-periodic"))
        assertEquals(WorkInfo.State.ENQUEUED, state("uv-widget-now"))
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertEquals(WorkInfo.State.CANCELLED, state("uv-widget-periodic"))
    }

    @Test
    fun refreshWorkerRefreshesRetriesEarlyFailuresAndFailsTheFourth() {
        FakeOpenMeteo().use { server ->
            fun run(attempt: Int) = runBlocking {
                TestListenableWorkerBuilder<RefreshWorker>(app).setRunAttemptCount(attempt).build().doWork()
            }
            assertEquals(Result.success(), run(0))
            runBlocking { storage.saveLocation(paris) }
            assertEquals(Result.success(), run(0))
            assertNotNull(runBlocking { storage.forecast() })
            server.failure = "Service unavailable"
            assertEquals(Result.retry(), run(2))
            assertEquals(Result.failure(), run(3))
        }
    }
}
