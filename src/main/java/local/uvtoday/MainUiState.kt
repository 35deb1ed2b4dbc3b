/*
 * Holds the dashboard's state. The defaults mean loading with no location, snapshot or error, and
 * now is taken each time one is built without it.
 */
package local.uvtoday

import java.time.Instant
import local.uvtoday.data.ForecastSnapshot
import local.uvtoday.data.SavedLocation

data class MainUiState(
    val location: SavedLocation? = null,
    val snapshot: ForecastSnapshot? = null,
    val choosingLocation: Boolean = false,
    val loading: Boolean = true,
    val error: String? = null,
    val now: Instant = Instant.now(),
)
