package local.uvtoday

import local.uvtoday.data.SavedLocation

/**
 * Holds the picker's state. searched separates a finished search with no results from the empty
 * list shown before searching.
 */
data class SearchUiState(
    val query: String = "",
    val results: List<SavedLocation> = emptyList(),
    val searching: Boolean = false,
    val searched: Boolean = false,
    val error: String? = null,
    val locating: Boolean = false,
    val permissionDenied: Boolean = false,
)
