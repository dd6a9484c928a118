/*
 * Checks at enum construction whether each dependency is usable by running its block. A block that
 * throws marks the entry unsupported, and require() turns that into an exception with the entry's
 * message.
 */
package com.ixtafen.proxy.util

import com.anythink.core.api.ATSDK

/** 依赖库能力声明，用于检查依赖是否可用。 */
internal enum class Lib(private val message: String, block:()->Unit) {
    EwEventSDK("未集成com.ixtafen:ew-analytics-event依赖库", {
    }),
    EwConfigSDK("未集成com.ixtafen:ew-analytics-config依赖库", {
    }),
    Adjust("未集成com.adjust.sdk:adjust-android依赖库", {
    }),
    Yifan("未集成com.fineboost.sdk:dataacqu依赖库", {
    }),
    Umeng("未集成com.umeng.umsdk:common依赖库", {
    }),
    TopOn("未集成com.topon.libs:anythink_core依赖库", {
        // Referencing the class literal throws if the class is missing at runtime, so TopOn
        // becomes unsupported; entries with empty blocks always count as supported.
        ATSDK::class.java
    }),
    IxtafenAdCard("未集成com.ixtafen.ad:card依赖库", {
    }),
    IxtafenFeedback("未集成com.ixtafen.android:feedback依赖库", {
    }),
    IxtafenRate("未集成com.ixtafen.dialog:rate依赖库", {
    }),
    Debugger("未集成com.ixtafen.glibrary:debugger依赖库", {
    })
    ;
    private val support: Boolean
    init {
        var ok = true
        try {
            block()
        } catch (_:Throwable) {
            ok = false
        }
        support = ok
    }
    /** 是否支持该能力。 */
    fun isSupport() = support
    /** 若未集成则抛出异常。 */
    fun require() {
        // Fails with IllegalArgumentException carrying the entry's message.
        if (!support) throw IllegalArgumentException(message)
    }
}
