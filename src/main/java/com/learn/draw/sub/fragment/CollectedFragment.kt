/*
 * Lists the user's favorite pictures in a PicRecyclerView, or an empty view when there are none,
 * and opens a dialog for a tapped item. onItemClick records the index in position and resets
 * changed. The dialog's action codes arrive in onDialogAction, which may toggle changed, launch
 * drawing or sharing, or show a reward ad. When changed is still set, onDismiss drops the item and
 * flips its collected flag in the repository. Actions run only under a TransmitActivity host,
 * while the subscription and dismissal paths cast the host to MainActivity.
 */
package com.learn.draw.sub.fragment

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewTreeObserver
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ixtafen.transmit.TransmitActivity
import com.learn.draw.sub.activity.DrawActivity
import com.learn.draw.sub.activity.MainActivity
import com.learn.draw.sub.activity.ShareActivity
import com.learn.draw.sub.ad.RewardVideo
import com.learn.draw.sub.listener.DialogActionListener
import com.learn.draw.sub.listener.PicListListener
import com.learn.draw.sub.dialog.AdUnlockDialog
import com.learn.draw.sub.dialog.ContinuePicDialog
import com.learn.draw.sub.dialog.NewPicDialog
import com.learn.draw.sub.dialog.SubDialog
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.WorkRepository
import com.learn.draw.sub.view.recycler.PicRecyclerView
import com.my.fast.scan.R
import java.io.File

/**
 * Every dialog opened here reports actions to onDialogAction and its dismissal to onDismiss, which
 * relies on position and changed to drop an item.
 */
class CollectedFragment : BaseFragment(), PicListListener, DialogActionListener,
    DialogInterface.OnDismissListener {
    private var recyclerView: PicRecyclerView? = null
    private var emptyView: View? = null
    /**
     * Favorites from PictureRepository. Every index-based lookup here reads from this list.
     */
    private var pics: ArrayList<Picture>? = null
    /**
     * Last offset reported by the list. It outlives the view, so onViewInit can scroll back after
     * the view is recreated.
     */
    private var scrollOffset: Int = 0
    /**
     * Index of the item whose dialog is open. It is set in onItemClick and read by onDialogAction,
     * the reward callback and onDismiss.
     */
    private var position: Int = 0
    /**
     * True when the open dialog has toggled the favorite an odd number of times. It is reset
     * whenever a dialog opens and consumed by onDismiss.
     */
    private var changed = false
    /**
     * True while a reward ad is pending. It is cleared by the ad callback or 5000 ms after the ad
     * starts.
     */
    private var adPending = false
    /**
     * The unlock in the ad callback only happens while this is true, and the callback always
     * clears it.
     */
    private var rewardEarned = false


    override fun onListScrolled(offset: Int) {
        scrollOffset = offset
    }


    /**
     * Chooses one of three dialogs. ContinuePicDialog opens when a saved work exists. Otherwise
     * NewPicDialog opens when the picture is free, unlocked or VIP is enabled, and AdUnlockDialog
     * opens when it is locked.
     */
    override fun onItemClick(index: Int) {
        val pic = pics?.get(index) ?: return
        // The run block handles pictures without a saved work and returns, so the code after it
        // runs only when a work exists.
        val work = WorkRepository().findWorkByPicId(pic.id) ?: run {
            position = index
            // Without a preview path the dialog loads the picture model itself. With a preview
            // path it loads the image from that path.
            if (pic.preView == null) {
                if (pic.isFree() || pic.isUnlocked() || com.ixtafen.billing.BillingManager.isVipEnabled()) {
                    changed = false
                    NewPicDialog(context!!).setImageModel(pic)
                        .setCollectSelected(true)
                        .setListener(this)
                        .withDismissListener(this).show()
                } else {
                    pic.markViewed()
                    changed = false
                    AdUnlockDialog(context!!).loadPicture(pic).setCollected(true)
                        .setListener(this)
                        .withDismissListener(this).show()
                }
            } else {
                if (pic.isFree() || pic.isUnlocked() || com.ixtafen.billing.BillingManager.isVipEnabled()) {
                    changed = false
                    NewPicDialog(context!!).setImagePath(pic.preView)
                        .setCollectSelected(true)
                        .setListener(this)
                        .withDismissListener(this).show()
                } else {
                    pic.markViewed()
                    changed = false
                    AdUnlockDialog(context!!).loadPath(pic.preView)
                        .setCollected(true)
                        .setListener(this)
                        .withDismissListener(this).show()
                }
            }
            return
        }
        position = index
        changed = false
        // Delete is hidden and collect is shown as selected. Share appears only when
        // work.isShareable() is true.
        ContinuePicDialog(context!!).hideDelete()
            .setShareVisible(work.isShareable())
            .setCollectSelected(true)
            .setImagePath(work.preview)
            .setListener(this)
            .withDismissListener(this)
            .show()
    }

    // Handles the action code chosen in the picture dialogs
    override fun onDialogAction(type: Int): Boolean {
        // position is the index last set by onItemClick. Returns true in every path, including
        // when pics is null or the host is not a TransmitActivity.
        val pic = pics?.get(position) ?: return true
        val activity = activity as? TransmitActivity ?: return true
        when (type) {
            // Each of these codes flips changed, so two toggles before dismissal leave the item in
            // the list.
            1, 7, 11 -> {
                changed = !changed
            }

            2, 3, 4 -> {
                // Maps the action code to the mode sent to DrawActivity: 2 gives 2, 3 gives 0, and
                // 4 gives 1.
                val mode = when (type) {
                    2 -> 2
                    3 -> 0
                    else -> 1
                }
                activity.addSendLongExtra("pid", pic.id)
                activity.addSendIntExtra("mode", mode)
                activity.launchActivity(DrawActivity::class.java)
            }

            5 -> {
                // showAd returns whether an ad could be shown. Its callback gets a Boolean, and
                // the picture is unlocked only when that is true and rewardEarned is still set.
                val isValid = RewardVideo.UNLOCK_PIC.showAd {
                    adPending = false
                    if (rewardEarned && it) {
                        Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))

                        // Posted to the main thread. It rereads the picture at position, saves it
                        // unlocked, refreshes that row and calls onItemClick again, so the dialog
                        // reopens for the updated picture.
                        com.ixtafen.util.MainHandler.runOnMain {
                            val picture = pics?.get(position) ?: return@runOnMain
                            picture.unlock()
                            PictureRepository().update(picture)
                            recyclerView?.mAdapter?.notifyItemChanged(position)
                            onItemClick(position)
                        }
                    }
                    // Cleared on every callback, so a later callback cannot reuse an earlier
                    // reward.
                    rewardEarned = false
                }
                if (isValid) {
                    // Both flags are set only when an ad was shown. The delayed post clears
                    // adPending even if no callback arrives.
                    adPending = true
                    rewardEarned = true
                    com.ixtafen.util.MainHandler.postOnMainDelayed({
                        adPending = false
                    }, 5000L)

                }
            }

            6 -> {
                // The cast throws if the host is not a MainActivity.
                SubDialog(context!!).setListener(activity as MainActivity)
                    .show()
            }

            9 -> {
                // Code 9 opens sharing for the saved work, and code 12 reopens that work in
                // DrawActivity. Both do nothing when the picture has no work.
                val work = WorkRepository().findWorkByPicId(pic.id)
                if (work != null) {
                    activity.addSendLongExtra("wid", work.id)
                    activity.addSendFlag(128)
                    activity.launchActivity(ShareActivity::class.java)
                }
            }

            10 -> {
                // Builds the path filesDir/svg/svg_<name>.png and opens the picture from it. The
                // dialog is chosen by the same free, unlocked or VIP test as onItemClick.
                val path = context!!.filesDir.absolutePath + File.separator + "svg" + File.separator + "svg_" + pic.name + ".png"
                changed = false
                if (pic.isFree() || pic.isUnlocked() || com.ixtafen.billing.BillingManager.isVipEnabled()) {
                    changed = false
                    NewPicDialog(context!!).setImagePath(path).setCollectSelected(true)
                        .setListener(this)
                        .withDismissListener(this).show()
                } else {
                    pic.markViewed()
                    changed = false
                    AdUnlockDialog(context!!).loadPath(path).setCollected(true)
                        .setListener(this)
                        .withDismissListener(this).show()
                }
            }

            12 -> {
                val work = WorkRepository().findWorkByPicId(pic.id)
                if (work != null) {
                    activity.addSendLongExtra("wid", work.id)
                    activity.launchActivity(DrawActivity::class.java)
                }
            }
        }
        return true
    }


    override fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Called after createContentView, so recyclerView and emptyView are already assigned.
     */
    override fun onViewInit() {
        recyclerView?.hasAd = false
        recyclerView?.showCollect = false
        // Favorites are fetched again each time the view is created, so changes made while the
        // view was gone appear here.
        pics = PictureRepository().getFavoritePictures()
        recyclerView?.setData(pics!!, activity as Activity)
        recyclerView?.setPicListener(this, null)
        if (pics.isNullOrEmpty()) {
            emptyView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.INVISIBLE
        } else {
            // A zero offset means the list was at the top, so no scroll is scheduled.
            if (scrollOffset != 0) {
                // Copied so later onListScrolled calls cannot alter the pending scroll; the
                // listener removes itself, so the offset is applied once.
                val offset = scrollOffset
                recyclerView?.viewTreeObserver?.addOnGlobalLayoutListener(object :

                    ViewTreeObserver.OnGlobalLayoutListener {

                    override fun onGlobalLayout() {

                        // Deferred to the first global layout so the rows exist when the scroll is
                        // applied.
                        recyclerView?.scrollBy(0, offset)

                        recyclerView?.viewTreeObserver?.removeGlobalOnLayoutListener(this)
                    }


                })

            }
        }
    }

    override fun createContentView(): View {
        // Inflates fragment_collected without a parent. The cast and the !! throw if inflation
        // returned null or the ids are missing.
        val contentView = getInflater()?.inflate(R.layout.fragment_collected, null)
        recyclerView = contentView?.findViewById<View>(R.id.recycler_view) as PicRecyclerView
        emptyView = contentView!!.findViewById(R.id.nothing)
        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Acts only when changed is set. It removes the picture at position from pics, flips its
     * collected flag and saves it. It then shows the empty view or removes that one row, and
     * passes the id to MainActivity.handleTabAction with code 2002.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        if (changed) {
            // Cleared first so a second dismissal cannot remove another item.
            changed = false
            pics?.get(position)?.let {
                pics?.remove(it)
                it.setCollected(!it.isCollected())
                PictureRepository().update(it)
                if (pics.isNullOrEmpty()) {
                    recyclerView?.visibility = View.INVISIBLE
                    emptyView?.visibility = View.VISIBLE
                } else {
                    // position still holds the removed item's former index, which is the index
                    // notifyItemRemoved needs.
                    recyclerView?.mAdapter?.notifyItemRemoved(position)
                }
                val manager = activity as MainActivity
                manager.handleTabAction(2002, it.id)
            }
        }
    }

    /**
     * Refetches favorites and hands them to the recycler. Visibility is swapped only when the
     * empty state actually changes, and then the whole list is redrawn.
     */
    fun reloadPics() {
        pics = PictureRepository().getFavoritePictures()
        recyclerView?.pics = pics
        if ((pics?.isEmpty() == true && emptyView?.visibility != View.VISIBLE)) {
            recyclerView?.visibility = View.INVISIBLE
            emptyView?.visibility = View.VISIBLE
        } else if (!pics.isNullOrEmpty() && emptyView?.visibility == View.VISIBLE) {
            recyclerView?.visibility = View.VISIBLE
            emptyView?.visibility = View.INVISIBLE
        }
        recyclerView?.mAdapter?.notifyDataSetChanged()
    }

    /**
     * Replaces each entry with a matching id by a fresh copy from findPicById, keeping the old
     * entry if the lookup returns null. Only the matching rows are refreshed.
     */
    fun updatePic(id: Long?) {
        pics?.let {
            for (i in it.indices) {
                val pic = it[i]
                if (pic.id == id) {
                    it[i] = PictureRepository().findPicById(id) ?: pic
                    recyclerView?.mAdapter?.notifyItemChanged(i)
                }
            }
        }

    }
}
