// Replaces Umeng's share SDK (com.umeng.socialize.shareboard), which no registry here serves:
// the board's title and its items.
package com.umeng.socialize.shareboard

class ShareBoardConfig {
    internal var title: String? = null

    fun setTitleText(title: String) {
        this.title = title
    }

    // The board is a plain dialog, with no page indicator and no item backgrounds to set.
    fun setIndicatorVisibility(visible: Boolean) {}

    fun setMenuItemBackgroundShape(shape: Int) {}

    companion object {
        const val BG_SHAPE_NONE = 0
    }
}

class SnsPlatform(val mShowWord: String)
