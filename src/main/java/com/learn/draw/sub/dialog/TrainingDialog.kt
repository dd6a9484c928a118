/*
 * Shows a training result with its title and image and lets the user go back (action 0) or replay
 * (action 28). The dialog closes after either choice. bindTrain fills the views from a Training
 * before the dialog is shown.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.helper.entity.Training
import com.my.fast.scan.R

class TrainingDialog(context: Context) : BaseDialog(context), View.OnClickListener {
    private val titleView: TextView
    private val imageView: ImageView

    init {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.dialog_training, null)
        this.titleView = view.findViewById<View>(R.id.title) as TextView
        this.imageView = view.findViewById<View>(R.id.img) as ImageView
        view.findViewById<View>(R.id.back)!!.setOnClickListener(this)
        view.findViewById<View>(R.id.replay)!!.setOnClickListener(this)
        addContentView(view, ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.dimen_316dp), -2))
    }

    fun bindTrain(train: Training): TrainingDialog {
        // The title comes from the shared string map, looked up by titleKey. A null map throws
        // here, and a missing key leaves the title empty.
        titleView.text = AppSettings.instance.stringMap!![train.titleKey]
        // The file is decoded synchronously on the calling thread. If it cannot be decoded, the
        // result is null and the image view is cleared.
        val bmp: Bitmap? = BitmapFactory.decodeFile(train.imagePath)
        imageView.setImageBitmap(bmp)
        return this
    }

    public override fun onClick(view: View?) {
        when (view?.id) {
            R.id.back -> {
                listener?.onDialogAction(0)
            }
            R.id.replay -> {
                listener?.onDialogAction(28)
            }
            else -> {
            }
        }
        this.dismiss()
    }
}
