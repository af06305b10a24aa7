/*
 * A started service that ties location updates to its own lifetime. Each start registers it with
 * the GPS and network providers, every fix goes into DeviceInfo.location for commonInfo to read,
 * and onDestroy unregisters it.
 */
package cn.elnerel.buddy.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import cn.elnerel.buddy.share.DeviceInfo

/** Listens for location fixes; the latest one is what DeviceInfo reports. */
class BuddyLocationService : Service(), LocationListener {

    /**
     * A getter, so every use looks LocationManager up again instead of holding a reference.
     */
    private val locationManager get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    // Started once the Dart side says that the location permission is granted.
    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        for (provider in locationManager.allProviders) {
            if (provider == LocationManager.GPS_PROVIDER || provider == LocationManager.NETWORK_PROVIDER) {
                // Asks for updates no more often than about every 10 seconds (10_000 ms), with no
                // minimum distance.
                locationManager.requestLocationUpdates(provider, 10_000L, 0f, this)
            }
        }
        // START_STICKY asks the system to recreate the service if it kills it, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        DeviceInfo.location = location
    }

    override fun onDestroy() {
        locationManager.removeUpdates(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
