package local.uvtoday.data

import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UvCalculatorTest {
    private val noon = Instant.parse("2026-06-01T12:00:00Z")
    private val points = listOf(UvPoint(noon, 2.0), UvPoint(noon.plusSeconds(3600), 4.0))

    @Test
    fun interpolationIsLinearBetweenPointsAndHoldsTheEndsOutside() {
        assertEquals(2.5, UvCalculator.interpolate(points, noon.plusSeconds(900))!!, 1e-9)
        assertEquals(2.0, UvCalculator.interpolate(points, noon.minusSeconds(60))!!, 0.0)
        assertEquals(4.0, UvCalculator.interpolate(points, noon.plusSeconds(7200))!!, 0.0)
        assertNull(UvCalculator.interpolate(emptyList(), noon))
    }

    @Test
    fun pointAtFractionClampsTheFractionAndNeedsAnInterval() {
        val end = noon.plusSeconds(3600)
        assertEquals(UvPoint(noon.plusSeconds(1800), 3.0), UvCalculator.pointAtFraction(points, noon, end, 0.5f))
        assertEquals(UvPoint(end, 4.0), UvCalculator.pointAtFraction(points, noon, end, 2f))
        assertNull(UvCalculator.pointAtFraction(points, end, noon, 0.5f))
    }

    @Test
    fun daylightPointsAreFramedBySunriseAndSunset() {
        val forecast = UvForecast(LocalDate.of(2026, 6, 1), "UTC", 3.0, noon, points, noon.plusSeconds(600), noon.plusSeconds(3000), noon)
        val daylight = UvCalculator.daylightPoints(forecast)
        assertEquals(listOf(noon.plusSeconds(600), noon.plusSeconds(3000)), daylight.map { it.time })
        assertEquals(listOf(2.0 + 2.0 / 6, 2.0 + 2.0 * 50 / 60), daylight.map { it.value })
    }

    @Test
    fun riskBandsIncludeTheirLowerBoundsAndValuesRoundToATenth() {
        assertEquals(
            listOf(UvRisk.LOW, UvRisk.MODERATE, UvRisk.HIGH, UvRisk.VERY_HIGH, UvRisk.EXTREME),
            listOf(2.99, 3.0, 6.0, 8.0, 11.0).map(UvRisk::from),
        )
        assertEquals(3.0, UvCalculator.roundedTenth(2.96), 0.0)
        assertEquals("0.0", UvCalculator.format(-1.0))
    }
}
