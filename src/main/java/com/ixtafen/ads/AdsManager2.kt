/*
 * Connects the ad, analytics, attribution, feedback and policy SDKs behind one SdkXComponent
 * singleton and runs the startup launch flow. start registers this object and AdsManager as
 * components, then init configures AppLovin MAX and the other services; AppLovin's asynchronous
 * init sets adsInitialized and runs any deferred ad start. launchFlow maps each LaunchAction to a
 * step and runs the steps in order through runActionChain. Only when every step accepts does it
 * start AdsManager and report success. Shared flags connect the policy dialog, remote config and
 * ad start, and Umeng events need the app that init assigns.
 */
package com.ixtafen.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit


import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.ixtafen.ad.card.IxtafenAdCard
import com.ixtafen.feedback.internal.FeedbackHelper
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.listener.ExitPolicyCallback
import com.ixtafen.sdkx.EventEndPoint
import com.ixtafen.sdkx.LaunchAction
import com.ixtafen.sdkx.Purchase
import com.ixtafen.sdkx.SdkXComponent
import com.ixtafen.sdkx.injectAdsComponent
import com.ixtafen.sdkx.injectSdkXComponent
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.yifants.sdk.purchase.b_2

@Suppress("SpellCheckingInspection")
internal object AdsManager2 : SdkXComponent {
	/**
	 * Written from AppLovin's init callback and read by the launch and remote-config code, so it
	 * is volatile.
	 */
	@Volatile
	private var adsInitialized = false
	/**
	 * Set only inside runAsync after IxtafenAdCard finishes init; until then showAdCard does
	 * nothing and hasAdCard returns false.
	 */
	@Volatile
	private var adCardReady = false
	private var firebaseAnalytics: FirebaseAnalytics? = null
	/**
	 * Holds the AdsManager.init call when the launch chain ends before AppLovin is ready.
	 */
	private var pendingInitCallback: (() -> Unit)? = null
	/**
	 * Reported to the launch callback on success; it keeps its previous value when launchFlow gets
	 * an empty list.
	 */
	private var currentLaunchAction = LaunchAction.CHECK_GAME_TIME
	/**
	 * Cleared when the policy dialog is shown, so the end of the chain does not post the splash.
	 */
	private var runOnMainExecutor = true
	/**
	 * Set by showPolicy, telling the end of the chain that remote config was already handled
	 * there, so only AdsManager.init remains.
	 */
	private var policyFlowStarted = false
	private lateinit var app: Application

	/** Starts the SDKX stack once and makes it the SdkX and Ads components. */
	fun start(ctx: Application) {
		// app is assigned only in init, so a second start returns here without re-registering.
		if (::app.isInitialized) return
		injectSdkXComponent(this)
		injectAdsComponent(AdsManager)
		init(ctx)
	}

	fun init(ctx: Application) {
		app = ctx
		initEnvironment(ctx)
		initPreferences(ctx)
		val settings = AppLovinSdkSettings(ctx)
		settings.isExceptionHandlerEnabled = false
		if (!isDebug()) settings.isCreativeDebuggerEnabled = false
		// When this is null, AppLovin keeps its default initialization ad units.
		val adUnitIds = MaxAdConverter.getInitAdUnitIds(ctx)
		if (adUnitIds != null) settings.setInitializationAdUnitIds(adUnitIds)

		AppLovinSdk.getInstance(settings, ctx).apply {
			mediationProvider = "max"
			initializeSdk { onAppLovinInitialized(it) }
		}

		initSdk(ctx, false, true)
		ctx.registerActivityLifecycleCallbacks(InstallReferrerTracker())
		initSdkServices(ctx)
		initCallbacks(ctx)
	}

	internal fun setupRemoteConfig(
		activity: AppCompatActivity,
		shouldFetch: Boolean,
		userAccepted: Boolean
	) {
		// firebaseAnalytics is assigned in launchFlow, only when google_app_id passes isValidId.
		// Without it no fetch happens.
		if (firebaseAnalytics != null && (shouldFetch || userAccepted)) {
			FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(
				FirebaseRemoteConfigSettings.Builder()
					.setMinimumFetchIntervalInSeconds(3600)
					.build()
			)
			FirebaseRemoteConfig.getInstance().fetchAndActivate()
		}
		// Ads start on (true, true) and on (false, false), the second being what onAccepted
		// passes. The open-dialog case (true, false) only fetches.
		if (userAccepted || !shouldFetch) {
			prepareActivity(activity)
			if (adsInitialized) AdsManager.init(activity)
		}
	}

	private fun onAppLovinInitialized(config: AppLovinSdkConfiguration) {
		adsInitialized = true
		// Invoked then cleared, so a deferred ad start runs at most once.
		pendingInitCallback?.invoke()
		pendingInitCallback = null
		logMessage("AppLovinSdk inited")
	}

	private fun initSdkServices(ctx: Context) {
		// With no valid id the ad card is never initialized and adCardReady stays false.
		readMetaData("sdkX_ixtafen_app_id").takeIf { isValidId(it) }?.let { appId ->
			runAsync {
				if (isDebug()) IxtafenAdCard.setDebug(true)
				IxtafenAdCard.init(ctx, appId, getChannel())
				IxtafenAdCard.initYFDataAgent()
				adCardReady = true
			}
		}
		runAsync { b_2.g().h(ctx) }
	}

	private fun runActionChain(
		actions: List<Pair<(AppCompatActivity, (Boolean) -> Unit) -> Unit, LaunchAction>>,
		index: Int,
		activity: AppCompatActivity,
		callback: (LaunchAction, Boolean) -> Unit
	) {
		// Steps run one at a time: each step's callback with true recurses to index + 1, and false
		// stops the chain. For example, with [SHOW_POLICY, LOGIN] and the policy rejected, the
		// callback gets (SHOW_POLICY, false) and LOGIN never runs.
		if (index < actions.size) {
			actions[index].first(activity) { accepted ->
				if (accepted) {
					runActionChain(actions, index + 1, activity, callback)
				} else {
					callback(actions[index].second, false)
				}
			}
		} else {
			if (policyFlowStarted) {
				if (adsInitialized) AdsManager.init(activity)
			} else {
				setupRemoteConfig(activity, shouldFetch = true, userAccepted = true)
			}
			// If AppLovin is still initializing, AdsManager.init is deferred to
			// onAppLovinInitialized. Otherwise the splash is posted to the main thread unless the
			// policy dialog was shown.
			if (!adsInitialized) {
				pendingInitCallback = { AdsManager.init(activity) }
			} else if (runOnMainExecutor) {
				ContextCompat.getMainExecutor(activity).execute { resumeGameTimer() }
			}
			AdsManager.setSplashEnabled(false)
			// Reports the first requested action, not the last one run.
			callback(currentLaunchAction, true)
		}
	}

	private fun resumeGameTimer() {
		AdsManager.showSplash(true)
	}

	override fun launchFlow(
		activity: AppCompatActivity,
		actions: List<LaunchAction>?,
		callback: (LaunchAction, Boolean) -> Unit
	) {
		prepareLaunch(activity)
		// A null list runs the policy step alone.
		@Suppress("NAME_SHADOWING") val actions = actions ?: listOf(LaunchAction.SHOW_POLICY)

		// 映射Action到实际执行逻辑
		val resolvers = mapOf<LaunchAction, (AppCompatActivity, (Boolean) -> Unit) -> Unit>(
			LaunchAction.CHECK_PERMISSIONS to ::skipAction,
			LaunchAction.SHOW_POLICY to ::showPolicy,
			LaunchAction.LOGIN to ::skipAction,
			LaunchAction.CHECK_REAL_NAME to ::skipAction,
			LaunchAction.CHECK_GAME_TIME to ::skipAction
		)

		// 记录第一个Action用于回调
		currentLaunchAction = actions.firstOrNull() ?: currentLaunchAction

		// 初始化Firebase: before the chain, whose end asks for the remote config fetch
		if (MetaDataReader(activity).read("google_app_id").takeIf { isValidId(it) } != null) {
			firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
		}

		// 构建执行链并开始
		val actionChain = actions.map { (resolvers[it]!!) to it }
		runActionChain(actionChain, 0, activity, callback)
	}


	private fun skipAction(activity: AppCompatActivity, callback: (Boolean) -> Unit) {
		callback(true)
	}

	override fun setUserProperty(endPoint: EventEndPoint, key: String, value: Any) {
		// Umeng and Adjust ignore user properties. Firebase gets the value as a string only when
		// firebaseAnalytics exists.
		when (endPoint) {
			EventEndPoint.UMENG -> {}
			EventEndPoint.ADJUST -> {}
			EventEndPoint.FIREBASE -> {
				firebaseAnalytics?.setUserProperty(key, value.toString())
			}

			EventEndPoint.YF -> {
				if (isYfEnabled()) setYfUserProperty(key, value)
			}
		}
	}

	override fun getChannel(): String {
		return "Google Play"
	}

	override fun checkNetworkAvailable(activity: Activity): Boolean {
		return isNetworkAvailable(activity)
	}

	override fun getOnlineParam(key: String): String {
		// Without Firebase every key reads as an empty string.
		return if (firebaseAnalytics != null) {
			FirebaseRemoteConfig.getInstance().getString(key)
		} else {
			""
		}
	}

	override fun showAdCard(eventParams: Map<String, Any>) {
		if (adCardReady) {
			// Calls made before the ad card is ready are dropped, not queued.
			currentActivity().runOnUiThread { showAdCardWithParams(eventParams) }
		}
	}

	override fun hasAdCard(): Boolean {
		return adCardReady && IxtafenAdCard.hasAd(currentActivity())
	}

	private fun showAdCardWithParams(eventParams: Map<String, Any>) {
		// Each parameter becomes a global variable before the card is shown.
		eventParams.forEach { (key, value) ->
			IxtafenAdCard.setGlobalVariable(key, value)
		}
		IxtafenAdCard.show(currentActivity())
	}

	override fun showFeedback() {
		val activity = currentActivity() as? AppCompatActivity ?: return
		// A null versionName is passed on as an empty string.
		val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
		activity.runOnUiThread { showFeedbackDialog(activity, version) }
	}

	private fun showFeedbackDialog(
		activity: AppCompatActivity,
		version: String
	) {
		FeedbackHelper.showFeedback(activity, version, readMetaData("sdkX_ixtafen_app_id"))
	}

	override fun trackEvent(endPoint: EventEndPoint, key: String, params: Map<String, Any?>?) {
		when (endPoint) {
			EventEndPoint.YF -> {
				if (isYfEnabled()) YFDataAgent.trackEvents(key, params)
			}

			// The key is used as the Adjust event token, and params are ignored for Adjust.
			EventEndPoint.ADJUST -> Adjust.trackEvent(AdjustEvent(key))
			EventEndPoint.FIREBASE -> {
				// Null params log an empty Bundle; otherwise the pairs go through
				// MaxAdConverter.toBundle.
				firebaseAnalytics?.logEvent(key,
					if (params == null) Bundle()
					else MaxAdConverter.toBundle(*params.toList()
						.toTypedArray()))
			}

			EventEndPoint.UMENG -> {
				// Null or empty params use onEvent without attributes.
				if (params.isNullOrEmpty()) {
					MobclickAgent.onEvent(app, key)
				} else {
					MobclickAgent.onEventObject(app, key, params)
				}
			}
		}
	}

	override fun verifyPurchase(purchase: Purchase) {
		// The purchase type is sent in lowercase, with null as the last argument.
		b_2.g().s(
			purchase.type.toString().lowercase(),
			purchase.skuId,
			purchase.price,
			purchase.priceMicros,
			purchase.currencyCode,
			purchase.orderId,
			purchase.purchaseToken,
			purchase.purchaseTime, null
		)
	}

	override fun showPrivatePolicy(activity: Activity) {
		// true selects the privacy policy; showTerms passes false.
		showPolicyDocument(activity, true)
	}

	override fun showTerms(activity: Activity) {
		showPolicyDocument(activity, false)
	}

	private fun showPolicy(activity: AppCompatActivity, callback: (Boolean) -> Unit) {
		policyFlowStarted = true
		val isCompliant = EwPolicySDK.isPrivacyAgreed(activity)
		// The dialog is skipped when EwPolicySDK.isPrivacyAgreed is true or an earlier acceptance was saved
		// under isAcceptPolicy.
		if (isCompliant || getPrefs(activity).getBoolean("isAcceptPolicy", false)) {
			// An earlier acceptance fetches remote config and starts ads at once, with no dialog.
			setupRemoteConfig(activity, shouldFetch = true, userAccepted = true)
			callback(true)
		} else {
			// This dialog path starts the remote config fetch now but holds back ads until the
			// user answers.
			runOnMainExecutor = false
			setupRemoteConfig(activity, shouldFetch = true, userAccepted = false)

			// 创建策略回调
			val policyCallback = object : ExitPolicyCallback {
				override fun onRejected() {
					// Rejection is reported to Umeng and stops the launch chain with false.
					UMConfigure.submitPolicyGrantResult(activity, false)
					callback(false)
				}

				override fun onAccepted() {
					// Saving the flag lets later launches skip the dialog. The (false, false) call
					// skips a second fetch and starts ads.
					getPrefs(activity).edit {
						putBoolean("isAcceptPolicy", true)
					}

					setupRemoteConfig(activity, shouldFetch = false, userAccepted = false)
					callback(true)
				}
			}

			val disposable = EwPolicySDK.builder(activity)
				.setMode(2)
				.setCallback(policyCallback)
				.apply { show() }

			// The dialog handle is passed to addDisposable.
			addDisposable(disposable)
		}
	}
}
