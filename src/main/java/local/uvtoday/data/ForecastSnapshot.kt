/*
 * Groups a location and its forecast with a value, staleness and age.
 */
package local.uvtoday.data

import java.time.Duration

data class ForecastSnapshot(
    val location: SavedLocation,
    val forecast: UvForecast,
    val value: Double,
    val stale: Boolean,
    val age: Duration,
)
