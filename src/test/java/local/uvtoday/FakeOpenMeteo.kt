package local.uvtoday

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import local.uvtoday.data.SavedLocation
import org.json.JSONArray
import org.json.JSONObject

/**
 * The test's own Open-Meteo on 127.0.0.1, set as the app's open-meteo.url: search answers from
 * [places] by name prefix; the forecast is today's in UTC, [hourlyUv] every hour, [currentUv] now,
 * sunrise two hours ago and sunset in two. With [failure] set every call answers 503 with it.
 * With [midnightIn] set, the forecast is in the fixed-offset zone whose day ends that long after
 * the request.
 */
class FakeOpenMeteo : AutoCloseable {
    var places = listOf<SavedLocation>()
    var currentUv = 1.0
    var hourlyUv = 6.0
    var failure: String? = null
    var midnightIn: Duration? = null
    val sunrise: Instant = Instant.now().minus(2, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MINUTES)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val (status, body) = when {
                failure != null -> 503 to JSONObject().put("error", true).put("reason", failure)
                exchange.requestURI.path == "/v1/search" -> 200 to search(exchange.requestURI.rawQuery)
                else -> 200 to forecast()
            }
            val bytes = body.toString().toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("open-meteo.url", "http://127.0.0.1:${server.address.port}")
    }

    private fun search(query: String): JSONObject {
        val name = URLDecoder.decode(query.substringAfter("name=").substringBefore('&'), "UTF-8")
        val found = places.filter { it.name.startsWith(name, ignoreCase = true) }.map {
            JSONObject().put("name", it.name).put("admin1", it.adminArea).put("country", it.country)
                .put("latitude", it.latitude).put("longitude", it.longitude).put("timezone", it.timezone)
        }
        return if (found.isEmpty()) JSONObject() else JSONObject().put("results", JSONArray(found))
    }

    private fun forecast(): JSONObject {
        val now = Instant.now()
        val zone = midnightIn?.let {
            val offset = Math.floorMod(-it.seconds - now.epochSecond, 86_400L).toInt()
            ZoneOffset.ofTotalSeconds(if (offset > 43_200) offset - 86_400 else offset)
        } ?: ZoneId.of("UTC")
        val local = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm").withZone(zone)
        val today = LocalDate.ofInstant(now, zone)
        return JSONObject()
            .put("timezone", zone.id)
            .put("current", JSONObject().put("time", local.format(now)).put("uv_index", currentUv))
            .put("hourly", JSONObject()
                .put("time", JSONArray((0..23).map { "${today}T%02d:00".format(it) }))
                .put("uv_index", JSONArray(List(24) { hourlyUv })))
            .put("daily", JSONObject()
                .put("time", JSONArray(listOf(today.toString())))
                .put("sunrise", JSONArray(listOf(local.format(sunrise))))
                .put("sunset", JSONArray(listOf(local.format(sunrise.plus(4, ChronoUnit.HOURS))))))
    }

    override fun close() = server.stop(0)
}
