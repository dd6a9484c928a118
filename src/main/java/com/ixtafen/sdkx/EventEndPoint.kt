/*
 * Platforms that SdkXComponent.setUserProperty and trackEvent address.
 */
package com.ixtafen.sdkx

/** 事件上报的目标平台。 */
enum class EventEndPoint {
    UMENG, ADJUST, FIREBASE, YF
}
