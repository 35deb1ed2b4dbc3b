/*
 * Holds one day's parsed UV forecast; isFor tests whether an instant falls on that date in the
 * forecast's own timezone.
 */
package local.uvtoday.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class UvForecast(
    val date: LocalDate,
    val timezone: String,
    val currentUv: Double,
    val currentAt: Instant,
    val points: List<UvPoint>,
    val sunrise: Instant,
    val sunset: Instant,
    val fetchedAt: Instant,
) {
    fun isFor(instant: Instant): Boolean =
        instant.atZone(ZoneId.of(timezone)).toLocalDate() == date
}
