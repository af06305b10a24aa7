/*
 * Checks the platform-info channel as the Dart side sees it. Each test sends calls through
 * DartSide and checks the replies, or the activities, services, toasts and clipboard contents they
 * leave behind, against state set on Robolectric shadows first. JUnit makes a new instance for
 * each test, so each test gets its own activity and engine.
 */
package cn.elnerel.buddy.platforminfo

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import cn.elnerel.buddy.BuddyApplication
import cn.elnerel.buddy.DartSide
import cn.elnerel.buddy.R
import cn.elnerel.buddy.service.BuddyLocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class PlatformInfoPluginTest {
    private val dart = DartSide()
    /**
     * The application the activity runs in, so shadows set on its system services are the ones the
     * plugin's calls read.
     */
    private val app = RuntimeEnvironment.getApplication() as BuddyApplication

    private fun commonInfo() = dart.platformInfo("commonInfo") as Map<*, *>

    /** The maker's own screen for [maker]; the app's details screen for a maker without one. */
    private fun assertSettingsScreens(method: String, maker: String, screen: String) {
        ShadowBuild.setManufacturer(maker)
        dart.platformInfo(method)
        // nextStartedActivity removes the intent it returns, so the fallback check below sees only
        // the second start.
        assertEquals(screen, shadowOf(app).nextStartedActivity.component!!.className)

        // A maker with no screen of its own, so the app's details page must open, addressed by the
        // package URI.
        ShadowBuild.setManufacturer("Google")
        dart.platformInfo(method)
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:cn.elnerel.buddy", details.dataString)
    }

    @Test
    fun `calls reach the plugin until the activity is destroyed`() {
        // Destroying the activity detaches the plugin from the engine, so the next call gets no
        // handler or no reply, and DartSide's check throws IllegalStateException.
        assertEquals("meizu", dart.platformInfo("channel"))
        dart.controller.destroy()
        assertThrows(IllegalStateException::class.java) { dart.platformInfo("channel") }
    }

    @Test
    fun `permission requests are needed from API 23`() {
        // Under the SDK level these tests run at, both calls reply true; getAndroidSDKVersion
        // replies a Boolean, not a level number.
        assertEquals(true, dart.platformInfo("needToShowPermissionRequest"))
        assertEquals(true, dart.platformInfo("getAndroidSDKVersion"))
    }

    @Test
    fun `the location service's latest fix is what commonInfo reports`() {
        // Granted first, as after the user agrees; locationPermissionGranted must then start
        // BuddyLocationService, which is checked by the intent's component.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        dart.platformInfo("locationPermissionGranted")
        val started = shadowOf(app).nextStartedService
        assertEquals(BuddyLocationService::class.java.name, started.component!!.className)

        // Robolectric only records started services, so the test builds the service from that
        // intent and delivers onStartCommand itself.
        val service = Robolectric.buildService(BuddyLocationService::class.java, started).create().startCommand(0, 1)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        // The simulated fix reaches the registered listener, which stores it in
        // DeviceInfo.location; idling the main looper runs any callbacks posted in the meantime.
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2; longitude = 121.5 })
        shadowOf(Looper.getMainLooper()).idle()
        val info = commonInfo()
        assertEquals(31.2, info["latitude"])
        assertEquals(121.5, info["longitude"])

        // The service must unregister on destroy, leaving no listener on the shadow
        // LocationManager.
        service.destroy()
        assertTrue(locationManager.locationUpdateListeners.isEmpty())
    }

    @Test
    fun `background run opens the maker's screen, else the app's details`() =
        assertSettingsScreens("needBackGroundRunRequest", "Xiaomi", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")

    @Test
    fun `auto start opens the maker's screen, else the app's details`() = assertSettingsScreens(
        "autoStartPermissionRequest", "HUAWEI", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")

    @Test
    fun `the battery request asks for the exemption, or toasts once the app has it`() {
        dart.platformInfo("ignoreBatteryRequest")
        // Without the exemption the plugin must ask for it, naming the app by its package URI.
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:cn.elnerel.buddy", request.dataString)

        // Once PowerManager reports the app as exempt, the same call must show a toast instead,
        // and the null check proves it queued no second request.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        dart.platformInfo("ignoreBatteryRequest")
        assertEquals("成功开启", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun `isWifi is true on Wi-Fi alone`() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        fun network(type: Int) = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI))
        assertEquals(true, dart.platformInfo("isWifi"))
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE))
        assertEquals(false, dart.platformInfo("isWifi"))
        connectivity.setActiveNetworkInfo(null)
        assertEquals(false, dart.platformInfo("isWifi"))
    }

    @Test
    fun `channel and appVersion are the ones commonInfo reports`() {
        assertEquals("meizu", dart.platformInfo("channel"))
        assertEquals("1.0.0.0528", dart.platformInfo("appVersion"))
        // commonInfo must carry the same channel and appVersion as the single calls, so the two
        // sources stay in step.
        val info = commonInfo()
        assertEquals("meizu", info["channel"])
        assertEquals("1.0.0.0528", info["appVersion"])
    }

    @Test
    fun `deviceId is the same on every call and start`() {
        val id = dart.platformInfo("deviceId") as String
        assertTrue(id.isNotEmpty())
        assertEquals(id, dart.platformInfo("deviceId"))
        assertEquals(id, commonInfo()["deviceId"])
        // A fresh DartSide builds a new activity and engine in the same application, so the id
        // must come back from the saved preference.
        assertEquals(id, DartSide().platformInfo("deviceId"))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun `commonInfo reports the device's facts and the oaid`() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Slots 0 and 1 feed imei1 and imei2, through getImei(0) and getImei(1).
        telephony.setImei(0, "861234567890121")
        telephony.setImei(1, "861234567890139")
        telephony.setSubscriberId("460001234567890")
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setMacAddress("a0:b1:c2:d3:e4:f5")
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setAddress("00:11:22:33:44:55")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val link = LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("192.168.1.23"), 24)) }
        // Set on the active network, since DeviceInfo.ip reads only that network's link
        // properties; the /24 prefix is not part of the reported address.
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, link)

        val info = commonInfo()
        assertEquals("861234567890121", info["imei1"])
        assertEquals("861234567890139", info["imei2"])
        assertEquals("460001234567890", info["imsi1"])
        assertEquals("a0:b1:c2:d3:e4:f5", info["wifiMac"])
        assertEquals("00:11:22:33:44:55", info["btMac"])
        assertEquals("1080x1920", info["resolution"])
        assertEquals("192.168.1.23", info["ip"])
        // containsKey is checked on its own because a missing key and a null value both read as
        // null from the map.
        assertTrue(info.containsKey("oaid"))
        assertEquals(app.oaid, info["oaid"])
    }

    @Test
    fun `commonInfo says unknown where the device refuses`() {
        // The telephony shadow then throws SecurityException, which orUnknown turns into "unknown"
        // for all three identifiers.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
        val info = commonInfo()
        assertEquals("unknown", info["imei1"])
        assertEquals("unknown", info["imei2"])
        assertEquals("unknown", info["imsi1"])
    }

    @Test
    fun `the upgrade jobs go to Bugly's Beta`() {
        assertEquals(true, dart.platformInfo("checkAppVersion"))
        assertEquals(false, dart.platformInfo("hasNewVersion"))
    }

    @Test
    fun `following the official account copies it and opens WeChat`() {
        // With activity checking on, starting an intent that nothing resolves throws, so WeChat's
        // launcher activity is registered for MAIN and LAUNCHER first.
        shadowOf(app).checkActivities(true)
        val weChat = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        shadowOf(app.packageManager).addActivityIfNotPresent(weChat)
        val launcher = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        shadowOf(app.packageManager).addIntentFilterForActivity(weChat, launcher)
        assertEquals(true, dart.platformInfo("followWeChatOfficialAccount", mapOf("account" to "buddy")))
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals("buddy", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("已复制微信公众号", ShadowToast.getTextOfLatestToast())
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun `without WeChat following the official account says so`() {
        // The same strict check applies, but no WeChat activity exists, so the plugin must show
        // the not-installed message instead of starting one.
        shadowOf(app).checkActivities(true)
        dart.platformInfo("followWeChatOfficialAccount", mapOf("account" to "buddy"))
        assertEquals(app.getString(R.string.wechat_not_installed), ShadowToast.getTextOfLatestToast())
    }
}
