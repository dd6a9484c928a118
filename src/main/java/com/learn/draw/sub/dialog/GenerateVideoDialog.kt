/*
 * Shows video generation progress as a bar and a percentage label in a wrap-sized dialog. The
 * caller creates it, shows it and then pushes values through setProgress as work advances. A tap
 * outside does not close it.
 */
package com.learn.draw.sub.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.learn.draw.sub.widget.ProgressVideoView
import com.my.fast.scan.R

class GenerateVideoDialog(context: Context) : BaseDialogWithShowListener(context) {

    private var progressText:TextView
    private var videoProgress:ProgressVideoView

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(R.layout.dialog_generate_video, null)
        progressText = root.findViewById<TextView>(R.id.progress_text)!!
        videoProgress = root.findViewById<ProgressVideoView>(R.id.video_progress)!!
        setCanceledOnTouchOutside(false)
        // Key events are passed to ignoreKeyEvent before default handling.
        setOnKeyListener(::ignoreKeyEvent)
        addContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun ignoreKeyEvent(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    /**
     * Sends the raw value to the progress view and shows a tenth of it as the label. For example,
     * 550 shows "55%", and integer division makes 559 show "55%" as well.
     */
    fun setProgress(progress: Int) {
        videoProgress.setProgress(progress)
        progressText.text = "${progress/10}%"
    }

}
