/*
 * Kinds of ad the SDKX layer can show.
 */
package com.ixtafen.sdkx

/** 广告类型。 */
enum class AdType {
    VIDEO, INTERSTITIAL, BANNER, SPLASH, NATIVE
}
