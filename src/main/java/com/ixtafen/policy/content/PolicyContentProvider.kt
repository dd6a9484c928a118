/*
 * Each getContent call reads the chosen asset afresh and replaces every occurrence of each
 * placeholder with the configured account, e-mail and colours. The setters return the provider for
 * chaining.
 */
package com.ixtafen.policy.content

import android.content.Context
import android.graphics.Color
import com.ixtafen.policy.EwPolicySDK

/**
 * Builds the policy (content type 1) or terms (content type 2) HTML from assets
 * html/policy.html and html/term.html, filling the account, e-mail and colour placeholders.
 */
class PolicyContentProvider(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Carries no alpha byte, which getContent masks off anyway.
     */
    private var textColor = 0x3D3D3D
    private var backgroundColor = Color.WHITE
    private var accountName = EwPolicySDK.PolicyAccount.GP_HAPPY_COLORING.accountName
    private var email = EwPolicySDK.PolicyAccount.GP_HAPPY_COLORING.email
    private var contentType = 1

    fun setTextColor(color: Int) = apply { textColor = color }

    fun setBackgroundColor(color: Int) = apply { backgroundColor = color }

    fun setAccount(account: EwPolicySDK.PolicyAccount) = apply {
        accountName = account.accountName
        email = account.email
    }

    @Suppress("UNUSED_PARAMETER")
    fun setCustomAccount(name: String, email: String, isCN: Boolean) = apply {
        accountName = name
        this.email = email
    }

    fun setContentType(type: Int) = apply { contentType = type }

    fun getContent(): String {
        // Any content type other than 2 yields the policy text.
        val file = if (contentType == 2) "html/term.html" else "html/policy.html"
        val html = appContext.assets.open(file).bufferedReader().use { it.readText() }
        // Colours are written as six hex digits without alpha: Color.WHITE gives #FFFFFF and the
        // default text colour gives #3D3D3D.
        return html.replace("{account}", accountName)
            .replace("{email}", email)
            .replace("{text_color}", String.format("#%06X", textColor and 0xFFFFFF))
            .replace("{bg_color}", String.format("#%06X", backgroundColor and 0xFFFFFF))
    }

    class Builder(private val context: Context) {
        private var type = 1

        fun setType(type: Int) = apply { this.type = type }

        /**
         * The builder's type is applied before the account, which replaces the account the
         * provider starts with.
         */
        fun create(account: EwPolicySDK.PolicyAccount) =
            PolicyContentProvider(context).setContentType(type).setAccount(account)
    }
}
