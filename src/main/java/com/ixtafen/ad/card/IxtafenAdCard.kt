package com.ixtafen.ad.card

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.ixtafen.ad.card.model.CardData
import com.ixtafen.ad.core.FileDownloader
import com.ixtafen.lib.core.support.AsyncRunner
import com.ixtafen.util.HttpUtil
import org.json.JSONArray
import java.io.File
import java.net.URLEncoder

/**
 * House ad cards: the app's own promotions, listed on the card page. The list comes from the card
 * server whose address is the setting (system property) "ixtafen.adcard.url"; without it there are
 * no cards.
 */
object IxtafenAdCard {
    private var appId = ""
    private var channel = ""
    private var debug = false
    private var trackWithYF = false
    private val globals = HashMap<String, Any>()
    private val main = Handler(Looper.getMainLooper())

    /** null until the list has been asked for. */
    @Volatile
    private var cards: List<CardData>? = null

    @JvmStatic
    fun init(context: Context, appId: String, channel: String) {
        this.appId = appId
        this.channel = channel
        FileDownloader.setDirectory(File(context.cacheDir, "ad_card"))
    }

    @JvmStatic
    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    /** Card page events also go to the YF data agent. */
    @JvmStatic
    fun initYFDataAgent() {
        trackWithYF = true
    }

    /** Sent with every card event. */
    @JvmStatic
    fun setGlobalVariable(key: String, value: Any) {
        globals[key] = value
    }

    /** Tells on the main thread whether there are cards to show. */
    @JvmStatic
    fun hasAd(context: Context?, callback: (Boolean) -> Unit) {
        if (context == null) return callback(false)
        AsyncRunner.run {
            val has = loadCards().isNotEmpty()
            main.post { callback(has) }
        }
    }

    /** Whether cards are known to be there; starts loading them when not asked yet. */
    @JvmStatic
    fun hasAd(activity: Activity): Boolean {
        val known = cards
        if (known == null) AsyncRunner.run { loadCards() }
        return !known.isNullOrEmpty()
    }

    /** Opens the card page when there are cards. */
    @JvmStatic
    fun show(context: Context?) {
        if (context == null || cards.isNullOrEmpty()) return
        val intent = Intent(context, AdCardActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        track("adcard_show", null)
    }

    internal fun shownCards(): List<CardData> = cards ?: emptyList()

    internal fun onCardClick(context: Context, card: CardData) {
        track("adcard_click", card)
        val target = card.url ?: return
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
        } catch (e: Exception) {
            Log.w("IxtafenAdCard", "cannot open $target", e)
        }
    }

    @Synchronized
    private fun loadCards(): List<CardData> {
        cards?.let { return it }
        val server = System.getProperty("ixtafen.adcard.url")
        val loaded = if (server.isNullOrEmpty()) emptyList() else parse(HttpUtil.fetchString(
            "$server?app_id=${URLEncoder.encode(appId, "UTF-8")}&channel=${URLEncoder.encode(channel, "UTF-8")}", 10000))
        if (debug) Log.d("IxtafenAdCard", "cards: ${loaded.size}")
        cards = loaded
        return loaded
    }

    private fun parse(json: String?): List<CardData> = try {
        val array = JSONArray(json ?: "[]")
        (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            CardData(o.optInt("type", 1), o.optString("title"), o.optString("content")).apply {
                buttonText = o.optString("button", "Go")
                videoUrl = o.optString("video_url").ifEmpty { null }
                imageUrl = o.optString("image_url").ifEmpty { null }
                url = o.optString("url").ifEmpty { null }
                autoPlay = o.optBoolean("auto_play", false)
            }
        }
    } catch (e: Exception) {
        Log.w("IxtafenAdCard", "bad card list", e)
        emptyList()
    }

    private fun track(event: String, card: CardData?) {
        if (!trackWithYF) return
        val params = HashMap<String, Any?>(globals)
        params["app_id"] = appId
        card?.let {
            params["title"] = it.title
            params["source"] = it.source
        }
        YFDataAgent.trackEvents(event, params)
    }
}
