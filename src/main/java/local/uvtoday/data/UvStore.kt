/*
 * Exposes a Preferences DataStore named uv_today through any Context.
 */
package local.uvtoday.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.uvDataStore by preferencesDataStore(name = "uv_today")
