/*
 * Formats UV values and samples them between the hourly points of a forecast, which must be sorted
 * by time. interpolate does the core work. pointAtFraction turns a fraction of a time span into an
 * instant and samples it there. daylightPoints brackets the points between sunrise and sunset with
 * values interpolated at those two instants.
 */
package local.uvtoday.data

import java.time.Duration
import java.time.Instant
import java.util.Locale

object UvCalculator {
    /**
     * Negative values print as 0.0, and Locale.US keeps a dot as the decimal separator.
     */
    fun format(value: Double): String = String.format(Locale.US, "%.1f", value.coerceAtLeast(0.0))
    fun interpolate(points: List<UvPoint>, at: Instant): Double? {
        if (points.isEmpty()) return null
        // Instants at or outside the first or last point take that edge value, so there is no
        // extrapolation.
        if (!at.isAfter(points.first().time)) return points.first().value
        if (!at.isBefore(points.last().time)) return points.last().value
        val nextIndex = points.indexOfFirst { !it.time.isBefore(at) }
        if (nextIndex <= 0) return points.first().value
        val previous = points[nextIndex - 1]
        val next = points[nextIndex]
        val hourMillis = Duration.between(previous.time, next.time).toMillis().toDouble()
        if (hourMillis <= 0.0) return previous.value
        // For example, 3.0 at 12:00 and 5.0 at 13:00 sampled at 12:15 give a ratio of 0.25 and a
        // result of 3.5.
        val ratio = Duration.between(previous.time, at).toMillis() / hourMillis
        return (previous.value + (next.value - previous.value) * ratio).coerceAtLeast(0.0)
    }

    fun roundedTenth(value: Double): Double = kotlin.math.round(value.coerceAtLeast(0.0) * 10.0) / 10.0

    fun pointAtFraction(points: List<UvPoint>, start: Instant, end: Instant, fraction: Float): UvPoint? {
        if (points.isEmpty() || !end.isAfter(start)) return null
        // The fraction is clamped to 0..1; 0.5 over 06:00–18:00 gives 12:00.
        val clamped = fraction.coerceIn(0f, 1f)
        val at = Instant.ofEpochMilli(start.toEpochMilli() + ((end.toEpochMilli() - start.toEpochMilli()) * clamped).toLong())
        val value = interpolate(points, at) ?: return null
        return UvPoint(at, value)
    }

    fun daylightPoints(forecast: UvForecast): List<UvPoint> {
        // Keeps the points from sunrise to sunset inclusive, then adds interpolated endpoints at
        // sunrise and sunset.
        val actual = forecast.points.filter { !it.time.isBefore(forecast.sunrise) && !it.time.isAfter(forecast.sunset) }
        return listOf(
            UvPoint(forecast.sunrise, interpolate(forecast.points, forecast.sunrise) ?: 0.0),
        ) + actual + UvPoint(forecast.sunset, interpolate(forecast.points, forecast.sunset) ?: 0.0)
    }
}
