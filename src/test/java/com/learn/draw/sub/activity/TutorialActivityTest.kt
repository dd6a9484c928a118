/*
 * Opens TutorialActivity directly and steps through its ViewPager with the next button, checking
 * that the last page relabels the button and that one more press wraps back to the first page.
 */
package com.learn.draw.sub.activity

import android.content.Intent
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.learn.draw.sub.App
import com.my.fast.scan.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The tutorial, opened from the side menu with a plain startActivity. */
@RunWith(RobolectricTestRunner::class)
class TutorialActivityTest {
    private val app = App.instance

    @Test
    fun tutorialNextWrapsToTheFirstPage() {
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, Intent(app, TutorialActivity::class.java)).setup().get()
        val pager = tutorial.findViewById<ViewPager>(R.id.view_pager)
        val next = tutorial.findViewById<TextView>(R.id.next)
        assertEquals(4, pager.adapter!!.count)
        // Three presses from page 0 reach index 3, the last of four pages, where the button
        // switches to the review label.
        repeat(3) { next.performClick() }
        assertEquals(3, pager.currentItem)
        assertEquals(app.getString(R.string.tutorial_review), next.text.toString())
        next.performClick()
        assertEquals(0, pager.currentItem)
        assertEquals(app.getString(R.string.tutorial_next), next.text.toString())
    }
}
