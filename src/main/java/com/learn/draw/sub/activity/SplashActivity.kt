/*
 * Shows the splash animation while a worker thread sets up the app's local data, and opens
 * MainActivity only after both are done. onCreate starts the Lottie animation and runs initData on
 * a ThreadPools worker. initData copies the bundled database, loads config, applies version
 * upgrades, seeds the training tables and banner images, then saves the current version. The
 * animation end and the end of initData each post message 0 to a main-looper handler, and
 * handleMessage moves on at the second message. Each seeding step is gated by a PrefUtil boolean
 * that defaults to true and is cleared once the step has run.
 */
package com.learn.draw.sub.activity

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.prefs.PrefUtil
import com.airbnb.lottie.LottieAnimationView
import com.ixtafen.img_loader.thread.ThreadPools
import com.ixtafen.util.VersionUtil
import com.learn.draw.sub.App
import com.learn.draw.sub.config.BitmapSaver
import com.learn.draw.sub.config.ConfigLoader
import com.learn.draw.sub.config.JsonReader
import com.learn.draw.sub.config.PicParser
import com.learn.draw.sub.helper.entity.TrainAi
import com.learn.draw.sub.helper.entity.Training
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.TrainAiRepository
import com.learn.draw.sub.repository.TrainingRepository
import com.learn.draw.sub.widget.EmptyAnimatorListener
import com.my.fast.scan.R
import com.safedk.android.utils.Logger
import com.startapp.sdk.adsbase.StartAppAd
import com.umeng.analytics.MobclickAgent
import java.io.File

class SplashActivity : AppCompatActivity(), Handler.Callback {

    /**
     * Becomes true at the first of the two messages. It is read and written only in handleMessage,
     * on the main thread.
     */
    private var introDone: Boolean = false
    /**
     * Bound to the main looper, so sendEmptyMessage from the worker thread still runs
     * handleMessage on the UI thread.
     */
    private var handler = Handler(Looper.getMainLooper(), this)

    companion object {
        @JvmStatic
        fun startActivitySafe(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            // A null intent is dropped without starting anything.
            if (intent == null) return
            activity.startActivity(intent)
        }
    }

    private fun initData() {
        // On the first launch only, fills the app database from the bundled asset.
        copyDrawDatabase()
        val dir = File(filesDir, "cover")
        if (!dir.exists())
            dir.mkdir()
        ConfigLoader.loadConfig(this)
        // 版本升级适配
        val version = VersionUtil.getSavedVersion()
        // A saved version of 0 skips upgradeFrom, and any other difference from the current
        // version runs the cumulative upgrades. When the versions match, upgrade21 being false
        // means an earlier upgradeVersion21 stopped partway, so it runs again.
        if (version != VersionUtil.getCurrentVersion() && version != 0)
            upgradeFrom(version)
        else if (!PrefUtil.getBoolean(this, "upgrade21", true))
            upgradeVersion21()

        // Seeds Training rows from trainingAi.json. Every key of "lng" that is not listed in
        // "removed" becomes a row with status 0; for example, lng keys a, b, c with removed [b]
        // save a and c. Any exception is swallowed and the flag is still cleared, so this runs
        // once whether or not it succeeded.
        if (PrefUtil.getBoolean(this, "initTrainDB", true)) {
            val repository = TrainingRepository()
            val dir1 = File(filesDir, "config")
            val trainingAi = File(dir1, "trainingAi.json")
            if (!trainingAi.exists()) {
                BitmapSaver.copyAsset(this, "trainingAi.json", "config")
            }
            try {
                val json = JsonReader.readJsonObject(trainingAi)!!
                val jo = json.getJSONObject("lng")
                val ja = json.getJSONArray("removed")
                val removed = mutableListOf<String>()
                for (i in 0 until ja.length()) {
                    removed.add(ja.getString(i))
                }
                for (key in jo.keys()) {
                    if (!removed.contains(key)) {
                        repository.saveTraining(Training().also {
                            it.name = key
                            it.status = 0
                        })
                    }
                }
                // Reached only if every row was saved, so train_ai stays unset after a failure.
                PrefUtil.putInt(App.getInstance()!!, "train_ai", json.getInt("version"))
            } catch (e: Exception) {
            }
            PrefUtil.putBoolean(this, "initTrainDB", false)
        }

        if (PrefUtil.getBoolean(this, "initPerfectDrawDB", true)) {
            val repository = TrainAiRepository()
            try {
                // Numbers already in the table are skipped, so a rerun after a partial failure
                // adds no duplicates. A key "12" becomes a TrainAi with num 12, state 32 and that
                // key's string as content.
                val ids = repository.listAllTrainAiNumbers()
                val json = JsonReader.readAsset(this, "perfect_draw.json")
                // Each key must parse as an Int. A non-numeric key throws, which stops the
                // remaining entries, and the flag stays set so the seed runs again.
                for (key in json.keys()) {
                    if (ids.contains(key.toInt())) continue
                    repository.saveTrainAi(TrainAi().also { ai ->
                        ai.num = key.toInt()
                        ai.state = 32
                        ai.content = json.getString(key)
                    })
                }
                PrefUtil.putBoolean(this, "initPerfectDrawDB", false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (PrefUtil.getBoolean(this, "copyShader", true)) {
            copyBannerShaders()
            PrefUtil.putBoolean(this, "copyShader", false)
        }

        // Saved last, so the next launch compares against this version and does not repeat the
        // upgrades.
        VersionUtil.saveVersion()
        // One of the two messages handleMessage waits for.
        handler.sendEmptyMessage(0)
    }

    /**
     * Copies three images from the bannerBg asset folder into filesDir/banner_shader, keeping each
     * file name.
     */
    private fun copyBannerShaders() {
        val files = arrayOf("style_alien.png",
            "style_foot_1.png",
            "style_wave.png")
        val dir = File(filesDir, "banner_shader")
        if (!dir.exists()) {
            dir.mkdir()
        }
        for (i in files.indices) {
            val source = "bannerBg/" + files[i]
            val target = dir.absolutePath + File.separator + files[i]
            BitmapSaver.copyAssetFile(this, source, target)
        }
    }

    private fun copyDrawDatabase() {
        if (PrefUtil.getBoolean(this, "firstIn", true)) {
            // A missing App instance or session returns without clearing firstIn, so the copy is
            // tried again on the next launch.
            val database = App.getInstance()?.daoSession?.database ?: return
            database.beginTransaction()
            try {
                BitmapSaver.copyDatabase(this, "draw.ai", database)
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                e.printStackTrace()
                // Returning here still runs the finally block, which ends the transaction without
                // marking it successful. firstIn stays true, so the copy is retried.
                return
            } finally {
                database.endTransaction()
            }
            PrefUtil.putBoolean(this, "firstIn", false)
        }
    }

    /**
     * @param versionCode 旧版本versionCode
     */
    private fun upgradeFrom(versionCode: Int) {
        // The checks are independent and cumulative: a saved version of 5 skips this block but
        // runs the <8, <21 and <43 blocks.
        if (versionCode < 4) {
            val width = resources.displayMetrics.widthPixels
            // view_width is stored only for screens wider than 1080 px.
            if (width > 1080) {
                PrefUtil.putInt(application, "view_width", application.resources.displayMetrics.widthPixels)
            }
        }
        if (versionCode < 8) {
            val repository = PictureRepository()
            repository.resetUnlockSticker()
        }
        if (versionCode < 21) {
            upgradeVersion21()
        }
        // Adds any perfect_draw.json entries missing from the table. It then clears
        // initPerfectDrawDB even if reading failed, so the seeding block in initData that runs
        // afterwards is skipped.
        if (versionCode < 43) {
            val repository = TrainAiRepository()
            val ids = repository.listAllTrainAiNumbers()
            try {
                val json = JsonReader.readAsset(this, "perfect_draw.json")
                for (key in json.keys()) {
                    if (!ids.contains(key.toInt())) {
                        val trainAi = TrainAi()
                        trainAi.num = key.toInt()
                        trainAi.state = 32
                        trainAi.content = json.getString(key)
                        repository.saveTrainAi(trainAi)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            PrefUtil.putBoolean(this, "initPerfectDrawDB", false)
        }
    }

    private fun upgradeVersion21() {
        // The flag is cleared first and set back only at the end, so if any step throws, upgrade21
        // stays false and a later launch retries this method.
        PrefUtil.putBoolean(this, "upgrade21", false)
        BitmapSaver.copyAsset(this, "language.json", "config")
        ConfigLoader.loadConfig(this)
        val json = JsonReader.readAsset(this, "local.json")
        PicParser.parsePics(json)
        PicParser.parseChosen(json)
        val version = PrefUtil.getInt(App.getInstance()!!, "version", 0)
        // Caps the stored version pref at 1: a value of 3 becomes 1, while 0 and 1 are left
        // unchanged.
        if (version > 1) {
            PrefUtil.putInt(App.getInstance()!!, "version", 1)
        }
        PrefUtil.putBoolean(this, "upgrade21", true)
    }

    // 动画结束与数据初始化都完成后才进入主页
    override fun handleMessage(msg: Message): Boolean {
        // The first message, from either the animation end or initData, only sets introDone. The
        // second one starts MainActivity and finishes the splash.
        if (introDone) {
            startActivitySafe(this, Intent(this, MainActivity::class.java))
            finish()
        } else {
            introDone = true
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 23) {
            // 设置SDK_INT>=23时,使状态栏内容（文字，图标）成黑色
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_splash)
        val lottieView: LottieAnimationView = findViewById(R.id.lottie_animator)
        lottieView.addAnimatorListener(object : EmptyAnimatorListener() {
            override fun onAnimationEnd(animation: Animator) {
                handler.sendEmptyMessage(0)
            }
        })
        lottieView.playAnimation()
        // initData runs off the main thread while the animation plays.
        ThreadPools.executeNetwork({ initData() })
    }

    override fun onPause() {
        super.onPause()
        // Shows a StartApp ad whenever the splash pauses, including when it hands over to
        // MainActivity.
        StartAppAd.showAd(this)
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }
}
