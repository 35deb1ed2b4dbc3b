/*
 * Fetches a URL over HttpURLConnection on the IO dispatcher and parses the response body as a JSON
 * object. A 2xx status reads the input stream. Any other status reads the error stream and throws
 * ServiceException, using the body's "reason" field when it has one. The finally block disconnects
 * the connection on both success and failure.
 */
package local.uvtoday.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal class HttpJsonTransport : JsonTransport {
    override suspend fun get(url: String): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Both timeouts are in milliseconds, so connecting and reading may each take 10
            // seconds.
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("User-Agent", "Simple-UV/1.0 app.simpleuv")
        }
        try {
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            // An error answer with no body has no error stream, and reads as empty.
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (connection.responseCode !in 200..299) {
                // Prefer the service's own error reason when the body carries one.
                val reason = runCatching { JSONObject(body).optString("reason") }.getOrNull()
                throw ServiceException(
                    reason?.takeIf { it.isNotBlank() }
                        ?: "Weather service error ${connection.responseCode}",
                )
            }
            // A success body that is not valid JSON makes this constructor throw.
            JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }
}
