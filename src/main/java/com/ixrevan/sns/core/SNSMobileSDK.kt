package com.ixrevan.sns.core

import com.ixrevan.sns.core.data.listener.SNSDefaultIconHandler
import com.ixrevan.sns.core.data.listener.SNSIconHandler

/**
 * Setting iconHandler here affects every view that resolves icons afterwards.
 */
object SNSMobileSDK {
    /**
     * Resolves the icons the SDK's views show; an app may set its own.
     */
    var iconHandler: SNSIconHandler = SNSDefaultIconHandler()
}
