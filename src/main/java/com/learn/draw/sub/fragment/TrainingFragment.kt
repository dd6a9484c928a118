package com.learn.draw.sub.fragment

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.prefs.PrefUtil
import com.ixtafen.transmit.TransmitActivity
import com.learn.draw.sub.activity.TrainActivity
import com.learn.draw.sub.listener.ItemClickListener
import com.learn.draw.sub.listener.DialogActionListener
import com.learn.draw.sub.dialog.TrainingDescDialog
import com.learn.draw.sub.dialog.TrainingDialog
import com.learn.draw.sub.helper.entity.Training
import com.learn.draw.sub.repository.TrainingRepository
import com.learn.draw.sub.view.recycler.TrainingRecyclerView
import com.my.fast.scan.R
import java.util.Collections
import java.util.Random

class TrainingFragment : BaseFragment(), ItemClickListener, DialogActionListener, View.OnClickListener {

    private var recyclerView: TrainingRecyclerView? = null
    private var trainingList: List<Training>? = null
    private var currentPos = 0
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null
    private var gradeText: TextView? = null
    private var gradeLayout: LinearLayout? = null

    /**
     * Sorts in place by each item's name position in the comma-separated "order_word" preference.
     */
    private fun sortByOrder(list: List<Training>) {
        val order = PrefUtil.getString(requireContext(), "order_word", "")
            .split(",")
        Collections.sort(list) { o1, o2 ->
            var pos1 = order.indexOf(o1.name)
            var pos2 = order.indexOf(o2.name)
            // Items absent from the preference go after every listed one.
            if (pos1 == -1) pos1 = order.size
            if (pos2 == -1) pos2 = order.size
            // Items with isImage move 10000 ahead, so they lead while the preference has fewer than
            // 10000 entries. Example: with order a,b, a flagged b gives -9999 and an unlisted
            // unflagged item gives 2.
            val pos11 = if (o1.isImage) pos1 - 10000 else pos1
            val pos22 = if (o2.isImage) pos2 - 10000 else pos2
            // Collections.sort is stable, so ties keep repository order.
            pos11 - pos22
        }
    }

    override fun onItemClick(position: Int) {
        val training = trainingList!![position]
        // Items with isImage open TrainingDialog first, and others launch TrainActivity at once.
        if (training.isImage) {
            val trainingDialog = TrainingDialog(requireContext())
            trainingDialog.bindTrain(training).setListener(this).show()
            // onDialogAction(28) reads this to launch the item chosen here.
            currentPos = position
        } else {
            val activity = activity
            if (activity !is TransmitActivity) return
            activity.addSendLongExtra("id", training.id)
            activity.addSendFlag(64, true)
            activity.launchActivity(TrainActivity::class.java)
        }
    }

    override fun onDialogAction(code: Int): Boolean {
        if (code == 28) {
            val training = trainingList!![currentPos]
            val activity = activity
            if (activity !is TransmitActivity) return true
            activity.addSendLongExtra("id", training.id)
            activity.addSendFlag(64, true)
            activity.launchActivity(TrainActivity::class.java)
            return true
        }
        // Every code, handled or not, returns true.
        return true
    }

    override fun onViewInit() {
        trainingList = TrainingRepository().listActiveTraining()
        sortByOrder(trainingList!!)
        recyclerView?.setData(trainingList!!)
        recyclerView?.listener = this
        updateGrade()
    }

    override fun createContentView(): View {
        val value = getInflater()!!.inflate(R.layout.fragment_training, null)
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
        // Level and progress count the training rows that this list shows and starts.
        val trainingRepository = TrainingRepository()
        val total = trainingList?.size ?: 0
        val value = trainingRepository.countInProgressTraining()
        var level = 1
        var segmentMax = 20
        // Level L spans from (L-1)*L*10 up to (L+1)*L*10. Example: value 75 is level 3, showing
        // "15/60" and progress 250 out of 1000.
        while (value >= segmentMax) {
            level++
            segmentMax = (level + 1) * level * 10
        }
        val segmentMin = (level - 1) * level * 10
        val gradeLayout = gradeLayout
        if (gradeLayout != null) {
            // Icons are the base-3 digits of the level, largest first. Example: level 14 gives one
            // level_3, one level_2 and two level_1 icons.
            val num = level / 27
            val num2 = level % 27 / 9
            val num3 = level % 9 / 3
            val num4 = level % 3
            val childCount = num + num2 + num3 + num4
            // Children are resized to the icon count before images are set, so every getChildAt
            // index exists.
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
        // Start is only disabled here, never re-enabled.
        if (total == value) {
            view?.findViewById<View>(R.id.start)?.isEnabled = false
        }
        progressText?.text = "${value - segmentMin}/${segmentMax - segmentMin}"
        progressBar?.progress = (value - segmentMin) * 1000 / (segmentMax - segmentMin)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.desc_img -> {
                TrainingDescDialog(requireContext()).show()
            }

            R.id.start -> {
                val trainId = TrainingRepository().listPendingTrainingIds()
                // An empty pending list launches nothing, and otherwise one id is picked at
                // random.
                if (trainId.size > 0) {
                    val nextInt = Random().nextInt(trainId.size)
                    val activity = activity
                    if (activity !is TransmitActivity) return
                    activity.addSendLongExtra("id", trainId[nextInt])
                    activity.addSendFlag(64, true)
                    activity.launchActivity(TrainActivity::class.java)
                }
            }
        }
    }

    fun reloadAndScrollTo(scrollToId: Long?) {
        trainingList = TrainingRepository().listActiveTraining()
        sortByOrder(trainingList!!)
        recyclerView?.updateItems(trainingList!!)
        recyclerView?.listener = this
        updateGrade()
        if (scrollToId != null) {
            // The loop has no break, so the last match wins, and no match leaves the scroll as it
            // was.
            for (i in trainingList!!.indices) {
                if (trainingList!![i].id == scrollToId) {
                    recyclerView?.scrollToPosition(i)
                }
            }
        }
    }
}
