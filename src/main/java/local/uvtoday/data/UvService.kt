/*
 * Declares the remote operations: searching places by text and fetching one location's forecast.
 */
package local.uvtoday.data

import java.io.UnsupportedEncodingException
import org.json.JSONException

interface UvService {
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    suspend fun search(query: String): List<SavedLocation>
    suspend fun forecast(location: SavedLocation): UvForecast
}
