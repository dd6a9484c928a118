/*
 * Lists subjects grouped by calendar month, and gives each month three adapter rows: a title, a
 * nested SubjectsRecyclerView of that month's subjects, and a thin divider. Nothing shows until
 * setData runs. It resets months, fills it through groupByMonth, then installs MonthAdapter and
 * one SectionDecoration. Adapter positions and callback rows both map to a month by dividing by
 * three. Nested views report clicks and scroll offsets back through SubjectCoverListener. The
 * offset is kept in MonthData, so a rebound month row gets its scroll position back.
 */
package com.learn.draw.sub.view.recycler

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.learn.draw.sub.listener.SubjectClickListener
import com.learn.draw.sub.listener.SubjectCoverListener
import com.learn.draw.sub.helper.entity.Subject
import com.my.fast.scan.R
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class SubjectListRecyclerView : RecyclerView, SubjectCoverListener {
    /**
     * These are the view types that getItemViewType returns for positions whose remainder by 3 is
     * 0, 1 and 2.
     */
    companion object {
        private const val TYPE_MONTH_TITLE = 1
        private const val TYPE_MONTH = 2
        private const val TYPE_MONTH_LINE = 3
    }

    /**
     * groupByMonth fills this in subject order. It stays null until setData runs, and both the
     * adapter and the callbacks read it.
     */
    private var months: ArrayList<MonthData>? = null
    private var subjects: ArrayList<Subject>? = null
    /**
     * This is the base gap. The month title is padded on its left by twice this value.
     */
    private var spacing: Int = resources.getDimensionPixelOffset(R.dimen.dimen_8dp)
    var listener: SubjectClickListener? = null

    /**
     * Every constructor sets a vertical LinearLayoutManager. No adapter exists until setData.
     */
    constructor(context: Context) : super(context) {
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
    }


    private fun groupByMonth() {
        // With no subjects, months stays the empty list that setData just created, so the adapter
        // reports zero rows.
        if (subjects.isNullOrEmpty()) {
            return
        }
        // A GMT calendar keeps a whole-day timestamp on its own day. A local zone west of GMT
        // would move midnight GMT into the previous day, and possibly into the previous month.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        var currMonth = -1
        var currYear = -1
        var lastMonthData: MonthData? = null
        var i = 0
        val len = subjects!!.size
        while (i < len) {
            var time = subjects!![i].visibleDate
            // 若为0，按2018年9月19日处理
            if (time == 0) time = 17793
            // time 以天为单位
            calendar.timeInMillis = time * 86400000L
            // Only the previous subject's month and year are compared. A month that reappears
            // after a different month starts a new group.
            if (currMonth == calendar.get(Calendar.MONTH) && currYear == calendar.get(Calendar.YEAR)) {
                lastMonthData?.subjects?.add(subjects!![i])
            } else {
                currMonth = calendar.get(Calendar.MONTH)
                currYear = calendar.get(Calendar.YEAR)
                // The title joins the year, the year suffix string and the locale's full month
                // name, with no spaces between them.
                lastMonthData = MonthData(
                    calendar.get(Calendar.YEAR).toString() + resources.getString(R.string.subject_list_year) + calendar.getDisplayName(
                        Calendar.MONTH, Calendar.LONG, Locale.getDefault()
                    ), ArrayList(), 0
                )
                lastMonthData.subjects.add(subjects!![i])
                months?.add(lastMonthData)
            }
            ++i
        }
    }

    override fun onSubjectClick(
        index: Int,
        row: Int,
        view: View?,
        left: Int,
        top: Int,
        width: Int,
        height: Int
    ) {
        if (row < 0) {
            return
        }
        // Dividing by three turns row into a month index, matching the three rows per
        // month. index points into that month's subjects.
        val monthGroup = row / 3
        // Rows past the last month are ignored. With two months, row 7 gives group 2, which is out
        // of range, so the click is dropped.
        if (monthGroup >= (months?.size ?: 0)) {
            return
        }
        val subject = months?.get(monthGroup)?.subjects?.get(index)
        if (subject != null && view != null) {
            listener?.onSubjectClick(subject.id, view, left, top, width, height)
        }
    }

    override fun onRowScrolled(offset: Int, row: Int) {
        if (row < 0) {
            return
        }
        // Uses the same row-to-month mapping as onSubjectClick, so row 4 stores its offset in the
        // second month.
        val monthGroup = row / 3
        if (monthGroup >= (months?.size ?: 0)) {
            return
        }
        // The offset is only stored here. It takes effect the next time onBindViewHolder passes it
        // to that month's SubjectsHolder.
        months?.get(monthGroup)?.offset = offset
    }


    private inner class SectionDecoration : ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
            val postition = parent.getChildAdapterPosition(view)
            if (postition < 0) {
                return
            }
            outRect.left = 0
            outRect.right = 0
            // Titles get 18dp above and 6dp below. The nested list row gets no extra space, and
            // the divider gets 6dp above it.
            when (adapter?.getItemViewType(postition)) {
                TYPE_MONTH_TITLE -> {
                    outRect.top = resources.getDimensionPixelSize(R.dimen.dimen_18dp)
                    outRect.bottom = resources.getDimensionPixelSize(R.dimen.dimen_6dp)
                }
                TYPE_MONTH -> {
                    outRect.top = 0
                    outRect.bottom = 0
                }
                TYPE_MONTH_LINE -> {
                    outRect.top = resources.getDimensionPixelSize(R.dimen.dimen_6dp)
                    outRect.bottom = 0
                }
            }
        }
    }

    private inner class TitleHolder(itemView: View) : ViewHolder(itemView) {

        private val titleView: TextView = itemView as TextView

        fun bindTitle(text: String) {
            titleView.text = text
        }
    }

    private inner class SubjectsHolder(itemView: View) : ViewHolder(itemView) {
        private val subjectsView: SubjectsRecyclerView = itemView as SubjectsRecyclerView

        fun bind(subjects: ArrayList<Subject>, offset: Int) {
            subjectsView.holder = this
            subjectsView.setData(subjects, offset)
        }
    }

    private inner class MonthAdapter : Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Any view type not matched here falls through to the divider view created below.
            when (viewType) {
                TYPE_MONTH_TITLE -> {
                    val tv = TextView(context)
                    tv.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                    tv.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimensionPixelSize(R.dimen.dimen_18sp).toFloat()
                    )
                    tv.setPadding(spacing * 2, 0, 0, 0)
                    return TitleHolder(tv)
                }
                TYPE_MONTH -> {
                    val month = SubjectsRecyclerView(context)
                    month.layoutParams = LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT
                    )
                    month.mSubjectListener = this@SubjectListRecyclerView
                    return SubjectsHolder(month)
                }
            }
            val view = View(context)
            // The divider is opaque grey, full width and 1dp tall.
            view.setBackgroundColor(Color.argb(0xFF, 0xE4, 0xE4, 0xE4))
            view.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.dimen_1dp)
            )
            return SpacerHolder(view)
        }

        override fun getItemViewType(position: Int): Int {
            // Example: position 4 leaves remainder 1, so it is a month row for month 4 / 3 = 1,
            // the second month.
            return when (position % 3) {
                0 -> {
                    TYPE_MONTH_TITLE
                }
                1 -> {
                    TYPE_MONTH
                }
                else -> {
                    TYPE_MONTH_LINE
                }
            }
        }


        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Divider rows hold no data, so they are not bound.
            if (holder is TitleHolder) {
                holder.bindTitle(months!![position / 3].monthText)
            } else if (holder is SubjectsHolder) {
                holder.bind(months!![position / 3].subjects, months!![position / 3].offset)
            }
        }

        override fun getItemCount(): Int {
            // The trailing divider is left out. Two months give 2 * 3 - 1 = 5 rows: title, list,
            // divider, title, list.
            return if (months != null && months!!.size == 0) {
                0
            } else months!!.size * 3 - 1
        }
    }

    private inner class SpacerHolder(itemView: View) : ViewHolder(itemView)

    /**
     * offset holds the last scroll offset reported for this month's row. It starts at 0.
     */
    private data class MonthData(
        val monthText: String,
        val subjects: ArrayList<Subject>,
        var offset: Int
    )

    /**
     * months must be reset before grouping, and grouping must finish before the adapter is
     * created. A SectionDecoration is added only once.
     */
    fun setData(subjects: ArrayList<Subject>) {
        this.subjects = subjects
        months = ArrayList()
        groupByMonth()
        adapter = MonthAdapter()
        if (itemDecorationCount == 0) {
            addItemDecoration(SectionDecoration())
        }
    }

}
