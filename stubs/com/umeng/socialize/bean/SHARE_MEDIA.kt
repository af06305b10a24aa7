// Replaces Umeng's share SDK (com.umeng.socialize.bean), which no registry here serves: the
// platforms that the app names, each with the package of its app where it has one.
package com.umeng.socialize.bean

enum class SHARE_MEDIA(internal val app: String? = null) {
    WEIXIN("com.tencent.mm"), WEIXIN_CIRCLE("com.tencent.mm"), WEIXIN_FAVORITE("com.tencent.mm"),
    QQ("com.tencent.mobileqq"), QZONE("com.tencent.mobileqq"),
    SMS, MORE, EMAIL, FLICKR, FOURSQUARE, TUMBLR, POCKET, PINTEREST, LINKEDIN, INSTAGRAM,
    GOOGLEPLUS, YNOTE, EVERNOTE
}
