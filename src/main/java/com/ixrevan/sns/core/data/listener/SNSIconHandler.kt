package com.ixrevan.sns.core.data.listener

import android.content.Context
import android.graphics.drawable.Drawable
import com.ixrevan.sns.R

interface SNSIconHandler {
    fun onResolveIcon(context: Context, key: String): Drawable?

    enum class SNSCommonIcons(val imageName: String) {
        // imageName is the key passed to onResolveIcon.
        MORE("more")
    }
}

/**
 * Resolves each common icon to the SDK's own drawable; an unknown key gives null.
 */
class SNSDefaultIconHandler : SNSIconHandler {
    override fun onResolveIcon(context: Context, key: String): Drawable? = when (key) {
        // getDrawable returns null for nothing here, but any key other than "more" gives null.
        SNSIconHandler.SNSCommonIcons.MORE.imageName -> context.getDrawable(R.drawable.sns_ic_more)
        else -> null
    }
}
