/*
 * Each reader asks its system service afresh on every call, while location only holds the fix that
 * BuddyLocationService last pushed. The network, address and display readers give null, or -1 from
 * networkType, when the context or the answer is missing. The identifier readers pass through
 * orUnknown, so a refused or absent value reads "unknown".
 */
package cn.elnerel.buddy.share

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import cn.elnerel.buddy.BuddyApplication
import java.net.Inet4Address
import java.util.Locale
import java.util.UUID

/** The device's facts that the platform plugin reports. */
@SuppressLint("HardwareIds", "MissingPermission")
object DeviceInfo {

    /** The latest fix that BuddyLocationService received, null before any. */
    var location: Location? = null

    /** The active network's ConnectivityManager type, such as TYPE_WIFI, -1 with no network. */
    fun networkType(context: Context?): Int {
        return connectivity(context)?.activeNetworkInfo?.type ?: -1
    }

    /** This install's id: made once, then kept in the app's preferences. */
    fun deviceId(context: Context? = BuddyApplication.instance()): String {
        // The default context is the application, so callers may omit it; an explicit null throws
        // at !!.
        val preferences = context!!.getSharedPreferences("device", Context.MODE_PRIVATE)
        // The first call finds no stored value, so it generates a random UUID and saves it with
        // apply, which writes in the background. Every later call, even after a restart, reads
        // that same value until the app's data is cleared.
        return preferences.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("deviceId", it).apply() }
    }

    /** The IPv4 address of the active network. */
    fun ip(context: Context?): String? {
        val connectivity = connectivity(context) ?: return null
        val addresses = connectivity.getLinkProperties(connectivity.activeNetwork)?.linkAddresses
        return addresses?.map { it.address }?.firstOrNull { it is Inet4Address }?.hostAddress
    }

    fun language(): String = Locale.getDefault().language

    fun latitude() = location?.latitude

    fun longitude() = location?.longitude

    fun wifiMac(context: Context?): String? {
        val wifi = context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        return wifi?.connectionInfo?.macAddress
    }

    /** The display's width x height in pixels, such as "1080x1920". */
    fun resolution(context: Context?): String? {
        return context?.resources?.displayMetrics?.let { "${it.widthPixels}x${it.heightPixels}" }
    }

    /**
     * getImei takes a SIM slot index: 0 for the first slot here, and 1 for the second in imei2.
     */
    fun imei1(context: Context?) = orUnknown { telephony(context).getImei(0) }

    fun imei2(context: Context?) = orUnknown { telephony(context).getImei(1) }

    fun imsi1(context: Context?) = orUnknown { telephony(context).subscriberId }

    fun btMac(context: Context?) = orUnknown {
        (context!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.address
    }

    private fun connectivity(context: Context?) =
        context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    private fun telephony(context: Context?) =
        context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /** What the device answers, or "unknown" where it refuses or has none. */
    private fun orUnknown(read: () -> String?): String {
        // Only SecurityException is caught; any other exception from read, such as the
        // NullPointerException of a null context, reaches the caller.
        return try {
            read() ?: "unknown"
        } catch (e: SecurityException) {
            "unknown"
        }
    }
}
