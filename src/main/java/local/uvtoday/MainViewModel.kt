/*
 * Holds the screen state for UV readings and location search as two StateFlows, each changed only
 * by replacing its value with a copy. At start it loads the saved location and fetches a forecast.
 * A loop that wakes every minute then recomputes the shown UV locally from the forecast points
 * between fetches. refresh asks the repository for new data, falls back to stale cached data if
 * that fails, and redraws the home-screen widgets in both cases. A typed query is debounced and
 * any older search job is cancelled. A chosen place, picked from results or built from the device
 * position, is saved, clears the search state and triggers a refresh.
 */
package local.uvtoday

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Geocoder
import androidx.core.content.ContextCompat
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import local.uvtoday.data.SavedLocation
import local.uvtoday.data.UvCalculator
import local.uvtoday.widget.UvWidget
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the running Application to be UvTodayApplication; any other class makes
     * construction throw ClassCastException.
     */
    private val repository = (application as UvTodayApplication).repository
    private val mutableUi = MutableStateFlow(MainUiState())
    val ui: StateFlow<MainUiState> = mutableUi.asStateFlow()

    private val mutableSearch = MutableStateFlow(SearchUiState())
    val search: StateFlow<SearchUiState> = mutableSearch.asStateFlow()

    /**
     * Keeps the pending debounced search so that the next keystroke can cancel it.
     */
    private var searchJob: Job? = null

    init {
        viewModelScope.launch {
            val selected = repository.location()
            // With no saved location the picker opens and no spinner shows; with one, loading
            // stays true until refresh finishes.
            mutableUi.value = ui.value.copy(
                location = selected,
                choosingLocation = selected == null,
                loading = selected != null,
            )
            if (selected != null) refresh()
        }
        viewModelScope.launch {
            while (true) {
                // The loop ends only when viewModelScope is cancelled as the ViewModel is cleared.
                delay(60_000)
                val now = Instant.now()
                // Keep the displayed UV aligned with the current minute even between network refreshes.
                val interpolated = ui.value.snapshot
                    ?.takeIf { it.forecast.isFor(now) }
                    ?.let { current ->
                        UvCalculator.interpolate(current.forecast.points, now)
                            ?.let { value ->
                                val rounded = UvCalculator.roundedTenth(value)
                                // If interpolate returns null, the current snapshot is kept
                                // unchanged. A fetchedAt later than now gives an age of zero
                                // rather than a negative one.
                                val age = Duration.between(current.forecast.fetchedAt, now).coerceAtLeast(Duration.ZERO)
                                current.copy(value = rounded, age = age)
                            }
                            ?: current
                    }
                // A forecast whose day has ended is dropped, and the refresh fetches the new day's.
                val dayEnded = ui.value.snapshot != null && interpolated == null
                // now advances every minute, even while snapshot is null.
                mutableUi.value = ui.value.copy(snapshot = interpolated, now = now)
                if (dayEnded) refresh()
            }
        }
    }

    fun refresh() {
        // Without a location there is nothing to fetch, so the call does nothing.
        if (ui.value.location == null) return
        viewModelScope.launch {
            // The spinner shows only when nothing is on screen yet; an existing snapshot stays
            // visible during the fetch.
            mutableUi.value = ui.value.copy(loading = ui.value.snapshot == null, error = null)
            runCatching { repository.refresh() }
                .onSuccess {
                    // The location carried by the result replaces the stored one, so the UI
                    // matches what was actually fetched.
                    mutableUi.value = ui.value.copy(
                        location = it.location,
                        snapshot = it,
                        loading = false,
                        error = null,
                        now = Instant.now(),
                    )
                    // updateAll suspends, so the widgets redraw inside this coroutine after the
                    // new state is published.
                    UvWidget().updateAll(getApplication())
                }
                .onFailure { failure ->
                    val cached = repository.cached(stale = true)
                    mutableUi.value = ui.value.copy(
                        snapshot = cached,
                        loading = false,
                        error = failure.friendlyError(),
                        now = Instant.now(),
                    )
                    UvWidget().updateAll(getApplication())
                }
        }
    }

    fun showLocationPicker() {
        mutableUi.value = ui.value.copy(choosingLocation = true)
    }

    fun dismissLocationPicker() {
        // First launch has no location, so the picker cannot be dismissed until one exists.
        if (ui.value.location != null) {
            mutableUi.value = ui.value.copy(choosingLocation = false)
        }
    }

    fun updateQuery(value: String) {
        // Each keystroke clears any earlier error and the permission-denied flag.
        mutableSearch.value = search.value.copy(query = value, error = null, permissionDenied = false)
        searchJob?.cancel()
        // Blank padding does not count toward the limit. For example, " a " trims to one
        // character, so the results are cleared and no request is made.
        if (value.trim().length < 2) {
            mutableSearch.value = search.value.copy(results = emptyList(), searching = false, searched = false)
            return
        }
        searchJob = viewModelScope.launch {
            // This is a 350 ms debounce: a keystroke inside that window cancels the job, so only
            // the last pause triggers a search, and it uses the untrimmed query.
            delay(350)
            mutableSearch.value = search.value.copy(searching = true)
            runCatching { repository.search(value) }
                .onSuccess {
                    mutableSearch.value = search.value.copy(results = it, searching = false, searched = true)
                }
                .onFailure {
                    mutableSearch.value = search.value.copy(
                        searching = false,
                        searched = true,
                        error = it.friendlyError(),
                    )
                }
        }
    }

    fun choose(location: SavedLocation) {
        viewModelScope.launch {
            // The selection is persisted first, so the refresh below reads the new location from
            // the repository.
            repository.select(location)
            mutableUi.value = ui.value.copy(
                location = location,
                snapshot = null,
                choosingLocation = false,
                loading = true,
                error = null,
            )
            mutableSearch.value = SearchUiState()
            // refresh launches its own coroutine, so this one finishes right away.
            refresh()
        }
    }

    fun markPermissionDenied() {
        // A denial also ends any lookup in progress, so locating is reset.
        mutableSearch.value = search.value.copy(locating = false, permissionDenied = true)
    }

    fun useDeviceLocation() {
        val app = getApplication<Application>()
        // Only coarse location permission is checked; without it the denied state is shown and no
        // location is requested.
        val granted = ContextCompat.checkSelfPermission(
            app,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            markPermissionDenied()
            return
        }
        viewModelScope.launch {
            mutableSearch.value = search.value.copy(locating = true, error = null, permissionDenied = false)
            runCatching {
                // A null fix becomes an exception, and its message reaches the UI through
                // friendlyError's fallback branch.
                val location = LocationServices.getFusedLocationProviderClient(app)
                    .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                    .await()
                    ?: throw IllegalStateException("Your phone could not determine its location")
                // getFromLocation blocks, so it runs on IO. Any failure there becomes null, so the
                // coordinates stay usable with fallback names.
                val address = withContext(Dispatchers.IO) {
                    runCatching {
                        Geocoder(app, Locale.getDefault())
                            .getFromLocation(location.latitude, location.longitude, 1)
                            ?.firstOrNull()
                    }.getOrNull()
                }
                // The name falls back from locality to subAdminArea to "Current location". The
                // timezone comes from the device, not from the coordinates.
                SavedLocation(
                    name = address?.locality ?: address?.subAdminArea ?: "Current location",
                    adminArea = address?.adminArea,
                    country = address?.countryName,
                    latitude = location.latitude,
                    longitude = location.longitude,
                    timezone = TimeZone.getDefault().id,
                )
            }.onSuccess(::choose).onFailure {
                // locating is cleared here only; on success, choose resets the whole search state.
                mutableSearch.value = search.value.copy(error = it.friendlyError(), locating = false)
            }
        }
    }

    /**
     * Cancellation is rethrown so that runCatching does not turn a cancelled job, such as a
     * superseded search, into an error message.
     */
    private fun Throwable.friendlyError(): String = when (this) {
        is CancellationException -> throw this
        is UnknownHostException -> "No internet connection. Showing saved data when available."
        is SocketTimeoutException -> "The weather service took too long to respond."
        else -> message ?: "UV data is temporarily unavailable."
    }
}
