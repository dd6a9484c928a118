/*
 * Builds the popup shown for an existing picture, with an image preview and buttons for delete,
 * collect, share, new, cancel and continue. Callers chain the setters after construction to hide
 * or preset buttons and to load the preview. A tap reports a numeric action to the listener and
 * then dismisses the dialog. The one exception is collect, which toggles its selected state,
 * reports the action and leaves the dialog open.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.prefs.PrefUtil
import com.my.fast.scan.R

class ContinuePicDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    /**
     * Kept so hideDelete can change this button's visibility after init.
     */
    private val deleteButton:View
    private val collectButton:View
    private val shareButton:View
    private val newAddButton:View
    private val imageView:ImageView

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.dialog_continue_pic, null)
        root.findViewById<View>(R.id.delete)!!.setOnClickListener(this)
        root.findViewById<View>(R.id.collect)!!.setOnClickListener(this)
        root.findViewById<View>(R.id.new_add)!!.setOnClickListener(this)
        root.findViewById<View>(R.id.share)!!.setOnClickListener(this)
        root.findViewById<View>(R.id.cancel)!!.setOnClickListener(this)
        root.findViewById<View>(R.id.continue_)!!.setOnClickListener(this)
        // Looked up a second time to keep a reference; if the layout lacks any of these IDs, the
        // !! throws during construction.
        deleteButton = root.findViewById<View>(R.id.delete)!!
        collectButton = root.findViewById<View>(R.id.collect)!!
        shareButton = root.findViewById<View>(R.id.share)!!
        newAddButton = root.findViewById<View>(R.id.new_add)!!
        imageView = root.findViewById<ImageView>(R.id.img)!!
        imageView.setOnClickListener(this)
        // The width comes from a dimension resource and the height wraps the content.
        addContentView(root, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun hideDelete(): ContinuePicDialog {
        // INVISIBLE keeps the button's space in the row, unlike the GONE used by the other
        // setters.
        deleteButton.visibility = View.INVISIBLE
        return this
    }

    /**
     * A null argument removes the collect button from the layout, and a Boolean sets its selected
     * look.
     */
    fun setCollectSelected(selected: Boolean?): ContinuePicDialog {
        when (selected) {
            null -> collectButton.visibility = View.GONE
            else -> collectButton.isSelected = selected
        }
        return this
    }

    fun setImagePath(path:String): ContinuePicDialog {
        // Decodes the whole file synchronously on the calling thread; if decoding fails,
        // decodeFile returns null and the preview is cleared.
        val bitmap = BitmapFactory.decodeFile(path)
        imageView.setImageBitmap(bitmap)
        return this
    }

    fun setShareVisible(visible:Boolean): ContinuePicDialog {
        // This only ever hides the button, so passing true leaves an earlier hide in place.
        if (!visible) shareButton.visibility = View.GONE
        return this
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.delete -> listener?.onDialogAction(8)
            R.id.collect -> {
                collectButton.isSelected = !collectButton.isSelected
                listener?.onDialogAction(11)
                // Returns early so the dialog stays open for more collect toggles.
                return
            }
            R.id.new_add -> listener?.onDialogAction(10)
            R.id.share -> listener?.onDialogAction(9)

            R.id.continue_, R.id.img -> {
                listener?.onDialogAction(12)
                // Tapping continue or the preview records that the continue tip has been shown.
                PrefUtil.putBoolean(context, "isShowedContinueTip", true)
            }
        }
        // Reached by every tap except collect, including cancel, which reports nothing.
        dismiss()
    }

}
