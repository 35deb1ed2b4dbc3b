/*
 * Fetches a URL and returns its response parsed as a JSON object.
 */
package local.uvtoday.data

import org.json.JSONObject

interface JsonTransport {
    suspend fun get(url: String): JSONObject
}
