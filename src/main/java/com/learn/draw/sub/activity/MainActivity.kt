/*
 * Hosts the app's main screen: a left drawer menu plus three tabs (gallery, training, personal
 * works) in a FragmentTabHost, and sets up splash ads, billing, policy consent, the rate dialog
 * and launch statistics in onCreate. Results sent back from other screens arrive in
 * onBeforeExtrasReceived, which refreshes tabs according to the set flags and then shows either
 * the rate dialog or an interstitial. Sync callbacks, handleTabAction and the extras handler find
 * tab fragments by the tags "library", "training" and "mine" given when the tabs are added. A
 * private receiver passes training upload and skip broadcasts, keyed by a "tid" extra, to the sync
 * objects.
 */
package com.learn.draw.sub.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ixtafen.ad.base.AdSdk
import com.ixtafen.billing.BillingCallback
import com.ixtafen.billing.BillingItem
import com.ixtafen.billing.BillingManager
import com.ixtafen.billing.ItemListener
import com.ixtafen.dialog.rate.RateDialog
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.listener.ExitPolicyCallback
import com.ixtafen.sdkx.LaunchAction
import com.ixtafen.sdkx_java.Sdkx
import com.ixtafen.sdkx_java.SdkxDebugger
import com.ixtafen.transmit.TransmitActivity
import com.ixtafen.util.AppEnv
import com.ixtafen.util.DebugLog
import com.ixtafen.util.MainHandler
import com.ixtafen.util.WebUtil
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.ad.Interstitial
import com.learn.draw.sub.config.CloudSync
import com.learn.draw.sub.config.ConfigLoader
import com.learn.draw.sub.config.FirebaseSync
import com.learn.draw.sub.repository.TrainAiRepository
import com.learn.draw.sub.dialog.SettingsDialog
import com.learn.draw.sub.dialog.SubMsgDialog
import com.learn.draw.sub.dialog.TrainingDescDialog
import com.learn.draw.sub.export.SubscriptionPlans
import com.learn.draw.sub.fragment.BaseToolbarFragment
import com.learn.draw.sub.fragment.HomeFragment
import com.learn.draw.sub.fragment.LeftMenuFragment
import com.learn.draw.sub.fragment.MineFragment
import com.learn.draw.sub.fragment.TrainAiFragment
import com.learn.draw.sub.fragment.TrainingFragment
import com.learn.draw.sub.listener.DialogActionListener
import com.learn.draw.sub.widget.FragmentTabHost
import com.my.fast.scan.R
import app.prefs.PrefUtil
import com.ixtafen.feedback.internal.FeedbackHelper
import com.startapp.sdk.adsbase.StartAppAd
import com.umeng.analytics.MobclickAgent
import kotlin.system.exitProcess

/**
 * 应用首页容器。
 */
class MainActivity : TransmitActivity(), BaseToolbarFragment.ToolbarListener, DialogActionListener, BillingCallback,
        CloudSync.SyncListener
{
    // Assigned in onCreate and read by openDrawer, closeDrawer, onBackPressed and the drawer
    // toggle built in onToolbarReady.
    private var drawerLayout: DrawerLayout? = null
    // Placed into R.id.drawer in onCreate; the billing callbacks show or hide its ad entry.
    private var drawerFragment: LeftMenuFragment? = null
    private var tabHost: FragmentTabHost? = null
    // Main-looper handler through which the sync callbacks reach the library fragment; onDestroy
    // nulls it, so later safe-call posts do nothing.
    private var handler: Handler? = null
    // Built in onCreate and shown from onBeforeExtrasReceived only when flag 16384 is set.
    private var rateDialog: RateDialog? = null
    // Unregistered and set to null on policy rejection, on a confirmed double back press and in
    // onDestroy; the null check keeps unregisterReceiver from running twice for one registration.
    private var receiver: TrainingReceiver? = null
    // Starts true and changes only when action 14 launches the weekly purchase; onItemLoaded shows
    // dialog state 1 only for a trial item while this is false.
    private var purchased = true
    // -1 means no back press recorded yet, so the first press can never count as the second of a
    // pair.
    private var lastBackPressTime: Long = -1

    companion object {}


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //状态栏文字颜色处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above this makes the status bar draw dark icons and text over a light
            // background.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        setContentView(R.layout.activity_main)

        // The drawer fragment is committed without a state check, so the commit still goes through
        // if state was already saved.
        drawerFragment = LeftMenuFragment()
        supportFragmentManager.beginTransaction()
                .replace(R.id.drawer, drawerFragment!!)
                .commitAllowingStateLoss()

        drawerLayout = findViewById(R.id.drawer_layout)
        tabHost = findViewById(android.R.id.tabhost)

        // The tab host needs its fragment manager and R.id.content container before any addTab
        // call below.
        tabHost?.setup(this, supportFragmentManager, R.id.content)

        tabHost?.tabWidget?.showDividers = LinearLayout.SHOW_DIVIDER_NONE
        AdSdk.showSplash(this)
        // The launch callback is ignoreLaunchAction, so every launch action it reports is
        // discarded.
        Sdkx.launch(this, arrayListOf(), this::ignoreLaunchAction)
        // The item listener logs a "revenue" event for each changed billing item, typed "inapp" or
        // "subs" and tagged with the item's SKU as source.
        BillingManager.init(this, SubscriptionPlans.plans, true, object : ItemListener {
            override fun onItemChanged(item: BillingItem) {
                val sku = BillingManager.getInstance()?.findItem(item.sku)?.priceInfo
                val amount: Double
                val currency: String
                if (sku != null) {
                    // Store prices come in micros, so 4_990_000 becomes 4.99 in the store's
                    // currency code.
                    amount = sku.priceAmountMicros / 1_000_000.0
                    currency = sku.priceCurrencyCode
                } else {
                    // With no store price info, the item's own price is used and the currency is
                    // fixed to "USD".
                    amount = item.price
                    currency = "USD"
                }
                EwEventSDK.getEventPlatform().logEvent(this@MainActivity, "revenue", mapOf(
                        "type" to if (item.isInApp) "inapp" else "subs",
                        "currency" to currency,
                        "amount" to amount,
                        "source" to item.sku
                ))
            }

        })

        //添加广场标签
        var tabView = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null)
        // Each tab indicator inflates its own tab_indicator view; one inflated view cannot be
        // shared between tabs.
        tabView.findViewById<ImageView>(R.id.img).setImageResource(R.drawable.selector_tab_gallery)
        tabView.findViewById<TextView>(R.id.text).setText(R.string.main_gallery)
        // The tab tags "library", "training" and "mine" are the fragment tags that the lookups
        // below depend on.
        tabHost?.newTabSpec("library")?.setIndicator(tabView)?.let {
            tabHost?.addTab(it, HomeFragment::class.java, null)
        }

        //添加训练标签
        tabView = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null)
        tabView.findViewById<ImageView>(R.id.img).setImageResource(R.drawable.selector_tab_training)
        tabView.findViewById<TextView>(R.id.text).setText(R.string.main_training)
        tabHost?.newTabSpec("training")?.setIndicator(tabView)?.let {
            tabHost?.addTab(it, TrainAiFragment::class.java, null)
        }

        //添加个人主页
        tabView = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null)
        tabView.findViewById<ImageView>(R.id.img).setImageResource(R.drawable.selector_tab_home)
        tabView.findViewById<TextView>(R.id.text).setText(R.string.main_studio)
        tabHost?.newTabSpec("mine")?.setIndicator(tabView)?.let {
            tabHost?.addTab(it, MineFragment::class.java, null)
        }

        //默认选中首页
        tabHost?.currentTab = 0

        //切换到训练页时展示说明
        if (PrefUtil.getBoolean(this, "show_train_desc", true)) {
            // The listener is installed only while the pref is still true, and the inner check
            // stops a second dialog once the first visit to "training" has cleared it.
            tabHost?.setOnTabChangedListener { tabId: String? ->
                if ("training" == tabId && PrefUtil.getBoolean(this, "show_train_desc", true)) {
                    TrainingDescDialog(this).show()
                    PrefUtil.putBoolean(this, "show_train_desc", false)
                }
            }
        }
        // Created before the sync listener is registered, so callbacks that arrive from here on
        // have a handler to post to.
        handler = Handler(Looper.getMainLooper())

        // Registers this activity for picture, chosen and subject updates; each update posts a
        // refresh of the library fragment.
        CloudSync.addListener(this)
        FirebaseSync.checkRemoteVersion()
        ConfigLoader.loadCounts()
        restoreTrainingTasks()

        receiver = TrainingReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.training.ai.upload_action")
        intentFilter.addAction("com.training.ai.skip_action")
        intentFilter.addAction("com.train.ai.upload_action")
        // Registered as not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Shows the consent dialog unless "acceptPolicy" is already stored as true.
        showPolicyIfNeeded()

        if (AppEnv.isDebug()) {
            // In debug builds the SDK debugger opens two seconds after startup.
            MainHandler.postOnMainDelayed({
                SdkxDebugger.show(this)
            }, 2000L)
        }
        //评分对话框
        rateDialog = RateDialog.Builder().setThreshold(3).setCancelable(true).build(this, "YOUR_APP_KEY", true).setOnRateListener(object : RateDialog.OnRateListener {
            // Logs the chosen star level as the "flags" value of a rate button click.
            override fun onRate(level: Int) {
                EwEventSDK.getEventPlatform().logEvent(this@MainActivity, "button_click", mapOf(
                        "button_id" to "rate",
                        "flags" to level
                ))
                // The level is kept in memory and in prefs. onCreate reads "rateStarCount" back
                // into AppSettings.rateStars on the next launch.
                AppSettings.rateStars = level
                PrefUtil.putInt(this@MainActivity, "rateStarCount", level)
            }
        })
        // Clears the dialog window's background so only the dialog's own layout is drawn.
        rateDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        //记录app启动信息
        AppSettings.saveCount = PrefUtil.getInt(this, "saveCount", 0)
        // Overwrites rateStars with the stored value on every launch, so the value saved by the
        // rate listener survives restarts.
        AppSettings.rateStars = PrefUtil.getInt(this, "rateStarCount", 0)
        AppSettings.allTime = PrefUtil.getInt(this, "allTime", 0)
        AppSettings.allDay = PrefUtil.getInt(this, "allDay", 0)
        // The existing comment stands: the "ShowRateDialogCount" value is stored in rateDialogStage.
        AppSettings.rateDialogStage = PrefUtil.getInt(this, "ShowRateDialogCount", 0)//正好是五星评分弹框次数
        // Zero means no day start has been stored yet.
        AppSettings.dayStartTime = PrefUtil.getLong(this, "firstLogOnDay", 0)
        if(AppEnv.isDebug()){
            Log.d("LDJ","(System.currentTimeMillis() - AppConfig.firstLogOnDay) / 1000 / 3600 / 24 > 1=="+ (System.currentTimeMillis() - AppSettings.dayStartTime) / 1000 / 3600 / 24 )
        }
        // Elapsed milliseconds are turned into days as a float: 36 hours gives 1.5, so allDay goes
        // up by one and the day start moves to now; 20 hours gives about 0.83 and nothing changes.
        // This counts launches at least 24 hours after the last counted start, not calendar days.
        if (AppSettings.dayStartTime == 0L || (System.currentTimeMillis() - AppSettings.dayStartTime) / 1000.0f / 3600 / 24 >= 1.0f) {
            AppSettings.allDay += 1
            AppSettings.dayStartTime = System.currentTimeMillis()
            // Both values are written together so the next launch measures from the new start.
            PrefUtil.putInt(this,"allDay", AppSettings.allDay)
            PrefUtil.putLong(this,"firstLogOnDay", AppSettings.dayStartTime)
        }
    }

    // Called only with the fragment tagged "library", which is a HomeFragment; any other fragment
    // would throw on the cast.
    private fun refreshLibraryFragment(fragment: Fragment) {
        (fragment as HomeFragment).refreshSubjects()
    }

    private fun reloadLibraryFragment(fragment: Fragment) {
        (fragment as HomeFragment).refreshChosenPics()
    }

    // Matches the launch callback signature and discards every argument.
    private fun ignoreLaunchAction(action: LaunchAction, enabled: Boolean?) = Unit

    // Returns true when the consent dialog was shown and false when consent was already stored.
    private fun showPolicyIfNeeded(): Boolean {
        if (PrefUtil.getBoolean(this, "acceptPolicy", false)) {
            return false
        }
        EwPolicySDK.builder(this)
                .setCallback(object : ExitPolicyCallback {
                    override fun onRejected() {
                        // The receiver is released before exitProcess, since onDestroy does not
                        // get a chance to run once the process ends.
                        receiver?.let { unregisterReceiver(it) }
                        receiver = null
                        finish()
                        exitProcess(0)
                    }

                    override fun onAccepted() {
                        // Stores consent so later launches skip the dialog.
                        PrefUtil.putBoolean(this@MainActivity, "acceptPolicy", true)
                    }
                })
                .setMode(2)
                .show()
        return true
    }

    /**
     * 开启上传时重新上传已筛选出的训练记录。
     */
    private fun restoreTrainingTasks() {
        // Runs on every launch; the re-upload below runs only while uploads are enabled.
        FirebaseSync.fetchCountAsync()
        if (AppSettings.uploadEnabled) {
            // Each qualified training id from the repository is handed to uploadDraft in turn.
            val qualifiedTrainAiIds = TrainAiRepository().listQualifiedTrainAiIds()
            for (tid in qualifiedTrainAiIds) {
                FirebaseSync.uploadDraft(tid)
            }
        }
    }

    // The send flags are tested in order and only the first matching branch runs, so 256, 512,
    // 2048 or 4096 hides 8192, 64 and 32.
    override fun onBeforeExtrasReceived() {
        //传递数据handler
        DebugLog.info("MainActivityTag","handleActivityReceivedParam",hasSendFlag(512),getIncomingLong("wid"))
        if (hasSendFlag(256) || hasSendFlag(512) || hasSendFlag(2048) || hasSendFlag(4096)) {
            // Each tab lookup uses a nullable cast, so a tab fragment that is missing or of
            // another type is skipped.
            val lfm = supportFragmentManager.findFragmentByTag("library") as? HomeFragment
            lfm?.reloadPics()
            val mfm = supportFragmentManager.findFragmentByTag("mine") as? MineFragment
            mfm?.handleTransmitIntent()
        } else if (hasSendFlag(8192)) {
            val mfm = supportFragmentManager.findFragmentByTag("mine") as? MineFragment
            mfm?.handleTransmitIntent()
        } else if (hasSendFlag(64)) {
            // The "tid" extra is read here and passed to reloadAndScrollTo on the TrainingFragment
            // lookup.
            val tid = getIncomingLong("tid")
            val tfm = supportFragmentManager.findFragmentByTag("training") as? TrainingFragment
            tfm?.reloadAndScrollTo(tid)
            // The "training" tab holds TrainAiFragment, whose header also counts training rows.
            (supportFragmentManager.findFragmentByTag("training") as? TrainAiFragment)?.reloadAndScrollTo(null)
        } else if (hasSendFlag(32)) {
            // Here the tid goes to the TrainAiFragment under "training", so it reloads and scrolls
            // to that record.
            val tid = getIncomingLong("tid")
            val model = supportFragmentManager.findFragmentByTag("training") as? TrainAiFragment
            model?.reloadAndScrollTo(tid)
        }
        // A set skipNextPopup works as a one-shot skip. It is cleared here, and on that pass neither
        // the rate dialog nor the interstitial is shown.
        if (AppSettings.skipNextPopup) {
            //状态关闭，不展示广告
            AppSettings.skipNextPopup = false
        } else {
            if (AppEnv.isDebug()) {
                // Debug-only log of whether the rate flag is set.
                Log.d("LDJ", "receivedFlag(StaticCode.FLAG_SHOW_RATE)==" + hasSendFlag(16384))
            }
            if (hasSendFlag(16384)) {
                // The rate dialog replaces the interstitial for this pass; the two are never shown
                // together.
                EwEventSDK.getEventPlatform().logEvent(this, "popup_window", mapOf(
                        "popup_id" to "rate"
                ))
                rateDialog?.show()
            } else {
                Interstitial.PAGE_SWITCH.showAd(this, true)
            }
        }
        // Called on every pass, after all the flag checks and the popup choice.
        resetSendState()
    }

    // Billing errors open a subscription message dialog built from the error code.
    override fun onError(errorCode: Int) {
        SubMsgDialog(this)
                .setDescription(errorCode)
                .show()
    }

    // Maps action codes: 23 settings, 26 the policy page, 27 and 18 feedback with this app's
    // version name, 14 to 16 the weekly, monthly and yearly purchases, 17 subscription management.
    // Other codes do nothing, and the result is always true.
    override fun onDialogAction(tabId: Int): Boolean {
        if (tabId == 23) {
            SettingsDialog(this).show()
        } else if (tabId == 26) {
            WebUtil.open(this, AppEnv.getPolicyUrl())
        } else if (tabId == 27) {
            FeedbackHelper.showFeedback(
                this, packageManager.getPackageInfo(packageName, 0).versionName,
                "YOUR_APP_KEY"
            )
        } else {
            when (tabId) {
                14 -> {
                    // Captured before the purchase starts, so onItemLoaded can tell a gifted state
                    // from a fresh trial.
                    purchased = BillingManager.isGiftedEnabled()
                    BillingManager.getInstance()?.launchPurchase(this, SubscriptionPlans.weeklyPlan, null, this)
                }
                15 -> {
                    BillingManager.getInstance()?.launchPurchase(this, SubscriptionPlans.monthlyPlan, null, this)
                }
                16 -> {
                    BillingManager.getInstance()?.launchPurchase(this, SubscriptionPlans.yearlyPlan, null, this)
                }
                17 -> {
                    BillingManager.getInstance()?.openSubscriptionManager(this)
                }
                18 -> {
                    FeedbackHelper.showFeedback(
                        this, packageManager.getPackageInfo(packageName, 0).versionName,
                        "YOUR_APP_KEY"
                    )
                }
            }
        }
        return true
    }

    // Every billing item is reported valid.
    override fun isValid(item: BillingItem): Boolean {
        return true
    }

    override fun onDisconnected() {
        // On a billing disconnect the drawer's ad entry is hidden; onItemLoaded shows it again.
        drawerFragment?.setAdVisible(false)
    }

    override fun onItemLoaded(item: BillingItem) {
        // Items are compared with the three plan objects from SubscriptionPlans; any other item
        // logs no Adjust event.
        if (item == SubscriptionPlans.weeklyPlan) {
            Adjust.trackEvent(AdjustEvent("8jq3kp"))
        } else if (item == SubscriptionPlans.monthlyPlan) {
            Adjust.trackEvent(AdjustEvent("ehp7n4"))
        } else if (item == SubscriptionPlans.yearlyPlan) {
            Adjust.trackEvent(AdjustEvent("jbbuct"))
        }
        // State 1 is shown only for a trial item while purchased is false; every other loaded item
        // gets state 3.
        if (item.isTrial && !purchased) {
            SubMsgDialog(this)
                    .setState(1)
                    .show()
        } else {
            SubMsgDialog(this)
                    .setState(3)
                    .show()
        }
        drawerFragment?.setAdVisible(true)
    }

    fun openDrawer() {
        // Opens only when the left drawer is closed; any exception from openDrawer is caught and
        // ignored.
        if (drawerLayout != null && !drawerLayout!!.isDrawerOpen(Gravity.LEFT)) {
            try {
                drawerLayout?.openDrawer(Gravity.LEFT)
            } catch (e: Exception) {
            }
        }
    }

    fun closeDrawer() {
        // closeDrawers closes every open drawer, but it is called only when the left one is open.
        if (drawerLayout?.isDrawerOpen(Gravity.LEFT) == true) {
            drawerLayout?.closeDrawers()
        }
    }

    override fun onToolbarReady(toolbar: Toolbar?) {
        // The toggle connects the drawer to the toolbar given by the fragment; syncState sets the
        // indicator to the drawer's current state.
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer,
                R.string.close_drawer)
        toggle.syncState()


        // The toggle's icon is replaced with R.drawable.ic_menu as the home indicator.
        val home = ContextCompat.getDrawable(this, R.drawable.ic_menu)
        supportActionBar?.setHomeAsUpIndicator(home)
        drawerLayout?.addDrawerListener(toggle)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only logs whether flag 512 is set; results are handled through onBeforeExtrasReceived.
        DebugLog.info("MainActivityTag","onActivityResult",hasSendFlag(512))
    }

    /**
     * 抽屉打开时关闭抽屉，否则双击退出应用。
     */
    override fun onBackPressed() {
        // An open drawer takes the back press, so the exit check below never runs while it is
        // open.
        if (drawerLayout?.isDrawerOpen(Gravity.LEFT) == true) {
            closeDrawer()
            return
        }
        // A second press within 2000 ms exits: with a first press at t and a second at t+1500, the
        // difference 1500 is at most 2000, so the receiver is released and the process ends. At
        // t+2500 the toast shows again and the timer restarts.
        if (System.currentTimeMillis() - lastBackPressTime <= 2000 && lastBackPressTime != -1L) {
            receiver?.let { unregisterReceiver(it) }
            receiver = null
            finish()
            System.exit(0)
        } else {
            Toast.makeText(this@MainActivity, R.string.exit_confirm, Toast.LENGTH_SHORT).show()
            lastBackPressTime = System.currentTimeMillis()
        }
    }

    /**
     * 兜底释放广播接收器。
     */
    override fun onDestroy() {
        super.onDestroy()
        // A sync that reports after this finds no handler, so it leaves the fragments alone.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        // Releases the receiver unless an exit path has already done so.
        receiver?.let { unregisterReceiver(it) }
        receiver = null
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only logs whether flag 512 is set.
        DebugLog.info("MainActivityTag","onNewIntent",hasSendFlag(512))
    }

    /**
     * 选择首页标签。
     */
    fun selectFirstTab() {
        tabHost?.currentTab = 0
    }

    override fun onPause() {
        super.onPause()
        // An ad is shown from every pause, before the analytics pause is recorded.
        StartAppAd.showAd(this)
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        // Pairs with the onPause call so the analytics library can time the session.
        MobclickAgent.onResume(this)
    }

    /**
     * 统一调度首页两个标签的刷新行为。
     */
    fun handleTabAction(type: Int, workId: Long) {
        // Either lookup may return null; the nullable casts below then skip that fragment.
        val lfm = supportFragmentManager.findFragmentByTag("library")
        val mfm = supportFragmentManager.findFragmentByTag("mine")
        when (type) {
            //刷新图集与成果
            2001 -> {
                (lfm as HomeFragment?)?.reloadPics()
                (mfm as MineFragment?)?.showSelectedWork(workId)
            }
            //刷新首页
            2002 -> {
                (lfm as HomeFragment?)?.reloadPics()
            }
            //刷新成果页
            2003 -> {
                (mfm as MineFragment?)?.showSelectedWork(workId)
            }
            2004 -> {
                (lfm as HomeFragment?)?.updatePicInLists(workId)
                (mfm as MineFragment?)?.showSelectedWork(workId)
            }
            else -> {

            }
        }
    }

    /**
     * 接收训练上传与跳过的广播。
     */
    private inner class TrainingReceiver : BroadcastReceiver() {
        /**
         * Each action reads "tid" with -1 as default, so a broadcast without the extra is dropped.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.training.ai.upload_action" -> {
                    // This upload action schedules through CloudSync, while
                    // "com.train.ai.upload_action" below calls FirebaseSync.uploadDraft directly.
                    val trainId: Long = intent!!.getLongExtra("tid", -1L)
                    if (trainId != -1L) {
                        CloudSync.scheduleUpload(trainId)
                    }
                }
                "com.training.ai.skip_action" -> {
                    // A skip schedules a report for that training id through CloudSync.
                    val trainId: Long = intent!!.getLongExtra("tid", -1L)
                    if (trainId != -1L) {
                        CloudSync.scheduleSkipReport(trainId)
                    }
                }
                "com.train.ai.upload_action" -> {
                    val trainId: Long = intent!!.getLongExtra("tid", -1L)
                    if (trainId != -1L) {
                        FirebaseSync.uploadDraft(trainId)
                    }
                }

            }
        }
    }

    /**
     * 图片更新时刷新首页。
     */
    override fun onPicsUpdated() {
        // Nothing happens when the library tab has no fragment yet; otherwise the refresh goes
        // through the handler.
        val fragment = supportFragmentManager.findFragmentByTag("library")
        if (fragment != null) {
            handler?.post{ updateLibraryFragment(fragment) }
        }
    }

    // Same cast rule as refreshLibraryFragment: only the HomeFragment under "library" is passed
    // in.
    private fun updateLibraryFragment(fragment: Fragment) {
        (fragment as HomeFragment).refreshPics()
    }

    /**
     * 选中内容变化时刷新首页。
     */
    override fun onChosenChanged() {
        // Refreshes the chosen pictures of the library fragment through the handler.
        val fragment = supportFragmentManager.findFragmentByTag("library")
        if (fragment != null) {
            handler?.post{ reloadLibraryFragment(fragment) }
        }
    }

    /**
     * 主题更新时刷新首页。
     */
    override fun onSubjectsUpdated() {
        // Refreshes the subject list of the library fragment through the handler.
        val fragment = supportFragmentManager.findFragmentByTag("library")
        if (fragment != null) {
            handler?.post{ refreshLibraryFragment(fragment) }
        }
    }
}
