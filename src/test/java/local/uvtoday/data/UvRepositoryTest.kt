package local.uvtoday.data

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class UvRepositoryTest {
    private val now = Instant.parse("2026-06-01T12:30:00Z")
    private val place = SavedLocation("Paris", null, "France", 48.85, 2.35, "UTC")

    private class Storage : UvStorage {
        var location: SavedLocation? = null
        var forecast: UvForecast? = null
        override suspend fun location() = location
        override suspend fun forecast() = forecast
        override suspend fun saveLocation(location: SavedLocation) { this.location = location }
        override suspend fun saveForecast(forecast: UvForecast) { this.forecast = forecast }
    }

    private fun sample(date: LocalDate = LocalDate.of(2026, 6, 1), fetchedAt: Instant = now) = UvForecast(
        date, "UTC", 7.0, now, listOf(UvPoint(now.minusSeconds(1800), 2.0), UvPoint(now.plusSeconds(1800), 4.0)),
        now.minusSeconds(21600), now.plusSeconds(21600), fetchedAt,
    )

    private fun repository(storage: Storage, answer: UvForecast = sample()) = UvRepository(
        object : UvService {
            override suspend fun search(query: String) = emptyList<SavedLocation>()
            override suspend fun forecast(location: SavedLocation) = answer
        },
        storage,
        Clock.fixed(now, ZoneOffset.UTC),
    )

    @Test
    fun refreshNeedsAPlaceAndStoresTheForecastEvenWhenItIsNotForToday() = runBlocking {
        val storage = Storage()
        val failure = runCatching { repository(storage).refresh() }.exceptionOrNull()
        assertEquals("Choose a location first", failure?.message)

        storage.location = place
        val snapshot = repository(storage).refresh()
        assertEquals(7.0, snapshot.value, 0.0)
        assertEquals(false, snapshot.stale)

        val yesterday = sample(date = LocalDate.of(2026, 5, 31))
        assertTrue(runCatching { repository(storage, yesterday).refresh() }.isFailure)
        assertSame(yesterday, storage.forecast)
        assertNull(repository(storage).cached())
    }

    @Test
    fun savedForecastsAreEstimatedFromTheHourlyPoints() = runBlocking {
        val storage = Storage().apply { location = place; forecast = sample() }
        val cached = repository(storage).cached()!!
        assertEquals(3.0, cached.value, 0.0)
        assertTrue(cached.stale)
        assertEquals(7.0, repository(storage).widgetValue()!!, 0.0)
        storage.forecast = sample(fetchedAt = now.minusSeconds(301))
        assertEquals(3.0, repository(storage).widgetValue()!!, 0.0)
    }
}
