/*
 * Bridges a Flutter method channel to Android device services: it reports device and app details,
 * starts a location service and opens system or vendor settings screens on request.
 * onAttachedToEngine calls setupChannel, which stores the application context and registers this
 * object as the handler; onDetachedFromEngine removes the handler through releaseChannel.
 * onMethodCall sends each incoming name either to an inline reply or to one of the private
 * helpers, and all of them read the shared context field. The two vendor helpers lowercase
 * Build.MANUFACTURER, pick either an explicit settings component or the app-details screen, and
 * launch it with FLAG_ACTIVITY_NEW_TASK because the stored context is not an Activity.
 */
package cn.elnerel.buddy.platforminfo

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import cn.elnerel.buddy.BuddyApplication
import cn.elnerel.buddy.R
import cn.elnerel.buddy.service.BuddyLocationService
import cn.elnerel.buddy.share.DeviceInfo
import com.ta.utdid2.device.UTDevice
import com.tencent.bugly.beta.Beta
import com.tencent.bugly.beta.UpgradeInfo
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result


/** PlatformInfoPlugin */
class PlatformInfoPlugin : FlutterPlugin, MethodCallHandler {

    /**
     * Application context from the plugin binding, null until setupChannel runs. Before attach,
     * the ?. calls below do nothing, while the !! sites throw.
     */
    private var context: Context? = null

    /**
     * Non-null from setupChannel until releaseChannel sets it back to null.
     */
    private var channel: MethodChannel? = null


    /**
     * 请求关闭电池优化
     */
    private fun requestIgnoreBatteryOptimization() {
        try {
            val powerManager = context?.getSystemService(Context.POWER_SERVICE) as PowerManager?
            if (powerManager != null) {
                // isIgnoringBatteryOptimizations exists only from API 23, so onMethodCall calls
                // this helper only on M and above.
                val isHasIgnored = powerManager.isIgnoringBatteryOptimizations(context?.packageName)
                if (!isHasIgnored) {
                    // The system dialog asks the user to exempt the package named in the package:
                    // URI. NEW_TASK is required to start an Activity from an application context.
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    intent.data = Uri.parse("package:" + context!!.packageName)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context?.startActivity(intent)
                } else {
                    // Reached when the package is already exempt, so only a toast is shown.
                    Toast.makeText(context, "成功开启", Toast.LENGTH_SHORT).show()
                }
            } else {
                // A missing PowerManager is turned into an exception so it lands in the same catch
                // as every other failure; the caller is never told about any of them.
                throw NullPointerException()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 检测微信是否安装，
     * 并打开微信（best effort）
     */
    private fun openWeChat() {
        try {
            val intent = Intent(Intent.ACTION_MAIN)
            // Explicit launcher component of the messaging app. If that app is not installed,
            // startActivity throws ActivityNotFoundException and the string-resource toast is
            // shown instead.
            val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.component = cmp
            context?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            context?.getString(R.string.wechat_not_installed)?.let { showToast(it) }
        } catch (e: Exception) {
            // Any other failure is only printed, so callers cannot tell whether the app opened.
            e.printStackTrace()
        }
    }

    private fun releaseChannel() {
        // Unregistering the handler stops the messenger from routing calls to this object; the
        // context field is left as it is.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        setupChannel(binding.binaryMessenger, binding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        releaseChannel()
    }

    private fun setupChannel(messenger: BinaryMessenger, context: Context) {
        // The context is stored before the handler is registered, so the first incoming call
        // already finds it.
        this.context = context
        // The channel name must match the one used on the Dart side, or no call reaches this
        // handler.
        channel = MethodChannel(messenger, "cnnint.cn/platforminfo")
        channel!!.setMethodCallHandler(this)
    }

    private fun requestBackgroundRun() {
        // Lowercasing lets the when match however the vendor capitalises the string; for example,
        // "Samsung" becomes "samsung".
        val manufacturer = Build.MANUFACTURER
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Stays null in the branches that open the app-details settings screen, where the intent
        // is resolved by its action and data alone.
        var cmp: ComponentName? = null
        when(manufacturer.toLowerCase()) {
            "oneplus" -> {
                cmp = ComponentName(
                    "com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")
            }
            "huawei" -> {
                // Before API 26 this vendor's older protection screen is used; from 26 on, its
                // startup list is used.
                cmp = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity")
                } else {
                    ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                }
            }
            "xiaomi" -> {
                // unflattenFromString takes "package/class", and a class starting with a dot is
                // relative to the package. So "com.miui.powerkeeper/.ui.HiddenAppsConfigActivity"
                // yields the class com.miui.powerkeeper.ui.HiddenAppsConfigActivity. The extras
                // carry a hard-coded package name and label.
                cmp = ComponentName.unflattenFromString("com.miui.powerkeeper/.ui.HiddenAppsConfigActivity")
                intent.putExtra("package_name", "cn.elnerel.buddy")
                intent.putExtra("package_label", "云同伴")
            }
            "vivo" -> {
                // From API 26 the component is started as a launcher entry, with ACTION_MAIN plus
                // CATEGORY_LAUNCHER; earlier versions use a component from a different package.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    cmp = ComponentName.unflattenFromString("com.iqoo.powersaving/com.iqoo.powersaving.PowerSavingManagerActivity")
                    intent.action = Intent.ACTION_MAIN
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                } else {
                    cmp = ComponentName(
                        "com.vivo.abe",
                        "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"
                    )
                }
            }
            "samsung" -> {
                cmp = ComponentName(
                    "com.samsung.android.sm",
                    "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity"
                )
            }
            "oppo" -> {
                // No component is set here: the intent opens the app-details screen for the
                // hard-coded package.
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", "cn.elnerel.buddy", null)
            }
            "meizu" -> {
                cmp = ComponentName(
                    "com.meizu.safe",
                    "com.meizu.safe.permission.SmartBGActivity"
                )
            }
            "letv" -> {
                intent.action = "com.letv.android.permissionautoboot"
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", context!!.packageName, null)
            }
            "yulong", "360" -> {
                // Either of the two manufacturer strings selects this component.
                cmp = ComponentName(
                    "com.yulong.android.coolsafe",
                    "com.yulong.android.coolsafe.ui.activity.autorun.AutoRunListActivity"
                )
            }
            else -> {
                // Unlisted manufacturers fall back to the app's own details screen. This uses the
                // runtime package name rather than a hard-coded one.
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", context!!.packageName, null)
            }
        }

        // Assigning null clears the component, so the action decides which screen opens. There is
        // no try/catch here, so an ActivityNotFoundException from startActivity propagates into
        // onMethodCall.
        intent.component = cmp
        context?.startActivity(intent)
    }

    /**
     * HardwareIds suppresses the lint warning raised by reading Settings.Secure.ANDROID_ID in
     * commonInfo.
     */
    @SuppressLint("HardwareIds")
    override fun onMethodCall(call: MethodCall, result: Result) {
       // Each branch replies exactly once through result.success. A method name not listed here
       // gets no reply of any kind.
       when (call.method) {
           "locationPermissionGranted" -> {
               Log.d("sss", "locationPermissionGranted")
               // Starting BuddyLocationService is the only side effect; the reply carries null.
               val serviceIntent = Intent(context, BuddyLocationService::class.java)
               context?.startService(serviceIntent)
               result.success(null)
           }
           "needToShowPermissionRequest" -> {
               // True from API 23, the level at which dangerous permissions are granted at
               // runtime.
               result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
           }
           "needBackGroundRunRequest" -> {
               requestBackgroundRun()
               result.success(null)
           }
           "getAndroidSDKVersion" -> {
               // Answers the same API 23 check as needToShowPermissionRequest, as a boolean rather
               // than a version number.
               result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
           }
           "ignoreBatteryRequest" -> {
               // The guard keeps the helper off older releases that lack the battery-optimization
               // API.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                   requestIgnoreBatteryOptimization()
               }
               // The reply is null whether or not the dialog opened, since the helper swallows its
               // errors.
               result.success(null)
           }
           "autoStartPermissionRequest" -> {
               requestAutoStartPermission()
               result.success(null)
           }
           "isWifi" -> {
               // Reports true only when the active network is Wi-Fi.
               result.success(DeviceInfo.networkType(context) == ConnectivityManager.TYPE_WIFI)
           }
           "channel" -> {
               // Fixed value, also sent as "channel" in commonInfo; the two need to change
               // together.
               result.success("meizu")
           }
           "appVersion" -> {
               // Fixed value, also sent as "appVersion" in commonInfo.
               result.success("1.0.0.0528")
           }
           "deviceId" -> {
               // Uses the no-argument DeviceInfo.deviceId overload, while commonInfo uses the
               // overload that takes a context.
               result.success(DeviceInfo.deviceId())
           }
           "commonInfo" -> {
               // These lines only log identifiers; the UT value is not added to the map below.
               Log.i("Info", "ut -> " + UTDevice.getUtdid(context))
               Log.i("Info", "uuid -> " + DeviceInfo.deviceId())


               // HashMap keeps no key order. Values may be null, and a null reaches Dart as null
               // through the standard codec.
               val params: MutableMap<String, Any?> = HashMap()
               params["androidId"] = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
               params["appId"] = 1
               params["appVersion"] = "1.0.0.0528"
               params["appVersionNo"] = 9
               params["channel"] = "meizu"
               params["deviceId"] = DeviceInfo.deviceId(context)
               params["gps"] = "1.0"
               params["ip"] = DeviceInfo.ip(context)
               params["language"] = DeviceInfo.language()
               params["latitude"] = DeviceInfo.latitude()
               params["longitude"] = DeviceInfo.longitude()
               // Falls back to a fixed MAC-format string whenever wifiMac returns null.
               params["wifiMac"] = DeviceInfo.wifiMac(context) ?: "02:00:00:00:00:00"
               params["model"] = Build.MODEL
               // Same integer from DeviceInfo.networkType that isWifi compares with TYPE_WIFI.
               params["networkTypeName"] = DeviceInfo.networkType(context)
               params["osType"] = 1
               params["osVersion"] = Build.VERSION.RELEASE
               params["packageName"] = "cn.elnerel.buddy"
               params["resolution"] = DeviceInfo.resolution(context)
               params["brand"] = Build.BRAND
               params["imei1"] = DeviceInfo.imei1(context)
               params["imei2"] = DeviceInfo.imei2(context)
               params["imsi1"] = DeviceInfo.imsi1(context)
               // Only the first IMSI slot is read; the second is a fixed string.
               params["imsi2"] = "unknown"
               params["btMac"] = DeviceInfo.btMac(context)
               // The three location fields are fixed strings equal to their own key names.
               params["province"] = "province"
               params["city"] = "city"
               params["zone"] = "zone"
               params["deviceModel"] = Build.MODEL
               /// oaid
               params["oaid"] = BuddyApplication.instance().oaid
               /// 获取ip地址
               params["extraIp"] = DeviceInfo.ip(context)

               result.success(params)
           }
           "followWeChatOfficialAccount" -> {
               // as? gives null instead of throwing if the service is absent or of another type.
               // In that case the copy and its toast are skipped, but the app is still opened.
               val cm = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
               cm?.let {
                   // If the "account" argument is missing, call.argument returns null and that
                   // null is what gets set.
                   it.text = call.argument("account")
                   showToast("已复制微信公众号")
               }
               openWeChat()
               // Always true, because openWeChat reports no failure back.
               result.success(true)
           }
           "hasNewVersion" -> {
               // A null UpgradeInfo is reported as false; any non-null value is reported as true.
               val upgradeInfo: UpgradeInfo? = Beta.getUpgradeInfo()

               if (upgradeInfo != null) {
                   Log.d("PlatformInfoPlugin", "version -> ${upgradeInfo.versionName}, ${upgradeInfo.versionCode}")
                   result.success(true)
               } else {
                   Log.d("PlatformInfoPlugin", "version -> null")
                   result.success(false)
               }
           }
           "checkAppVersion" -> {
               // Only starts the check; the reply is true at once and does not depend on the
               // outcome.
               Beta.checkUpgrade()
               result.success(true)
           }
       }
    }

    private fun showToast(msg: String) {
        // Runs on the thread that delivered the method call, which for Flutter method channels is
        // the platform main thread.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    // 适配下不同厂商的自启动管理  (best effort)
    private fun requestAutoStartPermission() {
        // Matches manufacturers the same way requestBackgroundRun does, but several vendors map to
        // different screens here, chosen by API level.
        val manufacturer = Build.MANUFACTURER
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        var cmp: ComponentName? = null
        when(manufacturer.toLowerCase()) {
            "oneplus" -> {
                cmp = ComponentName(
                    "com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")
            }
            "huawei" -> {
                cmp = ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            }
            "xiaomi" -> {
                // From API 24 this vendor opens the app-details screen for the hard-coded package;
                // earlier releases open its auto-start manager component.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.data = Uri.fromParts("package", "cn.elnerel.buddy", null)
                } else {
                    cmp = ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity")
                }
            }
            "vivo" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    cmp = ComponentName.unflattenFromString("com.vivo.permissionmanager/com.vivo.permissionmanager.activity.PurviewTabActivity")
                    intent.action = Intent.ACTION_MAIN
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                } else {
                    cmp = ComponentName.unflattenFromString("com.iqoo.secure/com.iqoo.secure.MainActivity")
                }

            }
            "samsung" -> {
                cmp = ComponentName(
                    "com.samsung.android.sm",
                    "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity"
                )
            }
            "oppo" -> {
                // From API 26 this branch opens the app-details screen; earlier releases launch
                // the vendor's startup list as a launcher entry.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.data = Uri.fromParts("package", "cn.elnerel.buddy", null)
                } else {
                    cmp = ComponentName.unflattenFromString("com.oppo.safe/com.oppo.safe.permission.startup.StartupAppListActivity")
                    intent.action = Intent.ACTION_MAIN
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                }

            }
            "meizu" -> {
                cmp = ComponentName(
                    "com.meizu.safe",
                    "com.meizu.safe.permission.SmartBGActivity"
                )
            }
            "letv" -> {
                intent.action = "com.letv.android.permissionautoboot"
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", context!!.packageName, null)
            }
            "yulong", "360" -> {
                cmp = ComponentName(
                    "com.yulong.android.coolsafe",
                    "com.yulong.android.coolsafe.ui.activity.autorun.AutoRunListActivity"
                )
            }
            else -> {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", context!!.packageName, null)
            }
        }

        intent.component = cmp
        // Setting flags replaces all of them, leaving only NEW_TASK. Categories added above are
        // not flags and are kept.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // As in requestBackgroundRun, there is no try/catch, so a missing component makes
        // startActivity throw into onMethodCall.
        context?.startActivity(intent)
    }
}
