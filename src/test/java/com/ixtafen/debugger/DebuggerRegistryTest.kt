package com.ixtafen.debugger

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.ad.base.AdSdk
import com.ixtafen.debugger.item.BoolItem
import com.ixtafen.debugger.item.FolderItem
import com.ixtafen.debugger.view.DebuggerAdapter
import com.ixtafen.pool.prefs.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

/** The debug console's rows: those the app start registers, listed by DebuggerAdapter and edited there. */
@RunWith(RobolectricTestRunner::class)
class DebuggerRegistryTest {

    companion object {
        /** Runs before the app starts: the debugger switched on by its system property. */
        @JvmStatic
        @BeforeClass
        fun enableDebugger() = ShadowSystemProperties.override("debug.ixtafen.debugger", "true")
    }

    private fun layout(list: RecyclerView) {
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
    }

    private fun row(list: RecyclerView, text: String): View = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.content)?.text?.toString() == text }

    @Test
    fun rowsAreListedAndEditWhatTheyStandFor() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val folder = FolderItem("测试", expand = true)
        DebuggerRegistry.addItem("test", folder)
        folder.add(BoolItem("日志", false, "test_log"))
        DebuggerRegistry.setVisible(true)
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = DebuggerAdapter(DebuggerRegistry.items).also { it.updateItemCount() }
        }
        activity.setContentView(list)
        layout(list)
        // the SDK report rows and the ad counters the app start registered
        row(list, "投放/变现需求")
        row(list, "内部参数状态").performClick()
        layout(list)
        // typing a banner count sets AdSdk's pref and its file
        val count = row(list, "banner展示数").findViewById<EditText>(R.id.value)
        count.setText("3")
        count.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(3, AdSdk.bannerCount.value)
        assertEquals(3, PrefsStore.getPreferences()!!.getInt("banner_count", 0))
        // a switch row stores its state in the debugger's prefs
        row(list, "日志:").performClick()
        assertTrue(PrefsStore.getPreferences("debugger_info")!!.getBoolean("test_log", false))
    }
}
