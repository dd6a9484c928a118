package app.prefs

import app.prefs.observe.ObservablePref
import app.prefs.observe.PrefFlags
import com.ixtafen.notifier.OnValueChangeListener
import com.ixtafen.pool.prefs.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The prefs layers over the pool's SharedPreferences file ("sp_ixtafen"). */
@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val file get() = PrefsStore.getPreferences()!!

    @Test
    fun prefsPersistThroughSharedPreferences() {
        PrefUtil.putInt(app, "launch_count", 5)
        assertEquals(5, PrefUtil.getInt(app, "launch_count", 0))
        assertEquals(5, file.getInt("launch_count", 0))
        // a field's first read writes its default back; a later field reads what was set
        val field = PrefField<Int>(null, "canvas_size", 3, null, null)
        assertEquals(3, field.value)
        assertEquals(3, file.getInt("canvas_size", 0))
        field.value = 7
        assertEquals(7, PrefField<Int>(null, "canvas_size", 3, null, null).value)
        // an observable pref tells its listeners and stores the value
        val pref = ObservablePref("shown_count", 1)
        val seen = ArrayList<Int>()
        pref.addListener(object : OnValueChangeListener<Int> {
            override fun onValueChanged(value: Int, pref: ObservablePref<Int>) { seen.add(value) }
        })
        pref.value = 4
        assertEquals(listOf(4), seen)
        assertEquals(4, file.getInt("shown_count", 0))
        // a flag's action runs once
        val flags = PrefFlags("ad_state")
        var runs = 0
        assertTrue(flags.tryAddFlag(2L) { runs++; true })
        assertFalse(flags.tryAddFlag(2L) { runs++; true })
        assertEquals(1, runs)
        assertEquals(2L, file.getLong("ad_state", 0))
    }

    @Test
    fun priorityUserOverStoredOverCodedAndFlagRetry() {
        file.edit().putInt("stored_key", 5).commit()
        assertEquals(5, PrefUtil.getInt(app, "stored_key", 3))
        PrefUtil.putInt(app, "stored_key", 9)
        assertEquals(9, PrefUtil.getInt(app, "stored_key", 3))
        assertEquals(9, file.getInt("stored_key", 0))
        // nothing stored: the coded default is used and written
        assertEquals(3, PrefUtil.getInt(app, "new_key", 3))
        assertEquals(3, file.getInt("new_key", 0))
        // a later read with another default keeps the first one, as after a restart
        assertEquals(3, PrefUtil.getInt(app, "new_key", 5))
        assertEquals(3, file.getInt("new_key", 0))
        // a failed action leaves the flag unset, so it is tried again
        val flags = PrefFlags("retry_state")
        assertTrue(flags.tryAddFlag(1L) { false })
        assertTrue(flags.tryAddFlag(1L) { true })
        assertFalse(flags.tryAddFlag(1L) { true })
    }
}
