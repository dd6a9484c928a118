/*
 * Runs the home screen, which lists pictures, a separate list of chosen pictures, banner subjects
 * and subjects, all loaded from the repositories into one PicRecyclerView. Tapping a picture
 * stores its position in selectedIndex and opens one of three preview dialogs. The fragment is
 * both the listener and the dismiss listener for each dialog, so onDialogAction and onDismiss read
 * that shared index to find the picture. Dialog actions can launch drawing or sharing, toggle
 * collection, or show a reward ad that unlocks the picture and reopens its preview. Tapping a
 * subject registers a broadcast receiver, and its broadcasts slide the toolbar and show or hide
 * the tapped view.
 */
package com.learn.draw.sub.fragment

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ixtafen.billing.BillingManager
import com.ixtafen.transmit.TransmitActivity
import com.ixtafen.util.MainHandler
import com.learn.draw.sub.activity.DrawActivity
import com.learn.draw.sub.activity.MainActivity
import com.learn.draw.sub.activity.ShareActivity
import com.learn.draw.sub.activity.SubjectActivity
import com.learn.draw.sub.activity.SubjectListActivity
import com.learn.draw.sub.ad.RewardVideo
import com.learn.draw.sub.listener.HomeListListener
import com.learn.draw.sub.listener.DialogActionListener
import com.learn.draw.sub.listener.PicListListener
import com.learn.draw.sub.dialog.AdUnlockDialog
import com.learn.draw.sub.dialog.ContinuePicDialog
import com.learn.draw.sub.dialog.NewPicDialog
import com.learn.draw.sub.dialog.SubDialog
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.helper.entity.Subject
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.SubjectRepository
import com.learn.draw.sub.repository.WorkRepository
import com.learn.draw.sub.view.recycler.PicRecyclerView
import com.my.fast.scan.R

import java.io.File

/**
 * Implements the list, subject, dialog-action and dismiss callbacks itself, so every dialog and
 * list event comes back to this one object and its shared fields.
 */
class HomeFragment : BaseToolbarFragment(), PicListListener, HomeListListener, DialogActionListener, DialogInterface.OnDismissListener {
    private var toolBar : View? = null
    private var bannerSubjects: ArrayList<Subject>? = null
    private var subjects: ArrayList<Subject>? = null
    private var pics: ArrayList<Picture>? = null
    private var chosenPics: ArrayList<Picture>? = null
    private var picRecyclerView: PicRecyclerView? = null
    private var initialPosition: Int = 0
    // >= 0: index in pics, < 0: (-1 - index) in chosenPics
    private var selectedIndex = 0
    /**
     * Latest list offset reported by onListScrolled; onViewInit uses it to restore the scroll and
     * animateToolBar uses it to size the slide.
     */
    private var scrollY = 0
    /**
     * Set to true when a reward ad is shown; cleared by the ad callback or by the 5-second timer,
     * whichever runs first.
     */
    private var rewardPending = false
    /**
     * When true at dismiss time, onDismiss saves the selected picture and refreshes its row; the
     * collect actions toggle it and every new dialog resets it.
     */
    private var needsRefresh = false
    /**
     * Set to true right after an ad is shown and cleared at the end of each ad callback; the
     * unlock runs only while both this and the callback's flag are true.
     */
    private var rewardGranted = false
    private var translateView: View? = null

    private var translateReceiver: BroadcastReceiver? = null

    /**
     * Replaces the chosen list only when the query returns entries, so an empty result leaves the
     * old chosen pictures on screen.
     */
    fun refreshChosenPics() {
        val picRepo = PictureRepository()
        val refreshList = picRepo.findChosenPics()
        if (refreshList.isNotEmpty()) {
            chosenPics = refreshList
            picRecyclerView?.chosenRecyclerView?.pics = chosenPics!!
            picRecyclerView?.chosenRecyclerView?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Needs picRecyclerView from createContentView; every call on it uses ?., so without that view
     * the data loads but nothing is shown.
     */
    override fun onViewInit() {
        pics = PictureRepository().findPics()
        chosenPics = PictureRepository().findChosenPics()
        bannerSubjects = SubjectRepository().findBannerSubjects()
        subjects = SubjectRepository().findSubjects()
        picRecyclerView?.setPicListener(this, this)
        picRecyclerView?.hasShadow = false
        picRecyclerView?.setData(
            pics!!, bannerSubjects,
            subjects, chosenPics, activity as Activity
        )
        val position = initialPosition
        val offset = scrollY
        // Restores the saved scroll when either the banner position or the offset is nonzero;
        // it waits for the first layout so the list has sizes to scroll by.
        if (position != 0 || offset != 0) {
            picRecyclerView?.let {
                // A restore of, say, offset 300 and banner 2 needs measured children, so it waits
                // for a layout pass and unregisters the listener after the first one to run only
                // once.
                it.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        picRecyclerView?.scrollBy(0, offset)
                        picRecyclerView?.scrollBannerBy(position)
                        picRecyclerView?.viewTreeObserver?.removeGlobalOnLayoutListener(this)
                    }
                })
            }
        }
    }

    override fun createContentView(): View {
        // Inflates with no parent, so the returned view is attached by the base fragment and not
        // here.
        val view = getInflater()!!.inflate(R.layout.fragment_home, null)
        picRecyclerView = view.findViewById<View>(R.id.recycler_library) as PicRecyclerView
        toolBar = view.findViewById(R.id.tool_bar)
        view.findViewById<View>(R.id.menu_nav)?.setOnClickListener { 
            openMainMenu(it) 
        }
        return view
    }

    /**
     * Unregisters the receiver registered in onSubjectClick and clears the field, so a later
     * destroy does not unregister it a second time.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        translateReceiver?.run {
            requireContext().unregisterReceiver(this)
            translateReceiver = null
        }

    }

    private fun openMainMenu(view: View) {
        (activity as MainActivity).openDrawer()
    }

    /**
     * Resets the flag before saving, so only the first dismiss after a change persists the
     * picture, updates its row and passes code 2003 with the picture id to the activity.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        if (needsRefresh) {
            needsRefresh = false
            if (selectedIndex >= 0) {
                val pic = pics?.get(selectedIndex)
                pic?.let { p->
                    PictureRepository().update(p)
                    picRecyclerView?.notifyPicChanged(selectedIndex)
                    (activity as MainActivity).handleTabAction(2003, p.id)
                }
            } else {
                val index = -1 - selectedIndex
                val pic = chosenPics?.get(index)
                pic?.let { p ->
                    PictureRepository().update(p)
                    picRecyclerView?.notifyChosenChanged(index)
                    (activity as MainActivity).handleTabAction(2003, p.id)
                }
            }
        }
    }

    override fun shouldShowToolbar() = false

    override fun onMoreSubjectsClick() {
        // Does nothing when the host activity is not a TransmitActivity.
        val transActivity = (activity as? TransmitActivity) ?: return
        transActivity.launchActivity(SubjectListActivity::class.java)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the list's ad each time the fragment comes back to the foreground.
        picRecyclerView?.refreshAd(requireActivity())
    }

    private fun clearRewardPending() {
        rewardPending = false
    }

    override fun onListScrolled(scrollY: Int) {
        this.scrollY = scrollY
    }

    override fun onBannerScrolled(bannerPosition: Int) {
        this.initialPosition = bannerPosition
    }

    override fun onItemClick(index: Int) {
        // With a null list the size counts as 0, so every index is rejected.
        if (index < 0 || index >= (pics?.size ?: 0)) return
        when (val pic = pics?.get(index)) {
            null -> return
            else -> {
                // Set before the dialog opens so onDialogAction and onDismiss act on this picture.
                selectedIndex = index
                showPicPreview(pic)
            }
        }
    }

    override fun onChosenPicClick(index: Int) {
        if (index < 0 || index >= (chosenPics?.size ?: 0)) return
        when (val pic = chosenPics?.get(index)) {
            null -> return
            else -> {
                // Chosen index 2 is stored as -3, and -1 - (-3) gives 2 back; chosen index 0
                // becomes -1, so the two ranges never overlap.
                selectedIndex = -1 - index
                showPicPreview(pic)
            }
        }
    }

    /**
     * Updates only when the subject count grew: with 8 stored and 10 found, delta 2 goes to
     * refreshBannerAndSubjects. An equal or smaller count leaves everything unchanged, even if the
     * contents differ.
     */
    fun refreshSubjects() {
        val list = SubjectRepository().findSubjects()
        val delta = list.size - (subjects?.size ?: 0)
        if (delta <= 0) return
        subjects = list
        val banners = SubjectRepository().findBannerSubjects()
        bannerSubjects = banners
        picRecyclerView?.bannerSubs = banners
        picRecyclerView?.mBannerPager?.subjects = bannerSubjects!!
        picRecyclerView?.subjects = subjects
        picRecyclerView?.mSubjectsView?.subjects = subjects!!
        picRecyclerView?.refreshBannerAndSubjects(delta)
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun animateToolBar(show: Boolean) {
        val tool = toolBar ?: return
        if (scrollY == 0) return
        var currentY = 0
        if (Math.abs(scrollY) < tool.height) {
            currentY = tool.height - Math.abs(scrollY)
        }

        val anim = ObjectAnimator.ofFloat(tool,"translationY",
            if (show) -(tool.height - currentY).toFloat() else 0f,
            if (show) 0f else -(tool.height - currentY).toFloat()
        )

        anim.duration = if (show) 200L else 100L
        anim.interpolator = if (show) DecelerateInterpolator(2f) else AccelerateInterpolator()
        anim.start()

    }

    /**
     * An existing work opens ContinuePicDialog with the work's preview. Otherwise a free, unlocked
     * or VIP picture gets NewPicDialog, and any other picture is marked as locked-shown and gets
     * AdUnlockDialog. Every branch resets needsRefresh so the new dialog starts with no pending
     * save.
     */
    private fun showPicPreview(item: Picture) {
        val work = WorkRepository().findWorkByPicId(item.id)
        if (work == null) {
            // With no preview path, the dialog receives the Picture model itself, and the run
            // block returns from the whole method.
            val rawPath = item.preView ?: run {
                if (item.isFree || item.isUnlocked || BillingManager.isVipEnabled()) {
                    needsRefresh = false
                    NewPicDialog(requireContext()).setImageModel(item).setCollectSelected(item.isCollected).setListener(this).withDismissListener(this).show()
                } else {
                    item.markLockedShown()
                    needsRefresh = false
                    AdUnlockDialog(requireContext()).loadPicture(item).setCollected(item.isCollected).setListener(this).withDismissListener(this).show()
                }
                return
            }
            if (item.isFree || item.isUnlocked || BillingManager.isVipEnabled()) {
                needsRefresh = false
                NewPicDialog(requireContext()).setImagePath(rawPath).setCollectSelected(item.isCollected).setListener(this).withDismissListener(this).show()
            } else {
                item.markLockedShown()
                needsRefresh = false
                AdUnlockDialog(requireContext()).loadPath(rawPath).setCollected(item.isCollected).setListener(this).withDismissListener(this).show()
            }
        } else {
            needsRefresh = false
            ContinuePicDialog(requireContext()).hideDelete().setCollectSelected(item.isCollected).setShareVisible(work.isShareable).setImagePath(work.preview).setListener(this).withDismissListener(this).show()
        }
    }

    override fun onDialogAction(requestCode: Int): Boolean {
        // Every path, including a missing picture or a host that is not a TransmitActivity,
        // returns true.
        val pic = (if (selectedIndex >=0) pics?.get(selectedIndex) else chosenPics?.get(-1 - selectedIndex)) ?: return true
        val transActivity = (activity as? TransmitActivity) ?: return true
        when (requestCode) {
            2, 3, 4 -> {
                // Maps the request code to the draw mode sent to DrawActivity: 2 becomes 2, 3
                // becomes 0, and 4 becomes 1.
                val mode = when (requestCode) {
                    2 -> 2
                    3 -> 0
                    else -> 1
                }
                transActivity.apply {
                    addSendLongExtra("pid", pic.id)
                    addSendIntExtra("mode", mode)
                    launchActivity(DrawActivity::class.java)
                }
            }
            5 -> {
                // showAd returns whether the ad was shown; its callback receives a flag that must
                // be true, together with rewardGranted, for the unlock to run.
                val shown = RewardVideo.UNLOCK_PIC.showAd {
                    rewardPending = false
                    if (rewardGranted && it) {
                        Adjust.trackEvent(AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"))
                        // reward earned: update the selected picture and show its preview again
                        MainHandler.runOnMain {
                            if (selectedIndex >= 0) {
                                val target = pics?.get(selectedIndex)
                                target?.unlock()
                                PictureRepository().saveUnlock(target)
                                picRecyclerView?.notifyPicChanged(selectedIndex)
                                // Reopens the preview through the same path as a tap, so the
                                // dialog type is chosen again from the picture's updated state.
                                onItemClick(selectedIndex)
                            } else {
                                val index = -1 - selectedIndex
                                val target = chosenPics?.get(index)
                                target?.unlock()
                                PictureRepository().saveUnlock(target)
                                picRecyclerView?.notifyChosenChanged(index)
                                onChosenPicClick(index)
                            }
                        }
                    }
                    rewardGranted = false
                }
                // The delayed task clears rewardPending after 5 seconds in case the ad callback
                // never arrives.
                if (shown) {
                    rewardPending = true
                    rewardGranted = true
                    MainHandler.postOnMainDelayed( {
                        clearRewardPending()
                    },5000L)
                }
            }
            1, 7 -> {
                // Toggling needsRefresh means collecting and then uncollecting in the same dialog
                // cancel out, so onDismiss saves nothing.
                pic.isCollected = !pic.isCollected
                needsRefresh = !needsRefresh
                if (selectedIndex >= 0) {
                    picRecyclerView?.notifyPicChanged(selectedIndex)
                } else {
                    picRecyclerView?.notifyChosenChanged(-1 - selectedIndex)
                }
            }
            9 -> {
                // Opens sharing only when the picture already has a saved work.
                WorkRepository().findWorkByPicId(pic.id)?.let {
                    transActivity.apply {
                        addSendLongExtra("wid", it.id)
                        addSendFlag(128)
                        launchActivity(ShareActivity::class.java)
                    }
                }
            }
            10 -> {
                // A picture with svgName "cat" gives <filesDir>/svg/svg_cat.png, which is passed
                // to the same NewPicDialog or AdUnlockDialog choice that showPicPreview makes.
                val path = "${requireContext().filesDir.absolutePath}${File.separator}svg${File.separator}svg_${pic.svgName}.png"
                needsRefresh = false
                if (pic.isFree || pic.isUnlocked || BillingManager.isVipEnabled()) {
                    needsRefresh = false
                    NewPicDialog(requireContext()).setImagePath(path).setCollectSelected(pic.isCollected).setListener(this).withDismissListener(this).show()
                } else {
                    pic.markLockedShown()
                    needsRefresh = false
                    AdUnlockDialog(requireContext()).loadPath(path).setCollected(pic.isCollected).setListener(this).withDismissListener(this).show()
                }
            }
            12 -> {
                // Sends the work id instead of the picture id, so DrawActivity opens the saved
                // work.
                WorkRepository().findWorkByPicId(pic.id)?.let {
                    transActivity.apply {
                        addSendLongExtra("wid", it.id)
                        launchActivity(DrawActivity::class.java)
                    }
                }
            }
            6 -> {
                SubDialog(requireContext()).setListener(transActivity as MainActivity).show()
            }
            // Same collect toggle as codes 1 and 7.
            11 -> {
                pic.isCollected = !pic.isCollected
                needsRefresh = !needsRefresh
                if (selectedIndex >= 0) {
                    picRecyclerView?.notifyPicChanged(selectedIndex)
                } else {
                    picRecyclerView?.notifyChosenChanged(-1 - selectedIndex)
                }
            }
        }
        return true
    }

    /**
     * Sends the subject id and the tapped view's bounds to SubjectActivity, keeps the view so
     * broadcasts can show or hide it, and swaps in a new receiver. Any previous receiver is
     * unregistered first, so only one is registered at a time.
     */
    override fun onSubjectClick(index: Int, isBanner: Boolean, v: View, left: Int, top: Int, width: Int, height: Int) {
        val transActivity = (activity as? TransmitActivity) ?: return
        val subjectId = if (isBanner) {
            bannerSubjects?.get(index)?.id
        } else {
            subjects?.get(index)?.id
        }
        subjectId?.let {
            transActivity.apply {
                addSendLongExtra("sId", it)
                addSendIntExtra("top", top)
                addSendIntExtra("width", width)
                addSendIntExtra("left", left)
                addSendIntExtra("height", height)
                setInAnimations(0, R.anim.activity_fade_exit)
                launchActivity(SubjectActivity::class.java)
            }
            translateView = v
            translateReceiver?.let { old -> requireContext().unregisterReceiver(old) }
            translateReceiver = TranslateReceiver()
            val filter = IntentFilter()
            filter.addAction("com.draw_ai.translate_animator_action")
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            ContextCompat.registerReceiver(requireContext(), translateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    /**
     * Checks both lists, since a picture can appear in each. It replaces matches with a fresh copy
     * and keeps the old entry when the lookup returns null.
     */
    fun updatePicInLists(picId: Long?) {
        pics?.let { list ->
            for (i in 0 until list.size) {
                if (list[i].id == picId) {
                    val updated = PictureRepository().findPicById(picId)
                    list[i] = updated ?: list[i]
                    picRecyclerView?.notifyPicChanged(i)
                }
            }
        }

        if (chosenPics != null) {
            for (i in 0 until chosenPics!!.size) {
                if (chosenPics!![i].id == picId) {
                    val updated = PictureRepository().findPicById(picId)
                    chosenPics!![i] = updated ?: chosenPics!![i]
                    picRecyclerView?.notifyChosenChanged(i)
                }
            }
        }
    }

    /**
     * Only appends: the row count grows by delta, and a smaller or equal result is ignored.
     */
    fun refreshPics() {
        val list = PictureRepository().findPics()
        val delta = list.size - (pics?.size ?:0)
        if (delta > 0) {
            pics = list
            picRecyclerView?.pics = list
            picRecyclerView?.apply {
                notifyPicsInserted(delta)
            }
        }
    }
    /**
     * Unlike refreshPics and refreshChosenPics, this replaces both lists in full, even when the
     * results are smaller or empty.
     */
    fun reloadPics() {
        val list = PictureRepository().findPics()
        pics = list
        picRecyclerView?.pics = list
        picRecyclerView?.adapter?.notifyDataSetChanged()

        val chosenRefreshList = PictureRepository().findChosenPics()
        if (chosenRefreshList != null) {
            picRecyclerView?.chosenRecyclerView?.pics = chosenRefreshList
            chosenPics = chosenRefreshList
            picRecyclerView?.chosenRecyclerView?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Animates the toolbar only when the view's visibility actually changes. After a visible
     * broadcast the view reference is dropped, so later broadcasts compare against null, which
     * matches neither constant, and they always animate.
     */
    private inner class TranslateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val visible = intent.getBooleanExtra("visible", false)
            if (visible) {
                if (translateView?.visibility !=  View.VISIBLE) {
                    animateToolBar(true)
                }
            } else {
                if (translateView?.visibility != View.INVISIBLE) {
                    animateToolBar(false)
                }
            }
            translateView?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            if (visible) {
                translateView = null
            }
        }
    }
}
