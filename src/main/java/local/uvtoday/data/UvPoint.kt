/*
 * Pairs a UV index value with the instant it applies to.
 */
package local.uvtoday.data

import java.time.Instant

data class UvPoint(val time: Instant, val value: Double)
