/*
 * Hosts the Flutter engine and routes its share channel to one ShareManager.
 * configureFlutterEngine adds the platform-info plugin, prepares the manager with a callback that
 * asks for a runtime permission, and maps each Dart call to a manager method. onActivityResult
 * hands share results back to that same manager instance.
 */
package cn.elnerel.buddy

import android.content.Intent
import cn.elnerel.buddy.platforminfo.PlatformInfoPlugin
import cn.elnerel.buddy.share.ShareManager
import com.umeng.socialize.bean.SHARE_MEDIA
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap

class MainActivity : FlutterActivity() {
    private val shareManager = ShareManager()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(PlatformInfoPlugin())

        shareManager.init(this) { permission -> requestPermissions(arrayOf(permission), 0) }
        shareManager.initShareApi(this)
        // The Dart side must open a MethodChannel with this exact name.
        MethodChannel(flutterEngine.dartExecutor, "cnnint.cn/share").setMethodCallHandler { call, result ->
            val url = call.argument<String>("url") ?: ""
            val title = call.argument<String>("title") ?: ""
            val text = call.argument<String>("text") ?: ""
            when (call.method) {
                "initSdk" -> {
                    @Suppress("UNCHECKED_CAST")
                    ShareManager.initSdk(this, false, call.arguments as HashMap<String, String>?)
                }
                "openShareBoard" -> {
                    shareManager.setShareBoardListener(url, title, text, R.mipmap.ic_launcher)
                    shareManager.openShareBoard(this)
                }
                "share" -> {
                    // The platform name must match a SHARE_MEDIA constant exactly, such as
                    // "WEIXIN_CIRCLE"; otherwise valueOf throws IllegalArgumentException.
                    val platform = SHARE_MEDIA.valueOf(call.argument<String>("platform")!!)
                    shareManager.share2(this, url, title, text, R.mipmap.ic_launcher, platform)
                }
            }
            // Every method, unknown ones included, replies true as soon as its branch returns, so
            // the reply says nothing about how a share ended.
            result.success(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        shareManager.onActivityResult2(this, requestCode, resultCode, data)
    }
}
