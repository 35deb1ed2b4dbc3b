package local.uvtoday.data

import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OpenMeteoServiceTest {
    private val urls = mutableListOf<String>()
    private val service = OpenMeteoService(transport = object : JsonTransport {
        override suspend fun get(url: String): JSONObject {
            urls += url
            return JSONObject("""{"results":[{"name":"Nice","admin1":"","country":"France","latitude":43.7,"longitude":7.27,"timezone":"Europe/Paris"}]}""")
        }
    })

    @Test
    fun searchSkipsShortQueriesAndReadsBlankFieldsAsMissing() = runBlocking {
        assertEquals(emptyList<SavedLocation>(), service.search(" n "))
        assertTrue(urls.isEmpty())
        assertEquals(listOf(SavedLocation("Nice", null, "France", 43.7, 7.27, "Europe/Paris")), service.search("Nice"))
        assertTrue(urls.single(), urls.single().endsWith("/v1/search?name=Nice&count=8&format=json"))
        assertEquals(emptyList<SavedLocation>(), service.parseSearch(JSONObject("{}")))
    }

    @Test
    fun forecastSkipsHoursWithoutAValueAndNeedsOne() {
        val json = """{"timezone":"Europe/Paris","current":{"time":"2026-06-01T12:15","uv_index":5.5},
            "hourly":{"time":["2026-06-01T11:00","2026-06-01T12:00","2026-06-01T13:00"],"uv_index":[4.0,null]},
            "daily":{"time":["2026-06-01"],"sunrise":["2026-06-01T05:50"],"sunset":["2026-06-01T21:40"]}}"""
        val forecast = service.parseForecast(JSONObject(json))
        assertEquals(listOf(UvPoint(Instant.parse("2026-06-01T09:00:00Z"), 4.0)), forecast.points)
        assertEquals(Instant.parse("2026-06-01T19:40:00Z"), forecast.sunset)
        val empty = runCatching { service.parseForecast(JSONObject(json.replace("[4.0,null]", "[null]"))) }
        assertEquals("Forecast contained no UV values", empty.exceptionOrNull()?.message)
    }
}
