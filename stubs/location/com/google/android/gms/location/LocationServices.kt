/*
 * Stand-in for Google Play services' fused location provider, which does not exist in the app's
 * host here (Robolectric). Only what MainViewModel calls: it answers from the platform's
 * LocationManager with the newest last known location of its enabled providers, or null when
 * there is none. The returned Task is the real one from play-services-tasks.
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

object Priority {
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class FusedLocationProviderClient(private val context: Context) {
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val newest = manager.getProviders(true)
            .mapNotNull { provider -> manager.getLastKnownLocation(provider) }
            .maxByOrNull { it.time }
        return Tasks.forResult(newest)
    }
}
