/*
 * Shows the user's saved works in a recycler list with an empty-state placeholder, loading them
 * from WorkRepository by update time. Tapping a row records selectedPosition and opens a
 * ContinuePicDialog. That dialog, and the ones opened from it, report button presses back to
 * onDialogAction as integer codes. A code can launch DrawActivity or ShareActivity, open another
 * dialog, play a reward ad to unlock a picture, or delete the work. Codes 1 and 11 toggle
 * pendingRefresh, which onDismiss consumes to flip the picture's collected flag and notify
 * MainActivity. insertWork, refreshList and moveWorkToTop keep the in-memory list and the adapter
 * in step with changes made elsewhere.
 */
package com.learn.draw.sub.fragment

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewTreeObserver
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ixtafen.billing.BillingManager
import com.ixtafen.util.MainHandler
import com.learn.draw.sub.activity.DrawActivity
import com.learn.draw.sub.activity.MainActivity
import com.learn.draw.sub.activity.ShareActivity
import com.learn.draw.sub.ad.RewardVideo
import com.learn.draw.sub.helper.entity.Work
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.WorkRepository
import com.learn.draw.sub.dialog.AdUnlockDialog
import com.learn.draw.sub.dialog.ContinuePicDialog
import com.learn.draw.sub.dialog.DeleteConfirmDialog
import com.learn.draw.sub.dialog.NewPicDialog
import com.learn.draw.sub.dialog.SubDialog
import com.learn.draw.sub.listener.DialogActionListener
import com.learn.draw.sub.listener.PicListListener
import com.learn.draw.sub.view.recycler.WorkRecyclerView
import com.my.fast.scan.R
import image.cache.BitmapLoader
import java.io.File

/**
 * @desc : 作品列表
 */
class WorksFragment : BaseFragment(), PicListListener, DialogActionListener, DialogInterface.OnDismissListener {
    /**
     * The last offset from onListScrolled is kept so onViewInit can restore the scroll after the
     * view is rebuilt.
     */
    private var scrollOffset: Int = 0
    /**
     * Backing list for the adapter, null until onViewInit or refreshList loads it; its indices are
     * the adapter positions passed to the notifyItem calls below.
     */
    private var works: ArrayList<Work>? = null
    private var recyclerView: WorkRecyclerView? = null
    private var emptyView: View? = null
    /**
     * Index into works of the last tapped row, read later by onDialogAction and onDismiss, so it
     * is only correct while the list has not shifted since the tap.
     */
    private var selectedPosition: Int = 0
    /**
     * Toggled by action codes 1 and 11 and cleared whenever a dialog is shown; onDismiss flips the
     * collected flag only when this is true at dismissal.
     */
    private var pendingRefresh: Boolean = false
    /**
     * Set when a reward ad starts, and cleared by the ad callback or by a 5000 ms timer, whichever
     * runs first.
     */
    private var rewardInProgress: Boolean = false
    /**
     * The ad callback unlocks the picture only while this is true, and it resets this to false
     * after every callback.
     */
    private var rewardGranted: Boolean = false

    /**
     * Emptied by clearViewCache, which onDestroyView calls.
     */
    private val views: MutableMap<Int, View> = LinkedHashMap()

    override fun onListScrolled(offset: Int) {
        scrollOffset = offset
    }

    /**
     * This acts as the row tap. selectedPosition is recorded here and read later by onDialogAction and
     * onDismiss. No dialog opens when the work or its picture is missing.
     */
    override fun onItemClick(index: Int) {
        if (works == null) {
            return
        }
        val work = works!!.get(index)
        if (work == null) {
            return
        }
        selectedPosition = index
        // A dialog opens only if the work's picture still loads from the repository; otherwise the
        // tap is ignored.
        val pictureRepository = PictureRepository()
        val picture = pictureRepository.load(work.picId)
        if (picture == null) {
            return
        }

            // The fragment is both listener and dismiss listener, so presses come back through
            // onDialogAction and closing comes back through onDismiss; the share button shows only
            // when the work is shareable.
            ContinuePicDialog(context!!).setCollectSelected(null)
                    .setShareVisible(work.isShareable)
                    .setImagePath(work.preview).setListener(this)
                    .withDismissListener(this)
                    .show()
            pendingRefresh = false
    }

    /**
     * Returns true on every path, including when the list, the selected work or a MainActivity
     * host is missing.
     */
    override fun onDialogAction(action: Int): Boolean {
        if (works == null) {
            return true
        }
        val work = works!!.get(selectedPosition)
        if (work == null) {
            return true
        }
        val mainActivity = activity as? MainActivity ?: return true
        when (action) {
            12 -> {
                // Code 12 reopens the existing work in DrawActivity by passing its id as "wid".
                mainActivity.addSendLongExtra("wid", work.id)
                mainActivity.launchActivity(DrawActivity::class.java)
            }

            1, 11 -> {
                // Toggled rather than set, so two such presses before dismissal cancel out and
                // onDismiss does nothing.
                pendingRefresh = !pendingRefresh
            }

            2, 3, 4 -> {
                val picture = PictureRepository().load(work.picId)
                if (picture != null) {
                    // Maps the action code to a mode extra: 2 gives 2, 3 gives 0 and 4 gives 1;
                    // DrawActivity then receives the picture id as "pid" together with the mode.
                    val mode: Int = when (action) {
                        2 -> {
                            2
                        }
                        3 -> {
                            0
                        }
                        else -> {
                            1
                        }
                    }
                    mainActivity.addSendLongExtra("pid", picture.id)

                    mainActivity.addSendIntExtra("mode", mode)
                    mainActivity.launchActivity(DrawActivity::class.java)
                }
            }

            5 -> {
                // The trailing block is the if body: it runs only when showAd returns true,
                // marking the reward as started and granted. The lambda passed to showAd is the
                // completion callback, and it unlocks only when rewardGranted and its show
                // argument are both true.
                if (RewardVideo.UNLOCK_PIC.showAd { show ->
                        rewardInProgress = false
                        if (rewardGranted && show) {
                            Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
                            // The work is looked up again on the main thread because the list or
                            // selectedPosition may have changed while the ad ran. onItemClick
                            // then reopens the dialog for the now-unlocked picture.
                            MainHandler.runOnMain {
                                val currentWork = works?.get(selectedPosition)
                                if (currentWork == null) {
                                    return@runOnMain
                                }
                                val picture = PictureRepository().load(currentWork.picId) ?: return@runOnMain
                                // The unlock is persisted before onItemClick runs, because
                                // onItemClick loads the picture again from the repository.
                                picture.unlock()
                                PictureRepository().update(picture)
                                onItemClick(selectedPosition)
                            }
                        }
                        rewardGranted = false
                    }
                ) {
                    rewardInProgress = true
                    rewardGranted = true
                    // Fallback that clears rewardInProgress after 5000 ms, whether or not the ad
                    // callback has already run.
                    MainHandler.postOnMainDelayed({
                        rewardInProgress = false
                    }, 5000)
                }
            }

            6 -> {
                SubDialog(context!!)
                    .setListener(mainActivity)
                    .show()
            }

            8 -> {
                // Its listener is this fragment, so the user's choice comes back here as another
                // action code.
                DeleteConfirmDialog(context!!)
                    .setListener(this)
                    .show()
            }

            9 -> {
                mainActivity.addSendLongExtra("wid", work.id)

                mainActivity.addSendFlag(128)
                mainActivity.launchActivity(ShareActivity::class.java)
            }

            13 -> {
                // The row is removed from the list and the adapter first. When nothing is left,
                // the recycler is hidden and the placeholder is shown. The captured work reference
                // stays usable for the file cleanup below.
                works?.remove(work)
                if (works == null || works!!.isEmpty()) {
                    recyclerView?.getAdapter()?.notifyItemRemoved(selectedPosition)
                    recyclerView?.setVisibility(View.INVISIBLE)
                    emptyView?.setVisibility(View.VISIBLE)
                } else {
                    recyclerView?.getAdapter()?.notifyItemRemoved(selectedPosition)
                }

                val workRepository = WorkRepository()
                val pictureRepository = PictureRepository()
                val picture = pictureRepository.load(work.picId)
                // The cached bitmap is dropped before the work's files are deleted, so no stale
                // thumbnail remains in memory.
                BitmapLoader.removeBitmap(work.thumbnail)
                workRepository.deleteWorkAndFiles(work)
                // If the picture's thumbnail was this work's thumbnail, it is repointed to another
                // work of the same picture. Failing that, it points to the default PNG path: a
                // picture named cat gives <filesDir>/svg/svg_cat.png. The picture is then saved
                // and MainActivity gets code 2004 with its id.
                if (picture != null && picture.thumbnail == work.thumbnail) {
                    val anotherWork = workRepository.findWorkByPicId(picture.id)
                    if (anotherWork == null) {
                        picture.thumbnail =
                            File.separator.let {
                                context!!.filesDir.absolutePath + it + "svg" + it + "svg_" + picture.name + ".png"
                            }
                    } else {
                        picture.thumbnail = anotherWork.thumbnail
                    }
                    pictureRepository.update(picture)
                    mainActivity.handleTabAction(2004, picture.id)
                }
            }

            10 -> {
                val picture = PictureRepository().load(work.picId)
                if (picture != null) {
                    val svgPath = File.separator.let {
                        context!!.filesDir.absolutePath + it + "svg" + it +
                                "svg_" + picture.name + ".png"
                    }
                    pendingRefresh = false
                    // Free, unlocked or VIP pictures open NewPicDialog directly. Other pictures
                    // are marked locked and open AdUnlockDialog. Both dialogs report back to this
                    // fragment.
                    if (picture.isFree || picture.isUnlocked || BillingManager.isVipEnabled()) {
                        pendingRefresh = false
                        NewPicDialog(context!!).setImagePath(svgPath).setCollectSelected(null)
                            .setListener(this)
                            .withDismissListener(this)
                            .show()
                    } else {
                        picture.markLocked()
                        pendingRefresh = false
                        AdUnlockDialog(mainActivity)
                            .loadPath(svgPath).setCollected(null)
                            .setListener(this).withDismissListener(this).show()
                    }
                }
            }
        }
        return true
    }

    override fun clearViewCache() {
        views.clear()
    }

    /**
     * Reloads the list from the repository on every view init and re-registers this fragment as
     * the row listener.
     */
    override fun onViewInit() {
        val workRepository = WorkRepository()
        works = workRepository.listWorksByUpdateTime()
        recyclerView?.setData(works!!, activity as Activity)
        recyclerView?.setPicListener(this)
        if (works == null || works!!.isEmpty()) {
            emptyView?.setVisibility(View.VISIBLE)
            recyclerView?.setVisibility(View.INVISIBLE)
        } else {
            // Restore the previous scroll position once the list has been laid out
            val offset = scrollOffset
            if (offset != 0) {
                recyclerView?.getViewTreeObserver()
                    ?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            recyclerView?.scrollBy(0, offset)
                            // The listener removes itself after the first layout, so the saved
                            // offset is applied once; a scrollOffset of 300 scrolls down 300
                            // pixels.
                            recyclerView?.getViewTreeObserver()?.removeGlobalOnLayoutListener(this)
                        }
                    })
            }
        }
    }

    override fun createContentView(): View {
        val layoutInflater = getInflater()
        // Inflated with no parent; the caller attaches the returned view.
        val view = layoutInflater?.inflate(R.layout.fragment_works, null)
        recyclerView = view?.findViewById<View>(R.id.recycler_view) as WorkRecyclerView
        emptyView = view!!.findViewById<View>(R.id.nothing)
        val addButton = view.findViewById<View?>(R.id.add_new)
        if (addButton != null) {
            // The add button only switches MainActivity to its first tab.
            addButton.setOnClickListener { onAddClicked() }
        }

        return view
    }

    private fun onAddClicked() {
        val mainActivity = activity as MainActivity
        mainActivity.selectFirstTab()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onDismiss(dialog: DialogInterface) {
        if (!pendingRefresh) {
            return
        }
        // Cleared before any work is done, so a later dismissal does not flip the flag a second
        // time.
        pendingRefresh = false
        if (works == null) {
            return
        }
        val work = works!!.get(selectedPosition)
        if (work == null) {
            return
        }
        val pictureRepository = PictureRepository()
        val picture = pictureRepository.load(work.picId)
        if (picture == null) {
            return
        }
        // Inverts the stored flag, so a collected picture becomes uncollected and the reverse; the
        // result is saved and MainActivity gets code 2001 with the picture id.
        val saved = !picture.isCollected
        picture.isCollected = saved
        pictureRepository.update(picture)
        (activity as MainActivity).handleTabAction(2001, picture.id)
    }

    /**
     * Inserts the work at position 0, the top of the list. The recycler is un-hidden if the
     * placeholder was showing, even when the id matched no work.
     */
    fun insertWork(workId: Long?) {
        val workRepository = WorkRepository()
        val item = workRepository.findWorkById(workId)
        if (item != null) {
            works?.add(0, item)
            recyclerView?.getAdapter()?.notifyItemInserted(0)
        }
        if (emptyView != null && emptyView!!.getVisibility() == View.VISIBLE) {
            recyclerView?.setVisibility(View.VISIBLE)
            emptyView!!.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * Replaces the list with a fresh repository read and swaps the recycler and the placeholder to
     * match. It then rebinds every row with notifyDataSetChanged.
     */
    fun refreshList() {
        val workRepository = WorkRepository()
        works = workRepository.listWorksByUpdateTime()
        recyclerView?.works = works
        if (works != null && works!!.isEmpty() && (emptyView == null || emptyView!!.getVisibility() != View.VISIBLE)) {
            recyclerView?.setVisibility(View.INVISIBLE)
            emptyView?.setVisibility(View.VISIBLE)
        }
        if (works != null && works!!.isNotEmpty()) {
            if (emptyView != null && emptyView!!.getVisibility() == View.VISIBLE) {
                recyclerView?.setVisibility(View.VISIBLE)
                emptyView!!.setVisibility(View.INVISIBLE)
            }
        }
        recyclerView?.getAdapter()?.notifyDataSetChanged()
    }

    fun moveWorkToTop(workId: Long?) {
        var found = false
        works?.let {
            val count = it.size
            for (index in 0..<count) {
                val work = works!!.get(index)
                if (work!!.id != workId) {
                    continue
                }
                found = true
                val workRepository = WorkRepository()
                val refreshed = workRepository.findWorkById(workId)
                works?.removeAt(index)
                // Uses the repository's fresh copy when one exists and otherwise the old object.
                // For a work at index 3, it is removed there, inserted at 0 and reported as moved
                // from 3 to 0.
                works?.add(0, refreshed ?: work)
                recyclerView?.getAdapter()?.notifyItemMoved(index, 0)
                recyclerView?.getAdapter()?.notifyItemChanged(0)
            }
        }

        // After any match, the whole list is reloaded anyway, so the move notifications above are
        // followed by a full rebind.
        if (found) {
            refreshList()
        }
    }
}
