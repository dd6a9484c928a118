/*
 * Shows a list of TrainAi items with a level badge and a progress bar, and starts a training
 * screen from an item click or the start button. onViewInit and reloadAndScrollTo build
 * trainAiList the same way: items from listTrainAiAbove317 are sorted by the stored order, active
 * items are appended in repository order, the list goes to the recycler view, and updateGrade then
 * refreshes the badge. createContentView must run first, because it fills the view fields those
 * steps reach through safe calls. Each launch passes an "id" long extra and a flag to the host
 * TransmitActivity, and does nothing if the host is some other activity.
 */
package com.learn.draw.sub.fragment

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ixtafen.transmit.TransmitActivity
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.activity.TrainActivity
import com.learn.draw.sub.activity.TrainAiActivity
import com.learn.draw.sub.listener.ItemClickListener
import com.learn.draw.sub.listener.DialogActionListener
import com.learn.draw.sub.dialog.TrainingDescDialog2
import com.learn.draw.sub.helper.entity.TrainAi
import com.learn.draw.sub.repository.TrainAiRepository
import com.learn.draw.sub.repository.TrainingRepository
import com.learn.draw.sub.view.recycler.TrainAiRecyclerView
import com.my.fast.scan.R
import java.util.Collections
import java.util.Random

class TrainAiFragment : BaseFragment(), ItemClickListener, DialogActionListener, View.OnClickListener {

    private var recyclerView: TrainAiRecyclerView? = null
    /**
     * Indices match the recycler rows because the same list is handed to the view, and clicks
     * index it with !!, so it must be loaded before any click arrives.
     */
    private var trainAiList: ArrayList<TrainAi>? = null
    /**
     * Index read by onDialogAction for code 28; it starts at 0.
     */
    private var currentPos = 0
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null
    private var gradeText: TextView? = null
    private var gradeLayout: LinearLayout? = null

    /**
     * Sorts in place by the position stored in AppSettings.trainAiOrder at each item's number. With no
     * stored order or no items, the list keeps repository order.
     */
    private fun sortByOrder(list: List<TrainAi>) {
        var order = AppSettings.trainAiOrder
        if (order.isNotEmpty() && list.isNotEmpty()) {
            // Only the last item's number sizes the array, so the comparator still maps any index
            // past the end to position 0.
            val lastNumber = list.last().number
            // Grow the stored order so every item's index fits
            if (lastNumber >= order.size) {
                // New slots are zero, so unseen items sort at position 0. Example: size 5 and
                // lastNumber 7 give 8 slots, with 5..7 set to zero.
                val newOrder = IntArray(lastNumber + 1)
                System.arraycopy(order, 0, newOrder, 0, order.size)
                order = newOrder
                AppSettings.trainAiOrder = order
            }
            Collections.sort(list) { o1, o2 ->
                val pos1 = if (o1.number < order.size) order[o1.number] else 0
                val pos2 = if (o2.number < order.size) order[o2.number] else 0
                pos1 - pos2
            }
        }
    }

    /**
     * Opens TrainAiActivity with flag 32 for the row at position in trainAiList.
     */
    override fun onItemClick(position: Int) {
        val trainAi = trainAiList!![position]
        val activity = activity
        if (activity !is TransmitActivity) return
        activity.addSendLongExtra("id", trainAi.id)
        activity.addSendFlag(32, true)
        activity.launchActivity(TrainAiActivity::class.java)
    }

    /**
     * Code 28 launches TrainActivity with flag 64 for the item at currentPos, and true is returned
     * for every code, including when the host is not a TransmitActivity.
     */
    override fun onDialogAction(code: Int): Boolean {
        if (code == 28) {
            val trainAi = trainAiList!![currentPos]
            val activity = activity
            if (activity !is TransmitActivity) return true
            activity.addSendLongExtra("id", trainAi.id)
            activity.addSendFlag(64, true)
            activity.launchActivity(TrainActivity::class.java)
            return true
        }
        return true
    }

    override fun onViewInit() {
        trainAiList = TrainAiRepository().listTrainAiAbove317()
        // The list is sorted before the active items are appended, so only the first block follows
        // the stored order and the active items trail it.
        sortByOrder(trainAiList!!)
        val active = TrainAiRepository().listActiveTrainAi()
        trainAiList?.addAll(active)
        recyclerView?.setData(trainAiList!!)
        recyclerView?.listener = this
        updateGrade()
    }

    override fun createContentView(): View {
        val value = getInflater()!!.inflate(R.layout.fragment_train_ai, null)
        recyclerView = value?.findViewById(R.id.recycler_view)
        value?.findViewById<View>(R.id.desc_img)?.setOnClickListener(this)
        value?.findViewById<View>(R.id.start)?.setOnClickListener(this)
        progressBar = value?.findViewById(R.id.progress_bar)
        progressText = value?.findViewById(R.id.progress_text)
        gradeLayout = value?.findViewById(R.id.grade_linear)
        gradeText = value?.findViewById(R.id.grade)
        return value
    }

    @SuppressLint("SetTextI18n")
    private fun updateGrade() {
        val trainingUpgrades = TrainingRepository().countInProgressTraining()
        val trainAiRepository = TrainAiRepository()
        // trainingUpgrades is added to both counts, so the total == value check below holds
        // exactly when the active and in-progress TrainAi counts are equal.
        val total = trainAiRepository.countActiveTrainAi() + trainingUpgrades
        val value = trainAiRepository.countInProgressTrainAi() + trainingUpgrades
        var level = 1
        var segmentMax = 20
        // Level L spans values from (L-1)*L*10 up to (L+1)*L*10. Example: value 25 passes 20,
        // moves to level 2 with segmentMax 60 and stops there, so segmentMin is 20.
        while (value >= segmentMax) {
            level++
            segmentMax = (level + 1) * level * 10
        }
        val segmentMin = (level - 1) * level * 10
        val gradeLayout = gradeLayout
        if (gradeLayout != null) {
            // The level is split into base-3 digits, with one icon per unit. Example: level 14
            // gives num 0, num2 1, num3 1 and num4 2, so four icons: level_3, level_2, level_1,
            // level_1.
            val num = level / 27
            val num2 = level % 27 / 9
            val num3 = level % 9 / 3
            val num4 = level % 3
            val childCount = num + num2 + num3 + num4
            // Children are added or trimmed at the end until the count matches, so each getChildAt
            // below finds a view, and the casts assume every child of grade_linear is an
            // ImageView.
            if (gradeLayout.childCount < childCount) {
                for (i in 0 until childCount - gradeLayout.childCount) {
                    gradeLayout.addView(ImageView(requireContext()))
                }
            } else if (gradeLayout.childCount > childCount) {
                gradeLayout.removeViews(childCount, gradeLayout.childCount - childCount)
            }
            for (i in 0 until num) {
                (gradeLayout.getChildAt(i) as ImageView).setImageResource(R.drawable.ic_training_level_4)
            }
            for (j in 0 until num2) {
                (gradeLayout.getChildAt(j + num) as ImageView).setImageResource(R.drawable.ic_training_level_3)
            }
            for (k in 0 until num3) {
                (gradeLayout.getChildAt(k + num + num2) as ImageView).setImageResource(R.drawable.ic_training_level_2)
            }
            for (l in 0 until num4) {
                (gradeLayout.getChildAt(l + num + num2 + num3) as ImageView).setImageResource(R.drawable.ic_training_level_1)
            }
            gradeText?.text = "Lv $level"
        }
        // Once the counts match, start is disabled through the fragment's root view.
        if (total == value) {
            view?.findViewById<View>(R.id.start)?.isEnabled = false
        }
        // Value 25 at level 2 shows 5/40 and sets the progress to 5*1000/40 = 125. The span
        // segmentMax - segmentMin is 20*level, which is never zero.
        progressText?.text = "${value - segmentMin}/${segmentMax - segmentMin}"
        progressBar?.progress = (value - segmentMin) * 1000 / (segmentMax - segmentMin)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.desc_img -> {
                TrainingDescDialog2(requireContext()).show()
            }

            R.id.start -> {
                // AI ids are tried first, and training ids are used only when no AI id is pending.
                // If both lists are empty, the click has no effect.
                val aiIds = TrainAiRepository().listHighNumberPendingTrainAiIds()
                // Training ids belong to TrainActivity, which reports back with flag 64.
                val trainId = if (aiIds.isEmpty()) TrainingRepository().listPendingTrainingIds() else aiIds
                if (trainId.size > 0) {
                    // One id is picked uniformly at random. The flag and the target follow the
                    // chosen list: flag 32 with TrainAiActivity for AI ids, flag 64 with
                    // TrainActivity for training ids.
                    val nextInt = Random().nextInt(trainId.size)
                    val activity = activity
                    if (activity !is TransmitActivity) return
                    activity.addSendLongExtra("id", trainId[nextInt])
                    activity.addSendFlag(if (aiIds.isEmpty()) 64 else 32, true)
                    activity.launchActivity(if (aiIds.isEmpty()) TrainActivity::class.java else TrainAiActivity::class.java)
                }
            }
        }
    }

    /**
     * Rebuilds the list the way onViewInit does but passes it to updateItems instead of setData,
     * then scrolls to scrollToId if one is given.
     */
    fun reloadAndScrollTo(scrollToId: Long?) {
        trainAiList = TrainAiRepository().listTrainAiAbove317()
        sortByOrder(trainAiList!!)
        val active = TrainAiRepository().listActiveTrainAi()
        trainAiList?.addAll(active)
        recyclerView?.updateItems(trainAiList!!)
        recyclerView?.listener = this
        updateGrade()
        if (scrollToId != null) {
            // The loop does not stop at a match, so with duplicate ids the last matching row
            // decides where the scroll ends, and an id that is not found leaves the scroll as it
            // was.
            for (i in trainAiList!!.indices) {
                if (trainAiList!![i].id == scrollToId) {
                    recyclerView?.scrollToPosition(i)
                }
            }
        }
    }

}
