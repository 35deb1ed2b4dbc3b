/*
 * Looks up places and fetches a one-day UV forecast from Open-Meteo over a JsonTransport, then
 * turns the JSON replies into SavedLocation lists and UvForecast values. The search and forecast
 * methods each build a URL from baseUrl or the default host, make one request, and pass the reply
 * to the matching parse method. The parse methods take a JSONObject, so they can also run on JSON
 * fetched some other way. Forecast times arrive as local date-times with no offset, and are read
 * as Instants in the timezone the reply itself names. The injected Clock is used only for the
 * fetchedAt stamp.
 */
package local.uvtoday.data

import java.net.URLEncoder
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject

class OpenMeteoService(
    private val clock: Clock = Clock.systemUTC(),
    private val transport: JsonTransport = HttpJsonTransport(),
) : UvService {
    // The open-meteo.url system property (for example http://127.0.0.1:8089, the replacement in
    // stubs/open-meteo) stands in for both of Open-Meteo's hosts; unset, the real hosts are used.
    private val baseUrl: String? = System.getProperty("open-meteo.url")

    override suspend fun search(query: String): List<SavedLocation> {
        // A query shorter than two characters after trimming returns an empty list without any
        // request; for example " a " counts as one character.
        if (query.trim().length < 2) return emptyList()
        // The trimmed query is URL-encoded as UTF-8, and the reply is capped at eight results.
        val url = (baseUrl ?: "https://geocoding-api.open-meteo.com") + "/v1/search?name=" +
            URLEncoder.encode(query.trim(), Charsets.UTF_8.name()) +
            "&count=8&format=json"
        val json = transport.get(url)
        return parseSearch(json)
    }

    internal fun parseSearch(json: JSONObject): List<SavedLocation> {
        // A reply without a results array gives an empty list; a result missing name, latitude,
        // longitude or timezone makes getString or getDouble throw.
        val array = json.optJSONArray("results") ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    SavedLocation(
                        name = item.getString("name"),
                        adminArea = item.optString("admin1").takeIf { it.isNotBlank() },
                        country = item.optString("country").takeIf { it.isNotBlank() },
                        latitude = item.getDouble("latitude"),
                        longitude = item.getDouble("longitude"),
                        timezone = item.getString("timezone"),
                    ),
                )
            }
        }
    }

    override suspend fun forecast(location: SavedLocation): UvForecast {
        // timezone=auto asks for times in the place's own local zone, which parseForecast reads
        // back from the reply's timezone field.
        val url = (baseUrl ?: "https://api.open-meteo.com") + "/v1/forecast?latitude=${location.latitude}" +
            "&longitude=${location.longitude}" +
            "&current=uv_index&hourly=uv_index&daily=sunrise,sunset&forecast_days=1&timezone=auto"
        val json = transport.get(url)
        return parseForecast(json)
    }

    internal fun parseForecast(json: JSONObject): UvForecast {
        // ZoneId.of throws if the reply names a zone id it does not know.
        val zone = ZoneId.of(json.getString("timezone"))
        val hourly = json.getJSONObject("hourly")
        val times = hourly.getJSONArray("time")
        val values = hourly.getJSONArray("uv_index")
        val points = buildList {
            // Times and UV values are paired by index up to the shorter array, and null UV entries
            // are skipped; for example 24 hours with three nulls gives 21 points.
            for (index in 0 until minOf(times.length(), values.length())) {
                if (!values.isNull(index)) {
                    add(UvPoint(parseLocal(times.getString(index), zone), values.getDouble(index)))
                }
            }
        }
        // Throws IllegalArgumentException if no UV value is left, so a returned UvForecast always
        // has at least one point.
        require(points.isNotEmpty()) { "Forecast contained no UV values" }
        val current = json.getJSONObject("current")
        val daily = json.getJSONObject("daily")
        return UvForecast(
            date = LocalDate.parse(daily.getJSONArray("time").getString(0)),
            timezone = zone.id,
            currentUv = current.getDouble("uv_index"),
            currentAt = parseLocal(current.getString("time"), zone),
            points = points,
            sunrise = parseLocal(daily.getJSONArray("sunrise").getString(0), zone),
            sunset = parseLocal(daily.getJSONArray("sunset").getString(0), zone),
            fetchedAt = clock.instant(),
        )
    }

    /**
     * The local date-time is placed in the zone before conversion; for example 12:00 in a zone two
     * hours ahead of UTC becomes 10:00Z.
     */
    private fun parseLocal(value: String, zone: ZoneId): Instant =
        LocalDateTime.parse(value).atZone(zone).toInstant()
}
