/*
 * Shows the terms page in a WebView under a toolbar with a back arrow, using policy HTML from
 * EwPolicySDK. The HTML is loaded 200 ms after onCreate, the WebView is torn down when the window
 * detaches, and pausing shows a StartApp ad.
 */
package com.learn.draw.sub.activity

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.content.PolicyContentProvider
import com.ixtafen.util.MainHandler
import com.my.fast.scan.R
import com.startapp.sdk.adsbase.StartAppAd
import com.umeng.analytics.MobclickAgent

class TermActivity : AppCompatActivity() {

    companion object {
        /**
         * Ignores the view; any navigation click goes back.
         */
        private fun goBack(activity: TermActivity, v: View) {
            activity.onBackPressed()
        }

        private fun loadPolicyHtml(webView: WebView, policy: PolicyContentProvider) {
            // Loads whatever getContent returns as HTML, with no base URL.
            webView.loadDataWithBaseURL(null,
                policy.getContent(), "text/html", "UTF-8", null)
        }
    }

    /**
     * 释放内存
     */
    private fun releaseWebView() {
        val webView = findViewById<WebView>(R.id.web_view)
        // Removes the view from its parent, stops and clears it, then destroys it. Any exception
        // from destroy is ignored.
        webView?.apply {
            (parent as ViewGroup?)?.removeView(this)
            stopLoading()
            settings.javaScriptEnabled = false
            clearHistory()
            clearView()
            removeAllViews()
            try {
                destroy()
            } catch (e: Exception) {
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        StartAppAd.onBackPressed(this)
        // Set after finishing, so the page exits with the bottom-out animation.
        overridePendingTransition(0, R.anim.activity_bottom_out)
    }

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 23) {
            // 设置SDK_INT>=23时,使状态栏内容（文字，图标）成黑色
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_webview)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setTitle(R.string.term_title)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_back)
        supportActionBar!!.setHomeAsUpIndicator(drawable)
        toolbar.setNavigationOnClickListener { goBack(this, it) }
        val webView = findViewById<WebView>(R.id.web_view)
        val provider = EwPolicySDK.newBuilder(this).setType(2).create(EwPolicySDK.PolicyAccount.GP_HAPPY_COLORING)
        // The load runs on the main thread 200 ms later. The provider is created now and captured
        // by the delayed task.
        MainHandler.postOnMainDelayed({ loadPolicyHtml(webView, provider) }, 200L)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releaseWebView()
    }

    override fun onPause() {
        super.onPause()
        // Unlike SubscribeInfoActivity, this page shows a StartApp ad every time it pauses.
        StartAppAd.showAd(this)
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }
}
