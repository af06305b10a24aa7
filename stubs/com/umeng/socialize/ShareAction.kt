// Replaces Umeng's share SDK (com.umeng.socialize), which no registry here serves: the share
// board is a dialog, a share is an intent to the platform's app, and its result comes back
// through UMShareAPI.onActivityResult.
package com.umeng.socialize

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb
import com.umeng.socialize.shareboard.ShareBoardConfig
import com.umeng.socialize.shareboard.SnsPlatform
import com.umeng.socialize.utils.ShareBoardlistener

interface UMShareListener {
    fun onStart(share_media: SHARE_MEDIA)

    fun onResult(platform: SHARE_MEDIA)

    fun onError(platform: SHARE_MEDIA, t: Throwable?)

    fun onCancel(platform: SHARE_MEDIA)
}

class ShareAction(private val activity: Activity?) {
    private var platform: SHARE_MEDIA? = null
    private var text: String? = null
    private var web: UMWeb? = null
    private var listener: UMShareListener? = null
    private var boardListener: ShareBoardlistener? = null
    private val board = ArrayList<Pair<SnsPlatform, SHARE_MEDIA>>()

    fun setPlatform(platform: SHARE_MEDIA) = apply { this.platform = platform }

    fun withText(text: String) = apply { this.text = text }

    fun withMedia(web: UMWeb) = apply { this.web = web }

    fun setCallback(listener: UMShareListener?) = apply { this.listener = listener }

    fun setDisplayList(vararg platforms: SHARE_MEDIA) = apply {
        platforms.forEach { board.add(SnsPlatform(it.name) to it) }
    }

    /** A button of the app's own on the board; a click hands it on with SHARE_MEDIA.MORE. */
    fun addButton(showWord: String, keyWord: String, icon: String, grayIcon: String) = apply {
        // keyWord, icon and grayIcon are ignored here, since this board lists names only; Umeng's
        // board shows each button's icon.
        board.add(SnsPlatform(showWord) to SHARE_MEDIA.MORE)
    }

    fun setShareboardclickCallback(listener: ShareBoardlistener) = apply { boardListener = listener }

    fun open(config: ShareBoardConfig) {
        AlertDialog.Builder(activity)
            .setTitle(config.title)
            .setItems(board.map { it.first.mShowWord }.toTypedArray()) { _, which ->
                boardListener?.onclick(board[which].first, board[which].second)
            }
            .show()
    }

    fun share() {
        val platform = platform!!
        val activity = activity!!
        listener?.onStart(platform)
        if (platform === SHARE_MEDIA.SMS) {
            activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", text))
            return
        }
        val app = platform.app
        if (app == null || PlatformConfig.keys[app] == null) {
            listener?.onError(platform, IllegalStateException("no keys for $platform"))
            return
        }
        if (runCatching { activity.packageManager.getPackageInfo(app, 0) }.isFailure) {
            if (Config.isJumptoAppStore) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$app")))
            }
            listener?.onError(platform, IllegalStateException("$app is not installed"))
            return
        }
        val web = web!!
        UMShareAPI.pending = platform to listener
        val intent = Intent(Intent.ACTION_SEND).setPackage(app).setType("text/plain")
            .putExtra(Intent.EXTRA_TITLE, web.title)
            .putExtra(Intent.EXTRA_TEXT, web.description + "\n" + web.url)
            .putExtra(Intent.EXTRA_STREAM, web.thumb?.uri)
        activity.startActivityForResult(intent, UMShareAPI.REQUEST_CODE)
    }
}

object UMShareAPI {
    internal const val REQUEST_CODE = 10103

    /** The share that waits for its app's result, with its listener. */
    internal var pending: Pair<SHARE_MEDIA, UMShareListener?>? = null

    fun get(context: Context) = this

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        val (platform, listener) = pending ?: return
        pending = null
        if (resultCode == Activity.RESULT_OK) listener?.onResult(platform) else listener?.onCancel(platform)
    }
}
