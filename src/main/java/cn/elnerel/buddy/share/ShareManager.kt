/*
 * Wraps the Umeng share SDK so one screen can share a web link (title, text and thumbnail) to
 * WeChat, WeChat Moments, QQ, Qzone or SMS, or copy it to the clipboard. The companion registers
 * platform credentials from a key map and starts the SDK. An instance needs init with the host
 * activity before any other call, because init builds the board's ShareAction and the result
 * listener. setShareBoardListener attaches the handler that turns a board tap into a share, and
 * openShareBoard shows the board and records the context used for toasts. ShareListener maps share
 * results to short toasts.
 */
package cn.elnerel.buddy.share

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import cn.elnerel.buddy.R
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.Config
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.umeng.socialize.shareboard.ShareBoardConfig
import com.umeng.socialize.shareboard.SnsPlatform
import com.umeng.socialize.utils.ShareBoardlistener
import java.util.HashMap

class ShareManager{
    /**
     * Built by init with the display list and copy-link button. openShareBoard forces it with !!,
     * so init must run first.
     */
    private var shareAction: ShareAction? = null

    private var activity: Activity? = null
    /**
     * Set only by openShareBoard and share2. Until one of them runs, showToast does nothing, so
     * results of earlier shares show no toast.
     */
    private var context: Context? = null

    private var listener: UMShareListener? = null
    /**
     * Host-supplied hook, called with the storage permission name before QQ or Qzone shares. The
     * share continues in the same call after the hook returns.
     */
    private var permissionCallBack: ((permission:String) -> Unit)? = null

    /**
     * Key names that callers use to fill the map passed to initSdk. The getters expose them so
     * both sides use the same strings.
     */
    companion object ShareConfig {
        private var weixinIdKey = "weixin_id"
        private var weixinSecretKey = "weixin_secret"
        private var qqIdKey = "qq_id"
        private var qqKeyKey = "qq_key"
        private var umengKey = "ument_key"

        fun getQqIdKey(): String {
            return qqIdKey
        }

        fun getQqKeyKey(): String {
            return qqKeyKey
        }

        fun getWeixinIdKey(): String {
            return weixinIdKey
        }

        fun getWeixinSecretKey(): String {
            return weixinSecretKey
        }

        fun getUmengKey(): String {
            return umengKey
        }

        /**
         * Registers a platform's credentials only when both its id and its secret are non-empty,
         * then starts the SDK as a phone device. When config is non-null, all five keys must be
         * present, since each lookup is forced with !!. When config is null, no platform is
         * registered and the SDK starts with the initial umengKey.
         */
        fun initSdk(context: Context, debug:Boolean, config: HashMap<String, String>?) {
            var umengKey = ""

            config?.let {
                val weixinId = it.get(weixinIdKey)!!
                val weixinSecret = it.get(weixinSecretKey)!!
                if (weixinId.isNotEmpty() && weixinSecret.isNotEmpty()) {
                    PlatformConfig.setWeixin(weixinId, weixinSecret)
                }

                val qqId = it.get(qqIdKey)!!
                val qqKey = it.get(qqKeyKey)!!
                if (qqId.isNotEmpty() && qqKey.isNotEmpty()) {
                    PlatformConfig.setQQZone(qqId, qqKey)
                }

                umengKey = it.get(ShareManager.getUmengKey())!!
            }

            UMConfigure.init(context, umengKey, "", UMConfigure.DEVICE_TYPE_PHONE, "")
            UMConfigure.setLogEnabled(debug)
            UMConfigure.setEncryptEnabled(true)
            Config.isJumptoAppStore = true
        }
    }

    /**
     * Turns SDK share results into toasts through the owning manager's showToast, so a toast
     * appears only once the manager's context is set.
     */
    class ShareListener(private val shareManager: ShareManager) : UMShareListener {
        override fun onResult(platform: SHARE_MEDIA) {
            // Matched by enum name, so saving to WeChat favorites gets its own collect message
            // instead of the share message.
            if (platform.name == "WEIXIN_FAVORITE") {
                shareManager.showToast(R.string.collect_success)
            } else {
                // A success toast and log appear only for platforms outside this list. Of the five
                // board platforms, only SMS is listed, so an SMS success is neither logged nor
                // toasted.
                if (platform !== SHARE_MEDIA.MORE && platform !== SHARE_MEDIA.SMS
                    && platform !== SHARE_MEDIA.EMAIL && platform !== SHARE_MEDIA.FLICKR
                    && platform !== SHARE_MEDIA.FOURSQUARE && platform !== SHARE_MEDIA.TUMBLR
                    && platform !== SHARE_MEDIA.POCKET && platform !== SHARE_MEDIA.PINTEREST
                    && platform !== SHARE_MEDIA.LINKEDIN && platform !== SHARE_MEDIA.INSTAGRAM
                    && platform !== SHARE_MEDIA.GOOGLEPLUS && platform !== SHARE_MEDIA.YNOTE
                    && platform !== SHARE_MEDIA.EVERNOTE)
                {
                    Log.d("share", "分享成功")
                    shareManager.showToast(R.string.share_success)
                }
            }
        }

        override fun onError(platform: SHARE_MEDIA, t: Throwable?) {
            Log.d("share", "onError t = " + t!!.cause)
            // Uses the same exclusion list as onResult. Failures on these platforms, SMS included,
            // are logged once above but not toasted.
            if (platform !== SHARE_MEDIA.MORE && platform !== SHARE_MEDIA.SMS
                && platform !== SHARE_MEDIA.EMAIL && platform !== SHARE_MEDIA.FLICKR
                && platform !== SHARE_MEDIA.FOURSQUARE && platform !== SHARE_MEDIA.TUMBLR
                && platform !== SHARE_MEDIA.POCKET && platform !== SHARE_MEDIA.PINTEREST
                && platform !== SHARE_MEDIA.LINKEDIN && platform !== SHARE_MEDIA.INSTAGRAM
                && platform !== SHARE_MEDIA.GOOGLEPLUS && platform !== SHARE_MEDIA.YNOTE
                && platform !== SHARE_MEDIA.EVERNOTE)
            {
                shareManager.showToast(R.string.share_fail)
                Log.d("share", "throw:" + t.message)
            }
        }

        override fun onCancel(platform: SHARE_MEDIA) {
            // Cancellation is toasted for every platform, unlike success and failure.
            shareManager.showToast(R.string.share_cancel)
        }

        override fun onStart(share_media: SHARE_MEDIA) {

        }
    }

    /**
     * Requires init first, since shareAction is forced with !!. What a tap does is set by
     * setShareBoardListener, which must run before the board opens.
     */
    fun openShareBoard(context: Context) {
        val config = ShareBoardConfig()
        config.setTitleText(context.resources.getString(R.string.share_title))
        config.setIndicatorVisibility(false)
        config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_NONE)

        shareAction!!.open(config)

        // Stored so that later result callbacks can show toasts.
        this.context = context
    }

    /**
     * Shares straight to one platform without the board. ShareAction uses the activity from init,
     * while context only supplies the thumbnail and the toasts. For example, SMS with title T,
     * text X and url U sends the plain text T, X and U on three lines. Any other platform gets a
     * web card.
     */
    fun share2(context: Context, shareUrl: String, shareTitle: String, shareText: String, resImg: Int, share_media: SHARE_MEDIA) {
        this.context = context
        if (share_media === SHARE_MEDIA.SMS) {
            ShareAction(activity).setPlatform(share_media)
                .withText(shareTitle + "\n" + shareText + "\n" + shareUrl).setCallback(listener)
                .share()
        } else {
            // ask the host for storage permission before sharing to QQ / Qzone
            if(share_media === SHARE_MEDIA.QQ || share_media === SHARE_MEDIA.QZONE) {
                permissionCallBack?.invoke(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            // resImg is an image resource id, loaded as the card's thumbnail.
            val img = UMImage(context, resImg)
            val umWeb = UMWeb(shareUrl)
            umWeb.title = shareTitle
            umWeb.description = shareText
            umWeb.setThumb(img)
            ShareAction(activity)
                .withMedia(umWeb)
                .setPlatform(share_media)
                .setCallback(listener)
                .share()
        }
    }

    /**
     * Must precede every other instance call. It stores the activity and permission hook, creates
     * the listener, and builds a board with five platforms plus one custom copy-link button.
     */
    fun init(activity: Activity, permissionCallBack: ((permission:String) -> Unit)) {
        this.activity = activity
        this.permissionCallBack = permissionCallBack

        this.listener = ShareListener(this)
        // This one string serves as both the button's label and its keyword. setShareBoardListener
        // compares a tapped item's label against it to spot the copy button.
        val copylink = activity.resources.getString(R.string.copylink)

        this.shareAction = ShareAction(activity)
            .setDisplayList(
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE,
                SHARE_MEDIA.SMS
            )
            .addButton(copylink, copylink, "umeng_socialize_copy", "umeng_socialize_copy")
    }

    /**
     * Returns silently if init has not run. The url, title, text and image id are captured in the
     * callback, so this must be called again whenever the content changes.
     */
    fun setShareBoardListener(shareUrl: String, shareTitle: String, shareText: String, resImg: Int) {
        activity ?: return

        shareAction = shareAction
            ?.setShareboardclickCallback(object : ShareBoardlistener {
                override fun onclick(snsPlatform: SnsPlatform, platform: SHARE_MEDIA) {
                    val activity = activity
                    // Built on every tap, including copy-link and SMS taps, which never use it.
                    val img = UMImage(activity!!, resImg)
                    val cm = activity
                        .getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager

                    // The custom button has no platform of its own, so it is recognised by its
                    // shown label.
                    if (snsPlatform.mShowWord == activity.resources.getString(R.string.copylink)) {
                        cm.setPrimaryClip(
                            ClipData.newPlainText(
                                shareTitle,
                                shareTitle + "\n" + shareText + "\n" + shareUrl))
                        showToast(R.string.copylink_success)
                    } else {
                        // Same branches as share2: SMS gets plain text, and the other platforms
                        // get a web card after the QQ/Qzone permission hook.
                        if (platform === SHARE_MEDIA.SMS) {
                            ShareAction(activity)
                                .setPlatform(platform)
                                .withText(shareTitle + "\n" + shareText + "\n" + shareUrl)
                                .setCallback(listener)
                                .share()
                        } else {
                            // ask the host for storage permission before sharing to QQ / Qzone
                            if(platform === SHARE_MEDIA.QQ || platform === SHARE_MEDIA.QZONE) {
                                permissionCallBack?.invoke(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            }

                            val umWeb = UMWeb(shareUrl)
                            umWeb.title = shareTitle
                            umWeb.description = shareText
                            umWeb.setThumb(img)
                            ShareAction(activity)
                                .withMedia(umWeb)
                                .setPlatform(platform)
                                .setCallback(listener)
                                .share()
                        }
                    }
                }
            })
    }

    /**
     * Does nothing until openShareBoard or share2 has stored a context.
     */
    private fun showToast(resId: Int) {
        context?.let {
            val text = it.resources.getString(resId)
            Toast.makeText(it, text, Toast.LENGTH_SHORT).show()
        }
    }

    //生命周期
    fun initShareApi(context: Context) {
        // Only fetches the SDK's shared instance for this context. The returned object is not
        // kept.
        UMShareAPI.get(context)
    }

    /**
     * Hosts call this from their own onActivityResult so the SDK receives results from the
     * platform apps it opened.
     */
    fun onActivityResult2(context: Context, requestCode: Int, resultCode: Int, data: Intent?) {
        UMShareAPI.get(context).onActivityResult(requestCode, resultCode, data)
    }
}
