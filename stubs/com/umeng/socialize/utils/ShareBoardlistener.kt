// Replaces Umeng's share SDK (com.umeng.socialize.utils), which no registry here serves.
package com.umeng.socialize.utils

import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.shareboard.SnsPlatform

interface ShareBoardlistener {
    fun onclick(snsPlatform: SnsPlatform, platform: SHARE_MEDIA)
}
