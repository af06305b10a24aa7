/*
 * Process-wide setup: onCreate keeps this instance for instance(), starts Bugly with the app id
 * from resources, and asks Umeng for the oaid, which fills oaid later through a callback.
 */
package cn.elnerel.buddy

import android.app.Application
import com.tencent.bugly.Bugly
import com.umeng.commonsdk.UMConfigure

class BuddyApplication : Application() {

    /** The device's oaid, null until the device answers. */
    var oaid: String? = null

    override fun onCreate() {
        super.onCreate()
        application = this
        // Beta, which hasNewVersion and checkAppVersion use, checks upgrades once Bugly runs.
        Bugly.init(this, getString(R.string.bugly_app_id), false)
        UMConfigure.getOaid(this) { oaid = it }
    }

    companion object {
        private lateinit var application: BuddyApplication

        /**
         * Throws UninitializedPropertyAccessException if called before onCreate has assigned
         * application.
         */
        fun instance(): BuddyApplication {
            return application
        }
    }
}
