/*
 * Combines the remote service and local storage to turn the saved location and forecast into
 * snapshots. refresh fetches and stores a new forecast, while cached and widgetValue read only
 * from storage. All three go through snapshot, which reads the injected clock. A location must be
 * saved with select before refresh can succeed.
 */
package local.uvtoday.data

import java.io.UnsupportedEncodingException
import java.time.Clock
import java.time.Duration
import java.time.Instant
import org.json.JSONException

class UvRepository(
    private val service: UvService,
    private val storage: UvStorage,
    private val clock: Clock = Clock.systemUTC()
) {
    suspend fun location(): SavedLocation? = storage.location()
    suspend fun cachedForecast(): UvForecast? = storage.forecast()

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    suspend fun search(query: String) = service.search(query)
    suspend fun select(location: SavedLocation) = storage.saveLocation(location)

    suspend fun refresh(): ForecastSnapshot {
        // With no saved location this throws IllegalStateException before any network call.
        val location = checkNotNull(storage.location()) { "Choose a location first" }
        val forecast = service.forecast(location)
        storage.saveForecast(forecast)
        return snapshot(location, forecast, estimated = false)!!
    }

    /**
     * Returns null when either the location or the forecast is missing from storage.
     */
    suspend fun cached(stale: Boolean = true): ForecastSnapshot? {
        val location = storage.location() ?: return null
        val forecast = storage.forecast() ?: return null
        return snapshot(location, forecast, stale)
    }

    suspend fun widgetValue(): Double? {
        val location = storage.location() ?: return null
        val forecast = storage.forecast() ?: return null
        // A fetch time later than the clock gives zero age instead of a negative one.
        val age = Duration.between(forecast.fetchedAt, clock.instant()).coerceAtLeast(Duration.ZERO)
        // Forecasts older than five minutes are estimated from the hourly points.
        return snapshot(location, forecast, age > Duration.ofMinutes(5))?.value
    }

    fun snapshot(location: SavedLocation, forecast: UvForecast, estimated: Boolean): ForecastSnapshot? {
        val now = clock.instant()
        // A forecast that does not cover the current moment yields no snapshot.
        if (!forecast.isFor(now)) return null
        // The elvis return applies only to the estimate branch; a failed interpolation gives null.
        val value = if (estimated) UvCalculator.interpolate(forecast.points, now) ?: return null
        else forecast.currentUv
        val age = Duration.between(forecast.fetchedAt, now).coerceAtLeast(Duration.ZERO)
        return ForecastSnapshot(location, forecast, UvCalculator.roundedTenth(value), estimated, age)
    }
}
