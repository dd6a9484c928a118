/*
 * Builds a debug-panel folder of privacy and real-name-auth items when the debugger registry is
 * enabled, and exposes local-time, skip-auth and birth-time overrides. Defaults come once from
 * system properties read by reflection; the init block then creates the items, adds them to the
 * folder and keeps three of them in fields. The accessors prefer those items' values, so with the
 * registry disabled they return only the property-derived defaults.
 */
package com.ixtafen.policy.util

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixtafen.debugger.R
import com.ixtafen.debugger.DebugUtils
import com.ixtafen.debugger.DebuggerRegistry
import com.ixtafen.debugger.item.BoolItem
import com.ixtafen.debugger.item.FolderItem
import com.ixtafen.debugger.item.ValueItem
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.EwPolicySDK.AuthMode
import com.ixtafen.policy.debug.PolicyItem
import com.ixtafen.policy.log.PolicyLogConfig
import java.util.Calendar

internal object PolicyDebug {

    private const val debugEnabled = true
    /**
     * Property initializers run before init in declaration order, so these defaults already exist
     * when the items below are created with them.
     */
    private val localTimeDefault = debugEnabled && getBooleanProperty("debug.ewpolicy.localTime")
    private val skipAuthDefault = debugEnabled && getBooleanProperty("debug.ewpolicy.skipAuth")
    /**
     * For a property value of 30, this yields the current time minus 30 years in millis; an absent
     * or unparsable property gives null.
     */
    private val birthTimeDefault = if (debugEnabled) getIntProperty("debug.ewpolicy.age")?.let { age ->
        Calendar.getInstance().apply { add(Calendar.YEAR, -age) }.timeInMillis
    } else null
    private var localTimeItem: BoolItem? = null
    private var skipAuthItem: BoolItem? = null
    /**
     * Readable from outside but assigned only inside init, after the item is added to the folder.
     */
    var ageItem: ValueItem<Int>? = null
        private set

    init {
        if (DebuggerRegistry.isEnabled()) {
            val folder = FolderItem("隐私/实名组件")
            DebuggerRegistry.addItem("app_policy", folder)

            val localTimeBool = BoolItem("允许修改本地时间", localTimeDefault, "policy_localTime", {
                AlertDialog.Builder(it.context)
                    .setMessage("开启后，可修改本地时间，进行签到，获取体力，提前更新素材等")
                    .show()
            })
            val skipAuthBool = BoolItem("允许跳过实名认证", skipAuthDefault, "policy_skipAuth", {
                AlertDialog.Builder(it.context)
                    .setMessage("开启后，可以关闭实名认证窗口，不强制认证")
                    .show()
            })
            // The parser turns typed text into an Int; the click handler dereferences ageItem with
            // !!, so it needs the assignment made further down in init.
            val ageDebugItem = AgeDebugItem({ it.toInt() }) {
                if (ageItem!!.value <= 0) {
                    AlertDialog.Builder(it.context)
                        .setMessage("未认证身份信息")
                        .show()
                } else {
                    AlertDialog.Builder(it.context)
                        .setMessage("修改用户当前年龄")
                        .show()
                }
            }

            // The lambda fills the row on each bind, so the agreement state is queried again every
            // time the row is shown.
            val privacyItem = PolicyItem({
                val agreed = EwPolicySDK.isPrivacyAgreed(it.context)
                it.findViewById<TextView>(R.id.content).text = "隐私条款"
                it.findViewById<TextView>(R.id.value).text = if (agreed) "已同意" else "暂未同意"
            })

            val authStatusItem = PolicyItem({
                val context = it.context
                val mode = EwPolicySDK.getAuthMode(context)
                it.findViewById<TextView>(R.id.content).text = "实名认证(点击调用)"
                // Maps every auth mode the SDK reports to a label for the value column.
                it.findViewById<TextView>(R.id.value).text = when (mode) {
                    AuthMode.UnAuth -> "未认证"
                    AuthMode.SkippedAuth -> "已跳过认证"
                    AuthMode.LocalIDCardNoAuth -> "身份证简单校验"
                    AuthMode.ServiceAutoPassAuth -> "服务器假验证"
                    AuthMode.DatabaseCompareAuth -> "数据库对比验证"
                    AuthMode.RealAuth -> "已联网实名验证"
                }
            }, onClick = {
                var dialog = EwPolicySDK.getAuthDialogBuilder(it)
                val appKey = AppKeys.getAppKey(it)
                dialog = dialog.setAppKey(appKey ?: "YOUR_APP_KEY")
                dialog.create().show()
            })

            val gameTimeItem = PolicyItem({
                it.findViewById<TextView>(R.id.content).text = "处于可游戏时间(仅国内)"
                it.findViewById<TextView>(R.id.value).text = if (EwPolicySDK.isPlayableTime(it.context)) "是" else "否"
            })

            // Starts from the current log config state; the trailing lambda writes each toggle
            // back into PolicyLogConfig and returns the same value.
            val logSwitchItem = BoolItem("实名认证日志开关", PolicyLogConfig.logSwitch.isLogEnabled, onClick = {
                val builder = StringBuilder()
                builder.append("通过此日志可排查失败原因").append("\n")
                    .append("过滤规则--").append("tag:EwAnalyticsLog-Policy").append("\n")
                    .append("或者输入").append("adb shell setprop debug.ewpolicy.log true").append("\n")
                AlertDialog.Builder(it.context)
                    .setTitle("实名认证日志开关")
                    .setMessage(builder.toString())
                    .setPositiveButton("复制tag") { _, _ -> copyTag(it) }
                    .setNegativeButton("复制adb") { _, _ -> copyAdbCommand(it) }
                    .show()
            }) { _, value, _ ->
                PolicyLogConfig.logSwitch.isLogEnabled = value
                value
            }
            folder.add(privacyItem)
            folder.add(authStatusItem)
            folder.add(gameTimeItem)
            folder.add(logSwitchItem)
            folder.add(localTimeBool)
            folder.add(skipAuthBool)
            folder.add(ageDebugItem)
            ageItem = ageDebugItem
            localTimeItem = localTimeBool
            skipAuthItem = skipAuthBool
        }
    }

    /**
     * A registered item's value wins; without one, the system-property default applies.
     */
    fun isLocalTimeEnabled() = localTimeItem?.value ?: localTimeDefault

    val isSkipAuth get() = skipAuthItem?.value ?: skipAuthDefault

    /**
     * A positive age, e.g. 18, gives the time 18 years before now; the initial -1 or any value of
     * 0 or below falls back to birthTimeDefault, which may be null.
     */
    val birthTime get() = if ((ageItem?.value ?: 0) > 0) {
        Calendar.getInstance().apply { add(Calendar.YEAR, -(ageItem?.value ?: 0)) }.timeInMillis
    } else birthTimeDefault


    // Reads a system property through the hidden android.os.SystemProperties API
    fun getIntProperty(key: String): Int? {
        try {
            @SuppressLint("PrivateApi") val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java)
            // An unset property reads as an empty string and ends in null; a non-numeric value
            // throws NumberFormatException, which is caught, printed and also ends in null.
            val value = method.invoke(null, key).toString()
            if (value.isNotEmpty()) {
                return value.toInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun getBooleanProperty(key: String): Boolean {
        try {
            @SuppressLint("PrivateApi") val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java)
            val value = method.invoke(null, key).toString()
            // Only "true" in any letter case or "1" counts as true; any other value or a
            // reflection failure gives false.
            if (value.equals("true", ignoreCase = true) || value == "1") {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }


    /**
     * Starts at -1 under the key "policy_age", which the click handler and bind treat as no age
     * set.
     */
    internal class AgeDebugItem(parser: (String) -> Int, clickHandler: ((View) -> Unit)?)
        : ValueItem<Int>("修改用户年龄", -1, parser, "policy_age", clickHandler) {

        override fun bind(view: View) {
            // Without a debug age set, show the age of an authenticated user
            if (ageItem!!.value <= 0 && EwPolicySDK.getAuthMode(view.context)._value > AuthMode.SkippedAuth._value) {
                // Applied before super.bind so the row shows the SDK age; once positive, later
                // binds no longer query the SDK.
                ageItem!!.applyValue(EwPolicySDK.getUserAge(view.context))
            }
            super.bind(view)
        }
    }

    /**
     * Copies the same tag filter shown in the log-switch dialog message.
     */
    private fun copyTag(view: View) {
        DebugUtils.copyToClipboard(view.context, "tag:EwAnalyticsLog-Policy")
    }

    /**
     * Copies the same adb command shown in the log-switch dialog message.
     */
    private fun copyAdbCommand(view: View) {
        DebugUtils.copyToClipboard(view.context, "adb shell setprop debug.ewpolicy.log true")
    }
}
