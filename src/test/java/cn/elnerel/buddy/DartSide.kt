/*
 * Test harness that runs MainActivity through Robolectric's full create-to-resume setup, so
 * configureFlutterEngine has wired the channels, then sends calls as the Dart side would. call
 * reads the reply flag right after send, so it only sees replies given synchronously inside the
 * handler.
 */
package cn.elnerel.buddy

import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric

/** Starts MainActivity as Android does, then plays the Dart side on the engine's channels. */
class DartSide {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    /** Sends a call as the Dart side does; the reply, or an error when no handler is set or none replies. */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        var reply: Any? = null
        var replied = false
        val handled = activity.flutterEngine!!.dartExecutor.send(channel, MethodCall(method, arguments)) { reply = it; replied = true }
        check(handled) { "no handler on $channel" }
        check(replied) { "no reply to $method" }
        return reply
    }

    fun platformInfo(method: String, arguments: Any? = null) = call("cnnint.cn/platforminfo", method, arguments)
}
