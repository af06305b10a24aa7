// Replaces Umeng's share SDK (com.umeng.socialize), which no registry here serves: the keys of
// each platform and whether a missing app's store page opens.
package com.umeng.socialize

object PlatformConfig {
    /** The id and secret of each platform, by the package of its app. */
    internal val keys = HashMap<String, Pair<String, String>>()

    fun setWeixin(id: String, secret: String) {
        keys["com.tencent.mm"] = id to secret
    }

    fun setQQZone(id: String, key: String) {
        keys["com.tencent.mobileqq"] = id to key
    }
}

object Config {
    var isJumptoAppStore = false
}
