/*
 * Drives the share channel end to end against the Umeng and Flutter stubs. Calls go through
 * DartSide, the board is the latest AlertDialog, and outcomes are read from started intents,
 * permission requests, the clipboard and toasts. Activity results are fed back with receiveResult,
 * which reaches MainActivity.onActivityResult and so the listener of the pending share.
 */
package cn.elnerel.buddy.share

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import cn.elnerel.buddy.DartSide
import cn.elnerel.buddy.R
import com.umeng.socialize.Config
import com.umeng.socialize.PlatformConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareManagerTest {
    private val dart = DartSide()
    private val activity = dart.activity
    private val link = mapOf("url" to "https://buddy.cn/s/1", "title" to "标题", "text" to "正文")
    /**
     * SMS and copy link share the title, text and url joined by newlines.
     */
    private val linkText = "标题\n正文\nhttps://buddy.cn/s/1"

    /**
     * An empty qq_id leaves QQ out of PlatformConfig, as the first test checks, so QQ shares then
     * fail for lack of keys.
     */
    private fun initSdk(weixinId: String, qqId: String) = dart.call("cnnint.cn/share", "initSdk", hashMapOf(
        "weixin_id" to weixinId, "weixin_secret" to "secret", "qq_id" to qqId, "qq_key" to "key", "ument_key" to "umeng"))

    private fun share(platform: String) = dart.call("cnnint.cn/share", "share", link + ("platform" to platform))

    /** Opens the board and chooses its item at [index]. */
    private fun choose(index: Int): AlertDialog {
        dart.call("cnnint.cn/share", "openShareBoard", link)
        val board = ShadowAlertDialog.getLatestAlertDialog()
        // clickOnItem fires the board's item listener, which the stub forwards to the
        // ShareBoardlistener with that item's platform.
        shadowOf(board).clickOnItem(index)
        return board
    }

    private fun assertToast(resId: Int) = assertEquals(activity.getString(resId), ShadowToast.getTextOfLatestToast())

    /**
     * Reads the last runtime request, made through the callback that MainActivity passes to
     * ShareManager.init.
     */
    private fun assertStorageAsked() = assertArrayEquals(
        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)

    @Test
    fun `initSdk registers the platforms whose keys are given`() {
        initSdk("wx-id", "")
        assertEquals("wx-id" to "secret", PlatformConfig.keys["com.tencent.mm"])
        assertNull(PlatformConfig.keys["com.tencent.mobileqq"])
        assertTrue(Config.isJumptoAppStore)
    }

    @Test
    fun `the board holds five platforms and copy link, which fills the clipboard`() {
        // Index 5 is the sixth item, copy link, after the five platforms.
        val board = choose(5)
        assertEquals(activity.getString(R.string.share_title), shadowOf(board).title)
        assertEquals(6, shadowOf(board).items.size)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(linkText, clipboard.primaryClip!!.getItemAt(0).text)
        assertToast(R.string.copylink_success)
    }

    @Test
    fun `SMS sends the text, from the board and directly, and QQ first asks for storage`() {
        // Index 4 is SMS; both routes must give the same SENDTO intent, with linkText as sms_body.
        for (sms in listOf({ choose(4) }, { share("SMS") })) {
            sms()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_SENDTO, intent.action)
            assertEquals(linkText, intent.getStringExtra("sms_body"))
        }
        choose(2)
        assertStorageAsked()
    }

    @Test
    fun `a WeChat share starts WeChat and its result shows success, collect or cancel`() {
        initSdk("wx-id", "")
        // A package named com.tencent.mm lets the stub's getPackageInfo succeed, so the share goes
        // to WeChat instead of failing.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        for ((send, result) in listOf<Pair<() -> Any?, Int>>(
            { choose(0) } to R.string.share_success,
            { share("WEIXIN_FAVORITE") } to R.string.collect_success,
            { share("WEIXIN_CIRCLE") } to R.string.share_cancel)) {
            send()
            val sent = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("com.tencent.mm", sent.`package`)
            // WeChat gets only the text and the url, without the title that linkText starts with.
            assertEquals("正文\nhttps://buddy.cn/s/1", sent.getStringExtra(Intent.EXTRA_TEXT))
            // Only the circle share is answered with RESULT_CANCELED, which the stub reports as
            // onCancel; the others get RESULT_OK and onResult.
            val code = if (result == R.string.share_cancel) Activity.RESULT_CANCELED else Activity.RESULT_OK
            shadowOf(activity).receiveResult(sent, code, null)
            assertToast(result)
        }
    }

    @Test
    fun `a share fails without the app installed or without keys`() {
        initSdk("wx-id", "")
        share("WEIXIN")
        assertToast(R.string.share_fail)
        // Nothing is installed, so the share fails; because initSdk turned on isJumptoAppStore,
        // the store page for the package also opens.
        assertEquals("market://details?id=com.tencent.mm", shadowOf(activity).nextStartedActivity.dataString)

        // Cleared so the next check can only see a toast from the QZONE share.
        ShadowToast.reset()
        share("QZONE")
        assertStorageAsked()
        assertToast(R.string.share_fail)
    }
}
