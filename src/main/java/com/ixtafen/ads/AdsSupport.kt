/*
 * Holds the process-wide state of the SDKX code in top-level properties: the application,
 * preferences, the last seen activity, logging and testing flags, and one background executor.
 * initEnvironment must run before isDebug, readMetaData or configValue, and initPreferences before
 * sdkxPrefs is read, since those lateinit properties throw when read unset. The remaining
 * functions are small helpers for meta-data, network state, policy dialogs and error-swallowing
 * runs.
 */
package com.ixtafen.ads

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Html
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.ixtafen.policy.EwPolicySDK
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

// Shared state and helpers of the SDKX stack (AdsManager, AdsManager2 and the loaders).

private lateinit var sdkxApp: Application
private lateinit var sdkxPrefs: SharedPreferences
/**
 * Replaced, never cleared, on each create or resume, so it names the last such activity until that
 * is collected.
 */
private var currentActivityRef: WeakReference<Activity>? = null
private var logEnabled = false
/**
 * One thread, so runAsync blocks run one at a time in submission order.
 */
private val asyncExecutor = Executors.newSingleThreadExecutor()
private val disposables = ArrayList<Any>()

/** Amazon test mode, set by initSdk. */
internal var isEnableTesting: Boolean = false
    private set

internal fun initEnvironment(app: Application) {
    sdkxApp = app
}

internal fun initPreferences(app: Application) {
    sdkxPrefs = getPrefs(app)
}

/**
 * Always the application context, so every caller shares the one "sdkx" file whatever context it
 * passes.
 */
internal fun getPrefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("sdkx", Context.MODE_PRIVATE)

internal fun Activity.preferences(): SharedPreferences = getPrefs(this)

internal fun isDebug(): Boolean = (sdkxApp.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

/** @param testing Amazon test ads; @param logging SDKX log lines */
internal fun initSdk(context: Context, testing: Boolean, logging: Boolean) {
    isEnableTesting = testing
    logEnabled = logging
    logMessage("SdkX init: ${context.packageName}")
}

/** Keeps track of the foreground activity for currentActivity(). */
internal fun initCallbacks(context: Context) {
    (context.applicationContext as Application).registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
        // Set on create as well, so an activity is known before its first resume.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            currentActivityRef = WeakReference(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            currentActivityRef = WeakReference(activity)
        }
    })
}

internal fun prepareLaunch(activity: AppCompatActivity) {
    currentActivityRef = WeakReference(activity)
    logMessage("launch from ${activity.javaClass.simpleName}")
}

internal fun prepareActivity(activity: AppCompatActivity) {
    currentActivityRef = WeakReference(activity)
}

/**
 * Throws when no activity has been seen yet or the last one has been collected.
 */
internal fun currentActivity(): Activity =
    currentActivityRef?.get() ?: throw IllegalStateException("SdkX has no activity yet")

internal fun logMessage(message: String) {
    if (logEnabled) Log.i("SdkX", message)
}

internal fun readMetaData(key: String): String? = MetaDataReader(sdkxApp).read(key)

/**
 * null, "" and whitespace-only ids are all invalid.
 */
internal fun isValidId(id: String?): Boolean = !id.isNullOrBlank()

internal fun runAsync(block: () -> Unit) {
    // Wrapped so a failure is logged rather than reaching the executor.
    asyncExecutor.execute { safeRun(block) }
}

/**
 * Touching the class throws when the data agent library is missing at runtime; runCatching catches
 * that and yields false.
 */
internal fun isYfEnabled(): Boolean = runCatching { YFDataAgent::class.java.name.isNotEmpty() }.getOrDefault(false)

internal fun setYfUserProperty(key: String, value: Any) {
    YFDataAgent.trackUserSet(mapOf(key to value))
}

@Suppress("DEPRECATION")
internal fun isNetworkAvailable(activity: Activity): Boolean {
    val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // No connectivity service or no active network both count as offline.
    return cm?.activeNetworkInfo?.isConnected == true
}

/** Policy (true) or terms (false) in a dialog. */
@Suppress("DEPRECATION")
internal fun showPolicyDocument(activity: Activity, policy: Boolean) {
    // Content type 1 is the policy, 2 the terms.
    val html = EwPolicySDK.getPolicyContent(activity).setContentType(if (policy) 1 else 2).getContent()
    AlertDialog.Builder(activity).setMessage(Html.fromHtml(html)).setPositiveButton(android.R.string.ok, null).show()
}

internal fun addDisposable(disposable: Any) {
    disposables.add(disposable)
}

/**
 * Catches Throwable, so errors are swallowed too, and the log line appears only when logging is
 * enabled.
 */
internal inline fun safeRun(block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        logMessage("safeRun: $e")
    }
}

/**
 * As safeRun, then onError runs; being inline, both lambdas may return from the calling function.
 */
internal inline fun tryRun(onError: () -> Unit, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        logMessage("tryRun: $e")
        onError()
    }
}

/** The manifest meta-data value of this key, "" when absent. */
internal val String.configValue: String
    get() = readMetaData(this) ?: ""

internal fun String?.hasValue(): Boolean = !isNullOrBlank()

/** Reads the application's manifest meta-data. */
internal class MetaDataReader(private val context: Context) {
    fun read(key: String): String? = try {
        // Values are converted with toString, so an integer entry 42 comes back as "42"; an app
        // without a meta-data block gives null.
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString()
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}

/** ActivityLifecycleCallbacks with empty bodies. */
open class ActivityLifecycleAdapter : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
