/*
 * Declares suspend persistence for one nullable saved location and one nullable forecast.
 */
package local.uvtoday.data

interface UvStorage {
    suspend fun location(): SavedLocation?
    suspend fun forecast(): UvForecast?
    suspend fun saveLocation(location: SavedLocation)
    suspend fun saveForecast(forecast: UvForecast)
}
