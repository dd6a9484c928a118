/*
 * Shows the subscription information page in a WebView under a toolbar with a back arrow. The page
 * is an HTML asset chosen by language and region, with its price placeholders filled in. The
 * WebView is torn down when the window detaches, and back navigation plays a slide-down exit
 * animation.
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
import com.learn.draw.sub.AppSettings
import com.my.fast.scan.R
import com.startapp.sdk.adsbase.StartAppAd
import com.umeng.analytics.MobclickAgent
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

class SubscribeInfoActivity : AppCompatActivity() {

    companion object {
        /**
         * The view argument is ignored; any toolbar navigation click simply goes back.
         */
        private fun goBack(activity: SubscribeInfoActivity, v: View) {
            activity.onBackPressed()
        }
    }

    /**
     * 释放内存
     */
    private fun releaseWebView() {
        val webView = findViewById<WebView>(R.id.web_view)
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
        // Applied after finishing, so the page leaves with the bottom-out animation and no enter
        // animation.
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
        toolbar.setTitle(R.string.sub_info_title)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_back)
        supportActionBar!!.setHomeAsUpIndicator(drawable)
        toolbar.setNavigationOnClickListener { goBack(this, it) }
        val webView = findViewById<WebView>(R.id.web_view)
        // Chinese with country cn loads cn.html, any other Chinese region loads hk.html, and every
        // other language loads en.html, each prefixed with html/subscribe_.
        val htmlName = if ("zh".equals(AppSettings.languageCode, true))
            if ("cn".equals(AppSettings.countryCode, true)) "cn.html" else "hk.html"
        else "en.html"
        val file = StringBuffer("")
        var input: InputStream? = null
        var isr: InputStreamReader? = null
        var br: BufferedReader? = null
        try {
            input = this.assets.open("html/subscribe_$htmlName")
            isr = InputStreamReader(input)
            br = BufferedReader(isr)
            var temp: String?
            do {
                temp = br.readLine()
                temp ?: break
                file.append("$temp\n")
            } while (true)
        } finally {
            // The streams are closed even when opening or reading throws, and that exception still
            // propagates out of onCreate.
            input?.close()
            isr?.close()
            br?.close()
        }
        // Each {name} placeholder is replaced with a string resource or a fixed price text before
        // loading. With a null base URL, the HTML is loaded as raw data.
        webView.loadDataWithBaseURL(null, file.toString().replace("{sub_info_tip_currency}",
            getString(R.string.sub_info_tip_currency))
            .replace("{week_price}", "$5.99")
            .replace("{month_price}", "$8.99")
            .replace("{year_price}", "$59.99"),
            "text/html", "UTF-8", null)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releaseWebView()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }
}
