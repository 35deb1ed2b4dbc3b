/*
 * Stores one saved location and one cached UV forecast as JSON text under two string keys in the
 * uvDataStore preferences store. Each read takes the store's current snapshot once and decodes the
 * entry, and each write runs inside a single edit transaction. Saving a location clears the cached
 * forecast in that same edit, so a forecast never outlives the location it was fetched for.
 * Decoding runs inside runCatching, so a corrupt entry reads the same as an absent one.
 */
package local.uvtoday.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate

class DataStoreUvStorage(private val context: Context) : UvStorage {
    private val locationKey = stringPreferencesKey("location")
    private val forecastKey = stringPreferencesKey("forecast")

    override suspend fun location(): SavedLocation? {
        // first() reads the current snapshot once rather than subscribing, and a missing key
        // returns null without decoding.
        val raw = context.uvDataStore.data.first()[locationKey] ?: return null
        return decodeLocation(raw)
    }

    override suspend fun saveLocation(location: SavedLocation) {
        context.uvDataStore.edit { preferences ->
            preferences[locationKey] = encodeLocation(location).toString()
            // A cached forecast belongs to the previous location.
            preferences.remove(forecastKey)
        }
    }

    override suspend fun forecast(): UvForecast? {
        val raw = context.uvDataStore.data.first()[forecastKey] ?: return null
        return decodeForecast(raw)
    }

    override suspend fun saveForecast(forecast: UvForecast) {
        // Only the forecast key changes here, so the saved location stays as it was.
        context.uvDataStore.edit { preferences ->
            preferences[forecastKey] = encodeForecast(forecast).toString()
        }
    }

    /**
     * In org.json, putting a null value removes the key, so a null adminArea or country is left
     * out of the stored text.
     */
    private fun encodeLocation(value: SavedLocation): JSONObject = JSONObject()
        .put("name", value.name)
        .put("admin", value.adminArea)
        .put("country", value.country)
        .put("lat", value.latitude)
        .put("lon", value.longitude)
        .put("timezone", value.timezone)

    // Malformed stored data yields null.
    private fun decodeLocation(raw: String): SavedLocation? = runCatching {
        val json = JSONObject(raw)
        SavedLocation(
            name = json.getString("name"),
            adminArea = json.optString("admin").takeIf { it.isNotBlank() && it != "null" },
            country = json.optString("country").takeIf { it.isNotBlank() && it != "null" },
            latitude = json.getDouble("lat"),
            longitude = json.getDouble("lon"),
            timezone = json.getString("timezone"),
        )
    }.getOrNull()

    /**
     * Each point becomes a two-element array of epoch millis and value, so a point at epoch 0 with
     * UV 2.5 is stored as [0, 2.5].
     */
    private fun encodeForecast(value: UvForecast): JSONObject {
        val points = JSONArray()
        value.points.forEach { point ->
            points.put(JSONArray().put(point.time.toEpochMilli()).put(point.value))
        }
        return JSONObject()
            .put("date", value.date.toString())
            .put("timezone", value.timezone)
            .put("currentUv", value.currentUv)
            .put("currentAt", value.currentAt.toEpochMilli())
            .put("sunrise", value.sunrise.toEpochMilli())
            .put("sunset", value.sunset.toEpochMilli())
            .put("fetchedAt", value.fetchedAt.toEpochMilli())
            .put("points", points)
    }

    // Malformed stored data yields null.
    private fun decodeForecast(raw: String): UvForecast? = runCatching {
        val json = JSONObject(raw)
        val array = json.getJSONArray("points")
        val points = buildList {
            for (index in 0 until array.length()) {
                val point = array.getJSONArray(index)
                // Index 0 is the time and index 1 is the value, matching the order used in
                // encodeForecast.
                add(UvPoint(Instant.ofEpochMilli(point.getLong(0)), point.getDouble(1)))
            }
        }
        UvForecast(
            date = LocalDate.parse(json.getString("date")),
            timezone = json.getString("timezone"),
            currentUv = json.getDouble("currentUv"),
            currentAt = Instant.ofEpochMilli(json.getLong("currentAt")),
            points = points,
            sunrise = Instant.ofEpochMilli(json.getLong("sunrise")),
            sunset = Instant.ofEpochMilli(json.getLong("sunset")),
            fetchedAt = Instant.ofEpochMilli(json.getLong("fetchedAt")),
        )
    }.getOrNull()
}
