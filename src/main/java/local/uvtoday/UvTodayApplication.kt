/*
 * Builds a single repository per application on first access, pairing the Open-Meteo service with
 * DataStore storage tied to the application context.
 */
package local.uvtoday

import android.app.Application
import local.uvtoday.data.DataStoreUvStorage
import local.uvtoday.data.OpenMeteoService
import local.uvtoday.data.UvRepository

class UvTodayApplication : Application() {
    val repository: UvRepository by lazy {
        UvRepository(
            OpenMeteoService(),
            DataStoreUvStorage(applicationContext),
        )
    }
}
