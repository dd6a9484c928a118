/*
 * Wraps a Google Play BillingClient for a fixed array of BillingItem products. The constructor
 * builds a debugger panel, connects, and on success queries owned purchases, purchase history and
 * product details for each product type present. Product details fill in each item's prices and
 * offer tokens, which launchPurchase needs before it can start a billing flow. The flow's result
 * comes back through PurchaseUpdateListener, which pairs it with the pendingItem and
 * billingListener saved at launch. handlePurchases is the shared path that acknowledges or
 * consumes purchases, grants items and updates debug rows, while ownership lives in companion
 * ObservablePref flags read by the static is...Enabled checks.
 */
package com.ixtafen.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.prefs.observe.ObservablePref
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.ixtafen.debugger.DebuggerRegistry
import com.ixtafen.debugger.item.BoolItem
import com.ixtafen.debugger.item.FolderItem
import com.ixtafen.debugger.item.SimpleItem
import com.ixtafen.event.EwEventSDK
import com.ixtafen.notifier.Notifier
import com.ixtafen.util.DebugLog
import com.ixtafen.util.MainHandler
import com.ixtafen.util.SystemPropertyUtil
import com.yifants.sdk.purchase.GooglePurchase
import com.yifants.sdk.purchase.b_2
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

/**
 * Google Play 内购与订阅：
 * 1.连接成功后查询已购商品、购买历史和商品信息
 * 2.发起购买，结果通过BillingCallback返回
 */
class BillingManager constructor(
	private val context: Context,
	private val items: Array<BillingItem>,
	private var enabled: Boolean,
	private val listener: ItemListener?
) {

	/**
	 * Built at the end of init, after the debug panel; every query and purchase call goes through
	 * this one client, whose purchase listener is purchaseListener.
	 */
	private val billingClient: BillingClient

	/**
	 * Null when the debugger registry does not return the GP_billing folder; then every entry of
	 * debugItems stays null and all debug-row updates are skipped.
	 */
	private val debugGroup: FolderItem?
	private val forceSwitch: BoolItem
	private val subSwitch: BoolItem
	private val vipSwitch: BoolItem
	/**
	 * Parallel to items: debugItems[i] is the folder for items[i], with row 0 holding the
	 * ownership or subscription status and row 1 the bought-before flag; other methods address
	 * rows by these two indices.
	 */
	private val debugItems: Array<FolderItem?>
	/**
	 * Filled only by markOwned; openSubscriptionManager reads only its subscription entries.
	 */
	private val boughtSkus = HashSet<BillingItem>()
	private val purchaseListener: PurchaseUpdateListener

	/**
	 * Callback and item of the flow in progress, set by launchPurchase when a flow starts and
	 * cleared by onPurchasesUpdated after any response, so each launch gets at most one answer
	 * through this path.
	 */
	private var billingListener: BillingCallback? = null
	private var pendingItem: BillingItem? = null

	/**
	 * Whether items holds any in-app or any subscription product; these decide which product types
	 * are queried after a successful connection.
	 */
	private var hasInapp = false
	private var hasSubs = false
	/**
	 * True only while the constructor's connection attempt is in flight; launchPurchase rejects
	 * purchases with a try-soon error while it is set.
	 */
	private var connected = false


	init {
		DebuggerRegistry.addItem("GP_billing", FolderItem("GP内购:5.1.0.3"))
		debugGroup = DebuggerRegistry.findItem("GP_billing")
		forceSwitch = BoolItem(
			"强制修改内购(总)",
			false,
			storageKey = "gp_billing_switch",
			onClick = ForceSwitchTipDialog
		)
		debugGroup?.add(forceSwitch)
		// The sub and vip switches only take effect while the master switch is on: with it off the
		// change handler shows an explanation and returns !checked instead of the requested state;
		// otherwise it toasts and returns checked.
		subSwitch = BoolItem(
			"订阅", false, storageKey = "gp_billing_sub_switch",
			onClick = SubscribeTipDialog, onChange = same@{ c, checked, _ ->
				if (!forceSwitch.value) {
					if (c != null) {
						AlertDialog.Builder(c)
							.setMessage("需先开启\"强制修改内购(总)\"方可启用")
							.show()
					}
					return@same !checked
				}
				if (c != null) {
					Toast.makeText(c, "已修改为${if (checked) "" else "非"}订阅状态", Toast.LENGTH_SHORT)
						.show()
				}
				checked
			})
		debugGroup?.add(subSwitch)
		vipSwitch = BoolItem(
			"vip",
			false,
			storageKey = "gp_billing_vip_switch",
			onClick = VipTipDialog, onChange = same@{ c, checked, _ ->
				if (!forceSwitch.value) {
					if (c != null) {
						AlertDialog.Builder(c)
							.setMessage("需先开启\"强制修改内购(总)\"方可启用")
							.show()
					}
					return@same !checked
				}
				if (c != null) {
					Toast.makeText(c, "已修改为${if (checked) "" else "非"}vip内购状态", Toast.LENGTH_SHORT)
						.show()
				}
				checked
			})
		debugGroup?.add(vipSwitch)
		debugItems = arrayOfNulls(items.size)
		for (i in items.indices) {
			// One folder per item, titled with its sku, created only when the debug group exists.
			debugItems[i] = debugGroup?.run {
				val item = items[i]
				FolderItem(item.sku).also { add(it) }
			}
		}

		purchaseListener = PurchaseUpdateListener()

		// The com.yifants purchase calls run only when enabled, receiving the force-switch value,
		// the constant 12, the context and purchaseListener; reportPurchaseToSdk is gated by the
		// same flag.
		if (enabled) {
			com.yifants.sdk.purchase.a.d(forceSwitch.value)
			com.yifants.sdk.purchase.a.e(12)
			b_2.g().h(context)
			b_2.g()
				.n(purchaseListener)
		}

		// Formats default prices with two decimals and a trailing dollar sign, e.g. 4.99 gives
		// "4.99$" and 5 gives "5.00$".
		val format = DecimalFormat("0.00$")
		items.forEachIndexed { i, item ->
			if (item.isInApp) {
				hasInapp = true
			} else {
				hasSubs = true
			}
			debugItems[i]?.run {
				if (item.isInApp) {
					// Row order matters: the status row must be added first and the bought-before
					// row second, since other methods read get(0) and get(1); clicking the status
					// row consumes that item's purchase.
					add(SimpleItem("内购状态", "待查询",
						onClickAction = { queryInappPurchase(it, item) }))
					add(SimpleItem("购买过", "待查询"))
					add(SimpleItem("默认价格", format.format(item.price)))
					add(SimpleItem("是否可消耗", if (item.consume) "是" else "否"))

					val builder = StringBuilder()
					if (item.isGift) {
						builder.append("一次性礼包，")
					}
					if (item.isNoAd) {
						builder.append("附带无广告")
					}
					if (builder.isNotEmpty()) {
						add(SimpleItem("其他", builder.toString()))
					}
				} else {
					add(SimpleItem("订阅状态", "待查询"))
					add(SimpleItem("购买过", "待查询"))
					add(SimpleItem("默认价格", format.format(item.price)))
					add(SimpleItem("可试用", if (item.isTrial) "是" else "否"))
				}
			}
		}

		// Pending purchases are accepted, so results can arrive in the PENDING state, which
		// handlePurchases reports as a failure to a user-started flow.
		billingClient = BillingClient.newBuilder(context)
			.enablePendingPurchases()
			.setListener(purchaseListener)
			.build()
		// Set before starting the connection so launchPurchase refuses to run until setup has
		// answered; both callbacks clear it whatever the result.
		connected = true
		billingClient.startConnection(object : BillingClientStateListener {
			override fun onBillingSetupFinished(
				billingResult: BillingResult
			) {
				val code = billingResult.responseCode
				// Only on a successful setup is each present product type queried for current
				// purchases, history and details; the three calls are asynchronous and their
				// results arrive independently.
				if (code == BillingClient.BillingResponseCode.OK) {
					if (hasInapp) {
						queryPurchases(BillingClient.ProductType.INAPP)
						queryPurchaseHistory(BillingClient.ProductType.INAPP)
						queryProductDetails(BillingClient.ProductType.INAPP)
					}
					if (hasSubs) {
						queryPurchases(BillingClient.ProductType.SUBS)
						queryPurchaseHistory(BillingClient.ProductType.SUBS)
						queryProductDetails(BillingClient.ProductType.SUBS)
					}
					// When the system property gproperty.billing.consume is true, every owned
					// in-app purchase is consumed on connect and the local flags are cleared.
					if (SystemPropertyUtil.getBooleanProperty("gproperty.billing.consume")) {
						queryInappPurchases()
					}
				}
				connected = false
			}

			override fun onBillingServiceDisconnected() {
				connected = false
			}
		})
	}


	/**
	 * Records that sku is owned: unknown skus are ignored, the item is flagged ready and added to
	 * boughtSkus, and its bought-before row shows yes. A non-consumable in-app item also makes the
	 * user VIP, and any subscription sets both isSubscribed and isTrialed; this method only raises
	 * flags, never clears them.
	 */
	private fun markOwned(sku: String) {
		val i = items.indexOfFirst {
			it.sku == sku
		}

		if (i < 0) return

		items[i].ready = true
		boughtSkus.add(items[i])
		(debugItems[i]?.get(1) as? SimpleItem)?.value = "是"
		if (items[i].isInApp) {
			isInapped.set(true)
			if (items[i].isGift) {
				isGifted.set(true)
			}
			if (items[i].isNoAd) {
				isNoAd.set(true)
			}
			if (!items[i].consume) {
				isVip.set(true)
			}
		} else {
			isSubscribed.set(true)
			isTrialed.set(true)
		}
	}

	/**
	 * Handles a purchase-history query for one product type: on success it first resets the
	 * bought-before row of every item of that type, then marks each sku in the records as owned,
	 * so rows reflect only this response. Any non-empty list also sets isPurchased; the callback
	 * gets the list, or the debug message as a failure.
	 */
	private inner class PurchaseHistoryListener(
		private val productType: String,
		private val callback: ResultCallback<Result<List<PurchaseHistoryRecord>?>>?
	) : PurchaseHistoryResponseListener {
		override fun onPurchaseHistoryResponse(
			billingResult: BillingResult,
			purchaseHistoryRecordList: List<PurchaseHistoryRecord>?
		) {
			if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
				items.forEachIndexed { i, item ->
					if (productType == item.productType) {
						val text = (debugItems[i]?.get(1) as? SimpleItem)
						text?.value = "否"
					}
				}
				purchaseHistoryRecordList?.run {
					if (!isPurchased.get() && isNotEmpty()) {
						isPurchased.set(true)
					}

					forEach {
						it.products.forEach { sku ->
							markOwned(sku)
						}
					}
				}
				callback?.onResult(Result.success(purchaseHistoryRecordList))
			} else {
				callback?.onResult(Result.failure(Throwable(billingResult.debugMessage)))
			}
		}
	}

	/**
	 * Copies product details onto the configured items with matching product ids; unknown ids are
	 * skipped. The callback is dropped after the first response, so it is invoked at most once.
	 */
	private inner class ProductDetailsListener(
		private var callback: ResultCallback<Result<List<ProductDetails>>>?
	) : ProductDetailsResponseListener {
		override fun onProductDetailsResponse(
			billingResult: BillingResult,
			productDetails: MutableList<ProductDetails>
		) {
			if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
				productDetails.forEach { details ->
					if (BillingClient.ProductType.INAPP == details.productType) {

						items.find {
							it.sku == details.productId
						}?.apply {
							productDetail = details
							// In-app items take their price from the one-time offer and their
							// purchaseToken from its zza() value, which launchPurchase uses as the
							// offer token when no offerId is given.
							details.oneTimePurchaseOfferDetails?.apply {
								priceInfo = ProducePriceInfo(
									BillingClient.ProductType.INAPP,
									formattedPrice,
									priceAmountMicros,
									priceCurrencyCode
								)
								purchaseToken = zza()
							}
						}
					} else {
						items.find {
							it.sku == details.productId
						}?.apply {
							productDetail = details
							// Each subscription offer is sorted by offerId: the base plan (null
							// offerId) sets priceInfo and purchaseToken, while named offers go
							// into extraParams and priceInfoMap keyed by offerId. Example: a base
							// plan plus offer "trial7" gives purchaseToken = base token and
							// extraParams["trial7"] = that offer's token; only the first pricing
							// phase supplies a price.
							details.subscriptionOfferDetails?.takeIf {
								it.isNotEmpty()
							}?.forEach { state ->
								val offerToken = state.offerToken
								val pricingPhasesItems = state.pricingPhases.pricingPhaseList
								val offerId = state.offerId
								if (offerId == null) {
									if (pricingPhasesItems.isNotEmpty()) {
										pricingPhasesItems[0]?.let { pricePhasesInfo ->
											priceInfo = ProducePriceInfo(
												BillingClient.ProductType.SUBS,
												pricePhasesInfo.formattedPrice,
												pricePhasesInfo.priceAmountMicros,
												pricePhasesInfo.priceCurrencyCode
											)
											purchaseToken = offerToken
										}
									}
								} else {
									// Both maps are created on the first named offer and reused,
									// so later offers of the same item add entries to them.
									val tokenMap = extraParams ?: HashMap<String, String>().also {
										extraParams = it
									}
									tokenMap[offerId] = offerToken
									val infoMap = priceInfoMap ?: HashMap<String, ProducePriceInfo>().also {
										priceInfoMap = it
									}
									if (pricingPhasesItems.isNotEmpty()) {
										pricingPhasesItems[0]?.let { pricePhasesInfo ->
											infoMap[offerId] = ProducePriceInfo(
												BillingClient.ProductType.SUBS,
												pricePhasesInfo.formattedPrice,
												pricePhasesInfo.priceAmountMicros,
												pricePhasesInfo.priceCurrencyCode
											)
										}
									}
								}
							}
						}
					}
				}
				callback?.onResult(Result.success(productDetails))
			} else {
				callback?.onResult(Result.failure(Throwable(billingResult.debugMessage)))
			}
			callback = null
		}
	}

	/**
	 * Debug action for an in-app status row: finds the first purchased purchase containing
	 * commodity's sku, consumes it, then resets the row to not owned and toasts on the main
	 * thread; the return stops the scan after that first match.
	 */
	@Suppress("UNUSED_ANONYMOUS_PARAMETER")
	private fun queryInappPurchase(context: Context, commodity: BillingItem) {
		billingClient.queryPurchasesAsync(
			QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
				.build()
		) { code, purchases ->
			if (code.responseCode == BillingClient.BillingResponseCode.OK) {
				for (purchase in purchases) {
					if (purchase.products.contains(commodity.sku)) {
						items.find {
							it.sku == commodity.sku
						}?.takeIf {
							purchase.purchaseState == Purchase.PurchaseState.PURCHASED && it.isInApp
						}?.run {
							billingClient.consumeAsync(
								ConsumeParams.newBuilder()
									.setPurchaseToken(purchase.purchaseToken).build()
							) { _, _ ->
								debugItems[items.indexOf(commodity)]?.run {
									title = "${commodity.sku}--未拥有"
									(get(0) as SimpleItem).value = "未拥有"
									(get(1) as SimpleItem).value = "是"
									MainHandler.runOnMain {
										Toast.makeText(
											context,
											"已消耗成功--${commodity.sku}",
											Toast.LENGTH_SHORT
										)
											.show()
									}
								}
							}
							return@queryPurchasesAsync
						}
					}
				}
			}
		}
	}

	/**
	 * Receives Play Billing updates for flows started by launchPurchase as well as the b_2.g
	 * callbacks a and b; its own consume and acknowledge overrides do nothing, since
	 * ConsumeListener, InappAckListener and SubscriptionAckListener handle those results.
	 */
	private inner class PurchaseUpdateListener : PurchasesUpdatedListener, ConsumeResponseListener,
		AcknowledgePurchaseResponseListener, b_2.g {

		/**
		 * Only logs, and only when DebugLog is enabled: the purchase text if present, otherwise
		 * the int after a tab.
		 */
		override fun a(i: Int, googlePurchase: GooglePurchase?) {
			if (DebugLog.enabled) {
				val builder = StringBuilder()
				if (null != googlePurchase) {
					builder.append(googlePurchase.toString())
				} else {
					builder.append("\t").append(i)
				}
				Log.i("BillingHelperGoogleTag", builder.toString())
			}
		}

		/**
		 * Forwards the matching item to the ItemListener; the return in the elvis leaves b
		 * entirely, so when a listener exists but no configured item has the purchase's productId,
		 * nothing is logged either.
		 */
		override fun b(googlePurchase: GooglePurchase?) {
			listener?.run {
				onItemChanged(items.find {
					it.sku == googlePurchase?.productId
				} ?: return)
			}
			if (DebugLog.enabled) {
				val builder = StringBuilder()
				if (null != googlePurchase) {
					builder.append(googlePurchase.toString())
				}
				Log.i("BillingHelperGoogleTag", builder.toString())
			}
		}

		/**
		 * Only OK binds the pending item and callback; ITEM_ALREADY_OWNED also counts as success
		 * but with no item, so every returned purchase is processed without a single target.
		 * Example: OK with purchases for skus A and B while A is pending passes only the A
		 * purchase to handlePurchases.
		 */
		override fun onPurchasesUpdated(
			billingResult: BillingResult,
			purchases: List<Purchase>?
		) {
			var bear: BillingItem? = null
			var listener: BillingCallback? = null
			val isOk = when (billingResult.responseCode) {
				BillingClient.BillingResponseCode.OK -> {
					if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
						bear = pendingItem
						listener = billingListener
					}
					true
				}

				BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
					true
				}

				// A cancel logs pay_cancel for the pending item and reports a buy failure to the
				// flow's callback.
				BillingClient.BillingResponseCode.USER_CANCELED -> {
					pendingItem?.let {
						EwEventSDK.getEventPlatform().logEvent(
							context, "pay_cancel",
							mapOf(
								"item_type" to it.productType,
								"item_id" to it.sku,
								"price_set" to it.price.toDouble()
							)
						)
					}
					billingListener?.onError(R.string.billing_msg_error_buy_fail)
					false
				}

				else -> {
					// Other codes skip purchase handling.
					false
				}
			}

			if (isOk) {
				if (purchases?.isNotEmpty() == true) {
					val newPurchases = if (null != bear) {
						purchases.filter {
							it.products.contains(bear.sku)
						}
					} else {
						purchases
					}
					handlePurchases(newPurchases, false, false, bear, listener)
				} else {
					// A successful code with no purchases is reported as a buy failure.
					billingListener?.onError(R.string.billing_msg_error_buy_fail)
				}
			}

			// Cleared for every response code, so a later update without a new launch is handled
			// with no pending item.
			pendingItem = null
			billingListener = null
		}

		override fun onConsumeResponse(
			billingResult: BillingResult,
			purchaseToken: String
		) {
		}

		override fun onAcknowledgePurchaseResponse(p0: BillingResult) {
			p0.responseCode
		}

	}

	/**
	 * Shared handler for query and flow results. hasSub and hasIn say the list covers all current
	 * purchases of that type; singleItem and singleListener are set only for a flow the user
	 * started, and then purchases of other skus are ignored.
	 */
	private fun handlePurchases(
		purchases: List<Purchase>,
		hasSub: Boolean, hasIn: Boolean,
		singleItem: BillingItem?,
		singleListener: BillingCallback?
	) {
		var subscribe = false
		if (!isPurchased.get() && purchases.isNotEmpty()) {
			isPurchased.set(true)
		}


		//未指定单一商品时，先将本次查询类型下的商品标为未拥有
		if (null == singleItem && debugGroup != null) {
			// Only a full query (no single item) first marks that type's rows as not owned, so
			// products missing from the list read as not owned afterwards.
			items.forEachIndexed { index, item ->
				if (item.isInApp && hasIn || !item.isInApp && hasSub) {
					debugItems[index]?.let {
						it.title = "${item.sku}--未拥有"
						(it.get(0) as SimpleItem).value = "未拥有"
					}
				}
			}
		}

		// Each purchase is handled once, for its first sku that matches a configured item or the
		// single item; the break after the state switch skips its remaining skus.
		for (purchase in purchases) {
			for (sku in purchase.products) {
				if (singleItem == null || singleItem.sku == sku) {
					val item = singleItem ?: items.find {
						it.sku == sku
					} ?: continue
					when (purchase.purchaseState) {
						Purchase.PurchaseState.PURCHASED -> {
							if (singleItem != null && sku == singleItem.sku) {
								EwEventSDK.getEventPlatform().logEvent(
									context, "pay_ok",
									mapOf(
										"item_type" to singleItem.productType,
										"item_id" to singleItem.sku,
										"price_set" to singleItem.price.toDouble(),
										"order_id" to purchase.orderId
									)
								)
							}

							// Acknowledged non-consumables are granted at once, as a new purchase
							// for a user-started flow or as a restore otherwise; consumables are
							// consumed only when a listener is present, so background queries
							// leave them untouched.
							if (item.isInApp) {
								if (purchase.isAcknowledged) {
									if (item.consume) {
										singleListener?.let {
											consumeItem(purchase, item, it)
										}
									} else {
										if (null != singleItem) {
											grantInapp(item, singleListener)
										} else {
											grantNonConsumable(item, singleListener)
										}
									}
								} else {
									// Consuming also acknowledges a purchase, so unacknowledged
									// consumables take the same path; unacknowledged
									// non-consumables are acknowledged first and granted in
									// InappAckListener.
									if (item.consume) {
										singleListener?.let {
											consumeItem(purchase, item, it)
										}
									} else {
										acknowledgeItem(
											purchase,
											item,
											singleListener
										)
									}
								}
								// The bought-before row always becomes yes; only non-consumables
								// switch to purchased, since consumables can be bought again.
								debugItems[items.indexOf(item)]?.let {
									(it[1] as SimpleItem).value = "是"
									if (!item.consume) {
										it.title = "${item.sku}--已购买"
										(it[0] as SimpleItem).value = "已购买(点击消耗)"
									}
								}
							} else {
								debugItems[items.indexOf(item)]?.let {
									it.title = "${item.sku}--已订阅"
									(it[0] as SimpleItem).value = "已订阅"
									(it[1] as SimpleItem).value = "是"
								}
								// Acknowledged subscriptions are granted now and set subscribe;
								// unacknowledged ones are granted later in
								// SubscriptionAckListener, so they leave subscribe false in this
								// pass.
								if (purchase.isAcknowledged) {
									grantSubscription(item, singleListener)
									subscribe = true
								} else {
									acknowledgeSubscription(
										purchase,
										item,
										singleListener
									)
								}
							}

							markOwned(sku)
						}

						// Pending purchases are not granted; only a user-started flow is told of a
						// failure.
						Purchase.PurchaseState.PENDING -> {
							if (singleItem != null) {
								singleListener?.onError(R.string.billing_msg_error_buy_fail)
							}
						}
					}
					break
				}
			}
		}

		//subscribe == true 代表订阅状态确定
		if (hasSub && subscribe != isSubscribeUser.get()) {
			// grantSubscription has already set isSubscribeUser whenever subscribe is true, so
			// this fires when a subscription query finds no acknowledged subscription while the
			// stored flag is true; the flag is cleared and singleListener, null for plain queries,
			// is notified.
			isSubscribeUser.set(false)
			singleListener?.onSubscribeStateChanged()
		}
	}

	/**
	 * Consumes only when listener.isValid(item) accepts the item and returns whether a consume
	 * request was sent; ConsumeListener notifies and reports on success.
	 */
	private fun consumeItem(
		purchase: Purchase,
		item: BillingItem,
		listener: BillingCallback
	): Boolean {
		if (listener.isValid(item)) {
			val params = ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.purchaseToken)
				.build()
			billingClient.consumeAsync(
				params,
				ConsumeListener(
					purchase,
					item,
					listener
				)
			)
			return true
		}
		return false
	}

	private fun acknowledgeItem(
		purchase: Purchase, item: BillingItem,
		listener: BillingCallback?
	) {
		val params = AcknowledgePurchaseParams.newBuilder()
			.setPurchaseToken(purchase.purchaseToken)
			.build()
		billingClient.acknowledgePurchase(params, InappAckListener(purchase, item, listener))
	}

	/**
	 * Grants a freshly bought non-consumable as a success; grantNonConsumable is the same grant
	 * reported as a restore. Without a listener, both fall back to stateNotifier.getListener().
	 */
	private fun grantInapp(item: BillingItem, listener: BillingCallback?) {
		isVip.set(true)
		item.isActivated = true
		(listener ?: stateNotifier.getListener())?.onPurchaseSuccess(item)
	}

	private fun grantNonConsumable(item: BillingItem, listener: BillingCallback?) {
		isVip.set(true)
		item.isActivated = true
		(listener ?: stateNotifier.getListener())?.onPurchaseRestored(item)
	}

	private fun acknowledgeSubscription(
		purchase: Purchase,
		item: BillingItem,
		singleListener: BillingCallback?
	) {
		val params = AcknowledgePurchaseParams.newBuilder()
			.setPurchaseToken(purchase.purchaseToken)
			.build()
		billingClient.acknowledgePurchase(
			params,
			SubscriptionAckListener(purchase, item, singleListener)
		)
	}

	/**
	 * Activates the item and sets isSubscribed every time, but calls onItemLoaded only when
	 * isSubscribeUser flips from false to true, so repeated grants notify once.
	 */
	private fun grantSubscription(item: BillingItem, listener: BillingCallback?) {
		item.isActivated = true
		if (!isSubscribeUser.get()) {
			isSubscribeUser.set(true)
			(listener ?: stateNotifier.getListener())?.onItemLoaded(item)
		}
		isSubscribed.set(true)
	}

	/**
	 * 消耗所有已购的内购商品，并重置本地购买状态
	 */
	fun queryInappPurchases() {
		// Each purchased purchase is consumed once, for its first sku that maps to a configured
		// in-app item, and consume results are ignored. The flags are cleared as soon as the query
		// succeeds, without waiting for the consumes, and isSubscribeUser is left unchanged.
		billingClient.queryPurchasesAsync(
			QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
				.build()
		) { billingResult, purchases ->
			if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
				for (purchase in purchases) {
					for (sku in purchase.products) {
						val item = items.find {
							it.sku == sku
						}
						if (item != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED && item.isInApp) {
							billingClient.consumeAsync(
								ConsumeParams.newBuilder()
									.setPurchaseToken(purchase.purchaseToken).build()
							) { _, _ -> }
							break
						}
					}
				}
				isVip.set(false)
				isNoAd.set(false)
				isInapped.set(false)
				isTrialed.set(false)
				isGifted.set(false)
				isSubscribed.set(false)
				isPurchased.set(false)
			}
		}
	}

	/**
	 * Linear search by sku that returns the first match or null.
	 */
	fun findItem(productId: String): BillingItem? {
		for (item in items) {
			if (productId == item.sku) {
				return item
			}
		}
		return null
	}

	/**
	 * Returns true when a flow was launched or an owned item was routed to handlePurchases, and
	 * false after reporting an error through callback. A dropped connection is restarted and
	 * refreshes product details, but this call still fails, so the caller must retry once setup
	 * completes.
	 */
	fun launchPurchase(
		activity: Activity,
		commodity: BillingItem,
		offerId: String?,
		callback: BillingCallback?
	): Boolean {
		val params = mapOf(
			"item_type" to commodity.productType,
			"item_id" to commodity.sku,
			"price_set" to commodity.price
		)
		EwEventSDK.getEventPlatform().logEvent(activity, "pay_start", params)
		// The constructor's setup is still pending.
		if (connected) {
			EwEventSDK.getEventPlatform().logEvent(activity, "pay_error", params)
			callback?.onError(R.string.billing_msg_error_try_soon)
			return false
		}
		if (!billingClient.isReady) {
			billingClient.startConnection(object : BillingClientStateListener {
				override fun onBillingSetupFinished(billingResult: BillingResult) {
					if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
						if (hasInapp) {
							queryProductDetails(BillingClient.ProductType.INAPP)
						}
						if (hasSubs) {
							queryProductDetails(BillingClient.ProductType.SUBS)
						}
					}
					connected = false
				}

				override fun onBillingServiceDisconnected() {
					connected = false
				}
			})
			EwEventSDK.getEventPlatform().logEvent(activity, "pay_error", params)
			callback?.onError(R.string.billing_msg_error_play_store_not_installed)
			return false
		}
		// Also accepts a different instance with the same sku, and then uses the configured item,
		// since that is the one holding details from queryProductDetails.
		val item = items.find {
			it == commodity || it.sku == commodity.sku
		}
		val details = item?.productDetail
		// With no offerId the base token from ProductDetailsListener is used; a named offer uses
		// its extraParams entry. Example: offerId "trial7" reads extraParams["trial7"], while an
		// unknown id yields null and the method reports a failure to initialise the purchase.
		val offerToken = if (offerId == null) {
			item?.purchaseToken
		} else {
			item?.extraParams?.get(offerId)
		}
		// Requires loaded details and a token; subscriptions also need the subscriptions feature
		// to be supported on the device.
		if (item != null && offerToken != null && details != null && (item.isInApp ||
					billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode ==
					BillingClient.BillingResponseCode.OK)
		) {
			val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
				.setProductDetails(details)
				.setOfferToken(offerToken)
				.build()
			val flowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(listOf(productParams))
				.build()
			val code = billingClient.launchBillingFlow(activity, flowParams).responseCode
			// The outcome arrives later in onPurchasesUpdated, which reads these two fields.
			if (code == BillingClient.BillingResponseCode.OK) {
				billingListener = callback
				pendingItem = item
				return true
			}
			// Already owned: the current purchases of that type are fetched, and the ones
			// containing this sku are handled as this flow's purchase with callback.
			if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
				billingListener = callback
				pendingItem = item
				billingClient.queryPurchasesAsync(
					QueryPurchasesParams.newBuilder().setProductType(details.productType)
						.build()
				) { billingResult, purchases ->
					if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
						val owned = purchases.filter {
							it.products.contains(item.sku)
						}
						if (owned.isNotEmpty()) {
							handlePurchases(owned, false, false, item, callback)
						}
					}
				}
				return true
			}
		}
		EwEventSDK.getEventPlatform().logEvent(activity, "pay_error", params)
		callback?.onError(R.string.billing_msg_error_fail_init_buy)
		return false
	}

	/**
	 * Opens the Play subscription page for this package, naming a sku only when boughtSkus holds
	 * exactly one subscription. Example: monthly alone gives "&sku=monthly", while monthly plus
	 * yearly gives no sku parameter.
	 */
	fun openSubscriptionManager(context: Context) {
		val intent = Intent("android.intent.action.VIEW")
		var skuParam = ""
		for (item in boughtSkus) {
			if (item.isInApp) {
				continue
			}
			//有多个订阅时不指定商品
			if (skuParam.isNotEmpty()) {
				skuParam = ""
				break
			}
			skuParam = "&sku=" + item.sku
		}
		intent.data = Uri.parse(
			"https://play.google.com/store/account/subscriptions?package=" +
					context.packageName + skuParam
		)
		context.startActivity(intent)
	}

	/**
	 * A full query for one type: handlePurchases resets that type's rows first and gets no
	 * listener, so consumables are not consumed here.
	 */
	fun queryPurchases(productType: String, callback: ResultCallback<Result<List<Purchase>>>? = null) {
		billingClient.queryPurchasesAsync(
			QueryPurchasesParams.newBuilder().setProductType(productType)
				.build()
		) { billingResult, purchases ->
			if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
				val isInapp = productType == BillingClient.ProductType.INAPP
				handlePurchases(purchases, !isInapp, isInapp, null, null)
				callback?.onResult(Result.success(purchases))
			} else {
				callback?.onResult(Result.failure(Throwable(billingResult.debugMessage)))
			}
		}
	}

	fun queryPurchaseHistory(
		skuType: String,
		callback: ResultCallback<Result<List<PurchaseHistoryRecord>?>>? = null
	) {
		val params = QueryPurchaseHistoryParams.newBuilder()
			.setProductType(skuType)
			.build()
		billingClient.queryPurchaseHistoryAsync(params, PurchaseHistoryListener(skuType, callback))
	}

	/**
	 * Requests details for every item of productType; when there are none it returns without a
	 * request and the callback is never invoked.
	 */
	fun queryProductDetails(productType: String, callback: ResultCallback<Result<List<ProductDetails>>>? = null) {
		val products = ArrayList<QueryProductDetailsParams.Product>()
		for (item in items) {
			if (productType == item.productType) {
				products.add(item.product)
			}
		}
		if (products.isEmpty()) {
			return
		}
		val params = QueryProductDetailsParams.newBuilder()
			.setProductList(products)
			.build()
		billingClient.queryProductDetailsAsync(params, ProductDetailsListener(callback))
	}

	/**
	 * On a successful consume, notifies the flow's callback and reports the purchase; other codes
	 * do nothing.
	 */
	private inner class ConsumeListener constructor(
		private val purchase: Purchase,
		private val skuEnum: BillingItem,
		private val billingListener: BillingCallback
	) : ConsumeResponseListener {

		override fun onConsumeResponse(
			p0: BillingResult,
			p1: String
		) {
			if (p0.responseCode == BillingClient.BillingResponseCode.OK) {
				billingListener.onItemConsumed(skuEnum)
				reportPurchaseToSdk(purchase)
			}
		}
	}

	/**
	 * Grants the in-app item and reports it only after acknowledgement succeeds.
	 */
	private inner class InappAckListener(
		private val purchase: Purchase,
		private val skuEnum: BillingItem,
		private val callback: BillingCallback?
	) : AcknowledgePurchaseResponseListener {
		override fun onAcknowledgePurchaseResponse(p0: BillingResult) {
			if (p0.responseCode == BillingClient.BillingResponseCode.OK) {
				grantInapp(skuEnum, callback)
				reportPurchaseToSdk(purchase)
			}
		}
	}

	/**
	 * Grants the subscription and reports it only after acknowledgement succeeds.
	 */
	private inner class SubscriptionAckListener(
		private val purchase: Purchase,
		private val skuEnum: BillingItem,
		private val callback: BillingCallback?
	) : AcknowledgePurchaseResponseListener {
		override fun onAcknowledgePurchaseResponse(p0: BillingResult) {
			if (p0.responseCode == BillingClient.BillingResponseCode.OK) {
				grantSubscription(skuEnum, callback)
				reportPurchaseToSdk(purchase)
			}
		}
	}

	/**
	 * When enabled, passes each sku's price data and the purchase's order id, token and time to
	 * the SDK's s call. Because return inside forEach leaves the whole function, an unknown sku or
	 * an item without priceInfo (details never loaded) stops reporting for the remaining skus.
	 */
	private fun reportPurchaseToSdk(purchase: Purchase) {
		if (!enabled) return
		purchase.products.forEach { sku ->
			val item = items.find {
				it.sku == sku
			} ?: return
			val itemType = item.productType
			val itemPriceInfo = item.priceInfo ?: return
			val itemId = sku
			val orderId = purchase.orderId
			val token = purchase.purchaseToken
			val paidTime = purchase.purchaseTime
			b_2.g().s(
				itemType,
				itemId,
				itemPriceInfo.price,
				itemPriceInfo.priceAmountMicros,
				itemPriceInfo.priceCurrencyCode,
				orderId, token, paidTime, null
			)
		}
	}

	/**
	 * The flags live here rather than on an instance, so every manager shares them and the static
	 * checks can read them even while instance is null.
	 */
	companion object {
		private var instance: BillingManager? = null
		private val isSubscribeUser =
			ObservablePref("isSubscribeUser", false)
		private val isInapped =
			ObservablePref("isInapped", false)
		private val isTrialed =
			ObservablePref("isTrialed", false)
		private val isNoAd =
			ObservablePref("isNoAd", false)
		private val isVip =
			ObservablePref("isVip", false)
		private val isGifted =
			ObservablePref("isGifted", false)
		private val isSubscribed =
			ObservablePref("isSubscribed", false)
		private val isPurchased =
			ObservablePref("isPurchased", false)

		/**
		 * Parsed once in init from gproperty.billing; when not null it replaces the stored state
		 * in the is...Enabled checks, though the debug force switch still takes precedence.
		 */
		private var gpOverride: Boolean? = null

		fun init(
			context: Context,
			billingSkuArray: Array<BillingItem>,
			enabled: Boolean, listener: ItemListener?
		) {
			// Trimmed and compared case-insensitively: " True " gives true, "false" gives false,
			// and anything else or a missing property gives null.
			SystemPropertyUtil.getSystemProperty("gproperty.billing")?.trim().also {
				gpOverride = if ("true".equals(it, true)) {
					true
				} else if ("false".equals(it, true)) {
					false
				} else {
					null
				}
			}
			// Constructing the manager starts the client connection right away.
			setInstance(
				BillingManager(
					context,
					billingSkuArray,
					enabled,
					listener
				)
			)
		}


		fun getInstance(): BillingManager? {
			return instance
		}

		fun setInstance(manager: BillingManager?) {
			instance = manager
		}

		fun getTrialedState(): ObservablePref<Boolean> {
			return isTrialed
		}

		fun getNoAdState(): ObservablePref<Boolean> {
			return isNoAd
		}

		/**
		 * Precedence: when the force switch is on, the debug switch decides; otherwise gpOverride,
		 * otherwise the stored subscriber flag.
		 */
		fun isSubscribedEnabled(): Boolean = if (getInstance()?.forceSwitch?.value == true) {
			getInstance()?.subSwitch?.value == true
		} else {
			gpOverride ?: isSubscribeUser.get()
		}

		/**
		 * Subscribers count as VIP too when neither the force switch nor gpOverride decides.
		 */
		fun isVipEnabled(): Boolean = if (getInstance()?.forceSwitch?.value == true) {
			getInstance()?.vipSwitch?.value == true
		} else {
			gpOverride ?: (isVip.get() || isSubscribeUser.get())
		}

		fun isGiftedEnabled(): Boolean {
			return gpOverride ?: isTrialed.get()
		}

		fun getSubscribeUserState(): ObservablePref<Boolean> {
			return isSubscribeUser
		}

		fun getPurchasedState(): ObservablePref<Boolean> {
			return isPurchased
		}

		/**
		 * Source of the fallback listener for grants that have no flow callback.
		 */
		private val stateNotifier = Notifier<BillingCallback>()

	}
}
