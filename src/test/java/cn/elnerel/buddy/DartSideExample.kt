/*
 * Prints the reply to each sample platform-info call, then destroys the activity and prints the
 * message of the error that a later call raises, rather than failing the test.
 */
package cn.elnerel.buddy

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: the app under Robolectric, and the Dart side's calls with their replies. */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        val dart = DartSide()
        for (method in listOf("getAndroidSDKVersion", "channel", "appVersion", "deviceId", "isWifi", "commonInfo")) {
            println("$method -> ${dart.platformInfo(method)}")
        }
        dart.controller.destroy()
        println("after destroy: " + runCatching { dart.platformInfo("channel") }.exceptionOrNull()?.message)
    }
}
