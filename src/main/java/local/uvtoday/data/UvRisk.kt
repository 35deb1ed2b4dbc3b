/*
 * Maps a UV index value to one of five labelled risk bands.
 */
package local.uvtoday.data

enum class UvRisk(val label: String) {
    LOW("Low"),
    MODERATE("Moderate"),
    HIGH("High"),
    VERY_HIGH("Very high"),
    EXTREME("Extreme");

    companion object {
        /**
         * Each bound is exclusive: 2.9 is LOW, 3.0 is MODERATE, and 11 or more, or NaN, is
         * EXTREME.
         */
        fun from(value: Double): UvRisk = when {
            value < 3 -> LOW
            value < 6 -> MODERATE
            value < 8 -> HIGH
            value < 11 -> VERY_HIGH
            else -> EXTREME
        }
    }
}
