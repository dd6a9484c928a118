/*
 * Carries typed extras and bit flags between activities in a chain, both forward through launch
 * intents and back through activity results. Values queued with the add methods build up in the
 * outgoing ExtrasBuffer. They are written into an intent by fillOutgoingExtras on launch, finish
 * or back press. On the receiving side, applyIncomingExtras splits those extras into the incoming
 * buffer, which subclasses read after the onBeforeExtrasReceived/onExtrasReceived hooks. Keys
 * registered in transmitKeys, and flags in transmitFlags, are copied on to the next launch, so
 * they can travel through several activities.
 */
package com.ixtafen.transmit

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle

import androidx.annotation.AnimRes
import androidx.appcompat.app.AppCompatActivity

import com.ixtafen.glibrary.common.R
import com.startapp.sdk.adsbase.StartAppAd

@SuppressLint("Registered")
open class TransmitActivity : AppCompatActivity() {

    /**
     * Pairs an Int bitmask with a Bundle of values; a non-zero mask is what marks a buffer as
     * having something to send.
     */
    class ExtrasBuffer {
        private var flags = 0
        private val extras = Bundle()
        fun addFlags(flag: Int) {
            flags = flags or flag
        }

        fun reset() {
            flags = 0
            extras.clear()
        }

        fun applyTo(data: Intent) {
            data.putExtras(extras)
        }

        fun getFlags() = flags

        fun getInt(key: String) = if (extras.containsKey(key)) extras.getInt(key) else null
        fun getLong(key: String) = if (extras.containsKey(key)) extras.getLong(key) else null

        /**
         * True only if every bit of flag is set, so hasFlag(0) is always true.
         */
        fun hasFlag(flag: Int): Boolean {
            return flags and flag == flag
        }

        /**
         * Null or empty bundles are skipped, so they never set ACCEPT_SEND; bundle values
         * overwrite existing keys.
         */
        fun addExtras(bundle: Bundle?) {
            if (bundle != null && !bundle.isEmpty) {
                extras.putAll(bundle)
                addFlags(ACCEPT_SEND)
            }
        }

        /**
         * Stores only the first non-null argument, checked in the order Boolean, Int, Long, Float,
         * String, so (null, 5, 7L, …) stores Int 5. ACCEPT_SEND is set even when all values are
         * null.
         */
        fun putValue(key: String, b: Boolean?, i: Int?, l: Long?, f: Float?, s: String?) {
            b?.also { extras.putBoolean(key, it) } ?:
                i?.also { extras.putInt(key, it) } ?:
                    l?.also { extras.putLong(key, it) } ?:
                        f?.also { extras.putFloat(key, it) } ?:
                            s?.also { extras.putString(key, it) }
            addFlags(ACCEPT_SEND)
        }
    }

    companion object {
        /**
         * Extra keys that carry the control data: the sender's flag mask, the persistent flag mask
         * and the list of forwarded keys.
         */
        private const val SEND_CODE = "sendCode"
        private const val KEY_TRANSMIT_KEYS = "transmitKeys"
        private const val KEY_TRANSMIT_CODE = "transmitCode"

        private const val REQUEST_CODE = 10086

        /**
         * Bits 29 and 30 (536870912 and 1073741824); used as result codes they differ from
         * RESULT_OK (-1) and RESULT_CANCELED (0).
         */
        const val ACCEPT_SEND = 1 shl 29
        const val SEND_RESULT = 1 shl 30
        private val pendingRequestCodes = arrayListOf<Int>()
    }

    /**
     * Earliest time in milliseconds at which the next launch is allowed; 0 means no wait.
     */
    private var lastLaunchTime = 0L
    private val incomingExtras = ExtrasBuffer()
    private val outgoingExtras = ExtrasBuffer()
    private val transmitKeys = hashSetOf<String>()
    /**
     * Flags that are resent with every launch as KEY_TRANSMIT_CODE until resetSendState clears
     * them.
     */
    private var transmitFlags = 0


    private val inAnimations = intArrayOf(R.anim.activity_enter_of_in, R.anim.activity_exit_of_in)
    /**
     * An enter animation of 0 means the returning activity has no enter animation.
     */
    private val outAnimations = intArrayOf(0, R.anim.activity_exit_of_out)


    protected open fun onBeforeExtrasReceived() {}

    protected open fun onExtrasReceived() {}


    fun hasSendFlag(flag: Int) = incomingExtras.hasFlag(flag)

    fun getIncomingInt(key: String) = incomingExtras.getInt(key)
    fun getIncomingLong(key: String) = incomingExtras.getLong(key)

    // 不添加SEND_RESULT的时候，默认会在finish的时候发送，除非；
    // A. 确实不需要发送任何值，完全没必要接收返回消息
    // B. 由手动发送并结束
    //      sendResultAndFinish()
    @Suppress("UNUSED_VALUE", "MemberVisibilityCanBePrivate")
    fun addSendFlag(flag: Int, keepInResult: Boolean = false) {
        // Any non-zero flag makes finish and onBackPressed return a result.
        outgoingExtras.addFlags(flag)
        if (keepInResult) {
            transmitFlags = transmitFlags or flag
        }
    }

    /**
     * 添加单个数据（仅使用第一个非空的值）
     *
     * @param name 数值对应的键
     * @param transmitOnly 当值为true的时候，该键会被登记在传递列表里。
     * 只有被登记在传递列表里的值，才会被继续传递下去。
     * @see [addTransmitExtra]
     * @see [addSendFlag]
     *
     */
    @Suppress("UNUSED_VALUE")
    fun addTransmitExtra(name: String, transmitOnly: Boolean, b: Boolean?, i: Int?, l: Long?, f: Float?, s: String?) {
        // Even when all values are null, this sets ACCEPT_SEND, so a result is still sent on
        // finish.
        outgoingExtras.putValue(name, b, i, l, f, s)
        if (transmitOnly) transmitKeys.add(name)
    }

    /**
     * 添加数据，并确定要启动发送
     *
     * @see [addTransmitExtra]
     * @see [addSendFlag]
     */
    fun addSendIntExtra(name: String, value: Int, transmitOnly: Boolean = false) {
        addTransmitExtra(name, transmitOnly, null, value, null, null, null)
    }

    /**
     * 添加数据，并确定要启动发送
     *
     * @see [addTransmitExtra]
     * @see [addSendFlag]
     */
    fun addSendLongExtra(name: String, value: Long, transmitOnly: Boolean = false) {
        addTransmitExtra(name, transmitOnly, null, null, value, null, null)
    }
    /**
     * 重置发送数据，仅针对已经添加的自定义字段和代码。
     *
     * @see [addTransmitExtra]
     * @see [addSendFlag]
     */
    fun resetSendState() {
        // Clears everything queued for sending, including keys forwarded from the incoming intent.
        transmitKeys.clear()
        transmitFlags = 0
        outgoingExtras.reset()
    }

    /**
     * 发送结果并结束当前Activity
     * 不管是否有需要发送的数据，在该操作前已经添加了 **SEND_RESULT** 标记
     */
    fun sendResultAndFinish() {
        // SEND_RESULT makes the result code non-zero, so the caller's onActivityResult reads the
        // extras even if nothing else was queued.
        addSendFlag(SEND_RESULT)
        val data = Intent()
        fillOutgoingExtras(data)
        // The flag mask doubles as the result code; onActivityResult treats any code other than OK
        // or CANCELED as carrying data.
        setResult(outgoingExtras.getFlags(), data)
        // Calls super.finish directly, so the out animation set in finish is not applied here.
        super.finish()
    }

    /**
     * 结束当前Activity，仅在已有发送标记时发送结果。不添加 **SEND_RESULT** 标记
     * @see [sendResultAndFinish]
     */
    override fun finish() {
        // With no flags, no result is set and the caller gets the platform default result.
        if (outgoingExtras.getFlags() != 0) {
            val data = Intent()
            fillOutgoingExtras(data)
            setResult(outgoingExtras.getFlags(), data)
        }
        super.finish()
        overridePendingTransition(outAnimations[0], outAnimations[1])
    }

    /**
     * 设置通过[TransmitActivity]启动其他Activity时（useInAnim为true）使用的动画。
     */
    fun setInAnimations(@AnimRes enterAnim: Int, @AnimRes exitAnim: Int) {
        inAnimations[0] = enterAnim
        inAnimations[1] = exitAnim
    }

    /**
     * 设置关闭[TransmitActivity]时，以及启动其他Activity且useInAnim为false时使用的动画。
     */
    fun setOutAnimations(@AnimRes enterAnim: Int, @AnimRes exitAnim: Int) {
        outAnimations[0] = enterAnim
        outAnimations[1] = exitAnim
    }

    /**
     * 通过startActivityForResult()方式启动Activity，1秒内的重复启动会被忽略。
     * 注意：启动后在[onActivityResult] 和 [onNewIntent]中获取值或启动下一个。
     *
     * @param intent Launch data
     * @param useInAnim Whether to use the animation of opening new Activity
     * @see [launchActivity]
     * @see [launchIntent]
     * @see [launchSingleActivity]
     */
    open fun launchIntentForResult(intent: Intent, useInAnim: Boolean) {
        // Debounce example: a launch at t=5000 sets the limit to 6000. A call at 5500 is ignored,
        // and a call at 6000 goes ahead, because 6000 > 6000 is false.
        val curMills = System.currentTimeMillis()
        if(lastLaunchTime > curMills) return
        lastLaunchTime = curMills + 1000

        // Outgoing data is written before resetSendState, so each queued batch goes with exactly
        // one launch.
        fillOutgoingExtras(intent)
        resetSendState()
        startActivityForResult(intent, REQUEST_CODE)
        if (useInAnim) {
            overridePendingTransition(inAnimations[0], inAnimations[1])
        } else {
            overridePendingTransition(outAnimations[0], outAnimations[1])
        }
    }
    /**
     * 通过startActivityForResult()方式启动Activity，1秒内的重复启动会被忽略。
     * 注意：启动后在[onActivityResult] 和 [onNewIntent]中获取值或启动下一个。
     *
     * @param c Launched class
     * @param useInAnim Whether to use the animation of opening new Activity
     * @see [launchIntent]
     * @see [launchIntentForResult]
     * @see [launchSingleActivity]
     */
    open fun launchActivity(c: Class<*>, useInAnim: Boolean = true) {
        launchIntentForResult(Intent(this, c), useInAnim)
    }

    /**
     * 通过startActivity()方式启动Activity，1秒内的重复启动会被忽略。
     *
     * @param c Launched class
     * @param useInAnim Whether to use the animation of opening new Activity
     * @see [launchIntent]
     * @see [launchIntentForResult]
     * @see [launchActivity]
     */
    open fun launchSingleActivity(c: Class<*>, useInAnim: Boolean = true) {
        launchIntent(Intent(this, c), useInAnim)
    }

    /**
     * 通过startActivity()方式启动Activity，1秒内的重复启动会被忽略。
     *
     * @param intent Launch data
     * @param useInAnim Whether to use the animation of opening new Activity
     * @see [launchActivity]
     * @see [launchIntentForResult]
     * @see [launchSingleActivity]
     */
    open fun launchIntent(intent: Intent, useInAnim: Boolean) {
        val curMills = System.currentTimeMillis()
        if(lastLaunchTime > curMills) return
        lastLaunchTime = curMills + 1000

        fillOutgoingExtras(intent)
        resetSendState()
        startActivity(intent)
        if (useInAnim) {
            overridePendingTransition(inAnimations[0], inAnimations[1])
        } else {
            overridePendingTransition(outAnimations[0], outAnimations[1])
        }
    }

    /**
     * Clears the debounce so the next launch can start at once after returning.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        lastLaunchTime = 0L
        if (pendingRequestCodes.contains(requestCode) || requestCode == REQUEST_CODE) {
            // Earlier incoming values are dropped before the result's extras are applied.
            incomingExtras.reset()
            pendingRequestCodes.remove(requestCode)
            // Plain OK or CANCELED results carry no data for this scheme; the hooks still run with
            // an empty incoming buffer.
            if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED) {
                data?.extras?.also {
                    applyIncomingExtras(it)
                }
            }
            onBeforeExtrasReceived()
            onExtrasReceived()
        } else {
            // Other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, data)
        }

    }

    override fun onBackPressed() {
        // Same result rule as finish, applied before the back navigation finishes the activity.
        if (outgoingExtras.getFlags() != 0) {
            val data = Intent()
            fillOutgoingExtras(data)
            setResult(outgoingExtras.getFlags(), data)
        }
        super.onBackPressed()
        StartAppAd.onBackPressed(this)
        overridePendingTransition(outAnimations[0], outAnimations[1])
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so incoming values are ready for anything called from there.
        intent?.extras?.also {
            applyIncomingExtras(it)
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * A reused activity receives new extras here; the hooks run even when the intent has no
     * extras.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        lastLaunchTime = 0L
        intent?.extras?.also {
            incomingExtras.reset()
            applyIncomingExtras(it)
        }
        onBeforeExtrasReceived()
        onExtrasReceived()
    }

    private fun applyIncomingExtras(bundle: Bundle) {
        // Works on a copy so that removing control keys and filtering do not change the caller's
        // bundle.
        val extras = Bundle(bundle)
        if (extras.containsKey(SEND_CODE)) {
            incomingExtras.addFlags(extras.getInt(SEND_CODE, 0))
            extras.remove(SEND_CODE)
        }
        if (extras.containsKey(KEY_TRANSMIT_CODE)) {
            transmitFlags = transmitFlags or extras.getInt(KEY_TRANSMIT_CODE, 0)
            // All accumulated transmitFlags are added to the incoming flags, not just the received
            // ones.
            incomingExtras.addFlags(transmitFlags)
            extras.remove(KEY_TRANSMIT_CODE)
        }
        if (extras.containsKey(KEY_TRANSMIT_KEYS)) {
            extras.getStringArray(KEY_TRANSMIT_KEYS)?.forEach {
                transmitKeys.add(it)
            }
            extras.remove(KEY_TRANSMIT_KEYS)
        }
        // The incoming buffer gets every non-control value, and ACCEPT_SEND if any are present.
        incomingExtras.addExtras(extras)

        // Only registered keys are passed on to the next launch
        HashSet(extras.keySet()).forEach {
            // The key set is copied first because entries are removed while it is being iterated.
            if (!transmitKeys.contains(it)) {
                extras.remove(it)
            }
        }
        if (!extras.isEmpty) {
            outgoingExtras.addExtras(extras)
        }
    }


    private fun fillOutgoingExtras(intent: Intent) {
        if (outgoingExtras.getFlags() != 0) {
            // Values already on the intent are merged into the buffer and overwrite queued values
            // with the same key. The merged set is then written back along with the flag mask.
            outgoingExtras.addExtras(intent.extras)
            outgoingExtras.applyTo(intent)
            intent.putExtra(SEND_CODE, outgoingExtras.getFlags())
        }
        if (transmitFlags != 0) {
            intent.putExtra(KEY_TRANSMIT_CODE, transmitFlags)
        }
        if (transmitKeys.isNotEmpty()) {
            // Written as a String array, which is the form applyIncomingExtras reads back with
            // getStringArray.
            val array = ArrayList<String>(transmitKeys.size).apply {
                transmitKeys.forEach {
                    this.add(it)
                }
            }.toTypedArray()
            intent.putExtra(KEY_TRANSMIT_KEYS, array)
        }
    }
}
