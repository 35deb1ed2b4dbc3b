package local.uvtoday

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import local.uvtoday.data.DataStoreUvStorage
import local.uvtoday.data.OpenMeteoService
import local.uvtoday.data.SavedLocation
import local.uvtoday.data.uvDataStore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The screen's jobs, through MainActivity against the test's own Open-Meteo, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = DataStoreUvStorage(app)
    private val server = FakeOpenMeteo()
    private val paris = SavedLocation("Paris", "Île-de-France", "France", 48.85, 2.35, "Europe/Paris")
    private val dashboard = "Paris, Île-de-France, France"
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val screen by lazy { Screen(activity) }

    // The DataStore and the view model factory, which keeps the first test's Application, outlive
    // each test inside this JVM.
    @Before
    fun reset() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
        runBlocking { app.uvDataStore.edit { it.clear() } }
    }

    @After
    fun stopServer() = server.close()

    private fun saved(forecast: Boolean = false) {
        runBlocking {
            storage.saveLocation(paris)
            if (forecast) storage.saveForecast(OpenMeteoService().forecast(paris))
        }
    }

    @Test
    fun searchListsMatchingPlacesOnFirstStart() {
        server.places = listOf(paris, SavedLocation("Parma", null, "Italy", 44.8, 10.33, "Europe/Rome"))
        assertFalse("Cancel" in screen.until("Choose your location"))
        screen.type("Par")
        assertTrue("Italy" in screen.until("Île-de-France, France"))
        screen.type("P")
        screen.until { "Paris" !in it && "Parma" !in it }
        screen.type("Zzz")
        screen.until("No matching places found. Try a city and state or country.")
        server.failure = "Search is down"
        screen.type("Paris")
        screen.until("Search is down")
    }

    @Test
    fun choosingAResultSavesItAndShowsItsForecast() {
        server.places = listOf(paris)
        screen.until("Choose your location")
        screen.type("Paris")
        screen.until("Île-de-France, France")
        screen.click("Paris")
        val texts = screen.until(dashboard)
        assertTrue(texts.containsAll(listOf("1.0", "Low", "Vertical line shows the current time")))
        assertEquals(paris, runBlocking { storage.location() })
    }

    @Test
    fun approximateLocationAsksForPermissionThenSavesTheDevicePlace() {
        val button = "Use my approximate location"
        screen.until(button)
        screen.click(button)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        screen.until("Location permission wasn’t granted. You can still search for a place.")

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        screen.click(button)
        screen.until("Your phone could not determine its location")

        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(
            LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 51.5; longitude = -0.12; time = 1 },
        )
        screen.click(button)
        assertTrue("1.0" in screen.until("Current location"))
        assertEquals(51.5, runBlocking { storage.location() }!!.latitude, 0.0)
    }

    @Test
    fun failedRefreshKeepsTheSavedForecastUntilRetrySucceeds() {
        saved(forecast = true)
        server.failure = "Service unavailable"
        val texts = screen.until("Service unavailable")
        assertTrue(texts.containsAll(listOf(dashboard, "6.0", "Saved forecast · less than a minute old")))
        server.failure = null
        screen.click("Retry")
        screen.until { "1.0" in it && "Service unavailable" !in it && "Saved forecast · less than a minute old" !in it }
    }

    @Test
    fun locationOpensThePickerAndCancelReturns() {
        saved()
        screen.until(dashboard)
        screen.click("Location")
        assertTrue("Cancel" in screen.until("Change location"))
        screen.click("Cancel")
        screen.until { dashboard in it && "Change location" !in it }
    }

    @Test
    fun draggingAcrossTheChartInspectsThatPoint() {
        saved()
        screen.until("Drag across the graph to inspect")
        screen.drag("UV forecast chart", from = 0.5f, to = 0f)
        val sunrise = DateTimeFormatter.ofPattern("h:mm a").withZone(ZoneOffset.UTC).format(server.sunrise)
        screen.until { sunrise in it && "UV 6.0" in it }
    }

    @Test
    fun eachMinuteTheValueIsEstimatedFromTheHourlyPoints() {
        saved()
        screen.until("1.0")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        screen.until("6.0")
    }

    @Test
    fun theMinuteAfterTheForecastsDayEndsFetchesTheNewDay() {
        saved()
        server.midnightIn = Duration.ofSeconds(3)
        screen.until("1.0")
        Thread.sleep(3_000)
        server.currentUv = 2.0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        screen.until("2.0")
    }

    @Test
    fun aNewStartShowsTheSavedPlaceAndRefreshes() {
        saved()
        assertTrue("1.0" in screen.until(dashboard))
    }

    @Test
    fun creditOpensOpenMeteo() {
        saved()
        screen.until(dashboard)
        screen.click("Weather data by Open-Meteo")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://open-meteo.com/"), intent.data)
    }
}
