/*
 * Shows the privacy policy in a WebView with a toolbar whose back arrow works like the system back
 * action. The policy HTML comes from EwPolicySDK and loads 200 ms after creation. The WebView is
 * torn down when the activity detaches from its window. Page time is reported to MobclickAgent on
 * resume and pause, and StartAppAd is called on back press and on pause.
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

/**
 * 隐私政策页面
 */
class PolicyActivity : AppCompatActivity() {

    //避免 WebView内存泄漏
    private fun releaseWebView() {
        val webView: WebView? = findViewById(R.id.web_view)
        webView?.let {

            //先将WebView从父控件移除
            val parent = it.parent
            // The view is detached from its parent before it is destroyed.
            if (parent != null) {
                (parent as ViewGroup).removeView(it)
            }

            it.stopLoading()

            it.settings.javaScriptEnabled = false

            it.clearHistory()
            it.clearView()
            it.removeAllViews()
            // Any exception from destroy is caught and ignored, so cleanup never crashes
            // detachment.
            try {
                it.destroy()
            } catch (e: java.lang.Exception) {
            }
        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
        // Back press finishes the activity first, then notifies StartAppAd and sets the exit
        // animation.
        StartAppAd.onBackPressed(this)
        overridePendingTransition(0, R.anim.activity_bottom_out)
    }

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The light status bar flag exists only from API 23, so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= 23) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        setContentView(R.layout.activity_webview)

        //顶部标题栏
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setTitle(R.string.policy_title)
        //设定顶栏
        setSupportActionBar(toolbar)
        // The non-null assertion relies on setSupportActionBar having just installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        //显示返回按钮
        supportActionBar!!.setHomeButtonEnabled(true)
        //设定返回按钮图标
        val drawable = ContextCompat.getDrawable(
            this,
            R.drawable.ic_back
        )
        supportActionBar!!.setHomeAsUpIndicator(drawable)
        // The toolbar navigation click goes through onBackPressed, so it gets the same ad call and
        // exit animation.
        toolbar.setNavigationOnClickListener { v ->
            this.onBackPressedSupport(
                v
            )
        }




        //WebView加载web资源
        val webView = findViewById<WebView>(R.id.web_view)
        val privacy = EwPolicySDK.newBuilder(this).setType(1)
                .create(EwPolicySDK.PolicyAccount.GP_HAPPY_COLORING)
        // Policy loading is posted 200 ms later on the main thread instead of running inside
        // onCreate.
        MainHandler.postOnMainDelayed({
            loadPolicyHtml(webView, privacy)
        }, 200L)
    }


    private fun onBackPressedSupport(view: View) {
        this.onBackPressed()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        //避免 WebView内存泄漏
        releaseWebView()
    }

    private fun loadPolicyHtml(webView: WebView, privacy: PolicyContentProvider) {
        // With a null base URL, the provider's string is rendered as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, privacy.getContent(), "text/html", "UTF-8", null)
   }


    override fun onPause() {
        super.onPause()
        // StartAppAd.showAd is called on every pause, including when leaving by back press.
        StartAppAd.showAd(this)
        //友盟页面时长统计
        MobclickAgent.onPause(this)

    }



    override fun onResume() {
        super.onResume()

        //友盟页面时长统计
        MobclickAgent.onResume(this)
    }
}
