// Replaces Umeng's share SDK (com.umeng.socialize.media), which no registry here serves: a web
// link to share and its thumbnail.
package com.umeng.socialize.media

import android.content.Context
import android.net.Uri

class UMImage(context: Context, resId: Int) {
    internal val uri: Uri = Uri.parse("android.resource://${context.packageName}/$resId")
}

class UMWeb(internal val url: String) {
    var title = ""
    var description = ""
    internal var thumb: UMImage? = null

    fun setThumb(image: UMImage) {
        thumb = image
    }
}
