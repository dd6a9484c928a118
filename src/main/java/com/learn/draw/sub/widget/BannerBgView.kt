/*
 * Paints a solid colour with a repeating bitmap pattern over the whole view. setData records the
 * colour and pattern name, drops the old pattern and calls loadShader. loadShader decodes a cached
 * file from the banner_shader folder under filesDir or, when that fails, downloads it on a network
 * thread. The download path posts the finished shader back to the UI thread. There bitmapName, the
 * one piece of shared state, is checked so that a result for an earlier name is thrown away.
 */
package com.learn.draw.sub.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.ixtafen.img_loader.thread.Priority
import com.ixtafen.img_loader.thread.ThreadPools
import com.ixtafen.util.HttpUtil
import java.io.File

class BannerBgView : View {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private var bitmapName: String? = null
    private val paint = Paint().apply {
        style = Paint.Style.FILL
    }

    private var bgColor = Color.WHITE

    private fun loadShader(name: String) {
        val dir = File(context.filesDir, "banner_shader")
        if (!dir.exists()) {
            dir.mkdir()
        }
        val file = File(dir, name)
        // A file that exists but cannot be decoded also gives null, so it is downloaded again over
        // the same path.
        val bitmap = if (file.exists()) {
            BitmapFactory.decodeFile(file.absolutePath)
        } else null

        if (bitmap != null) {
            paint.shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        } else {
            ThreadPools.runNetwork({
                downloadShader(name, file, this)
            }, Priority.FIREBASE_TASK)
        }
        // When a download was started, this repaints with the colour only; the pattern shows after
        // the posted callback invalidates.
        invalidate()
    }

    /**
     * Runs on a network thread. The shader is built here, but it is set and invalidate is posted to
     * the UI thread, because invalidate must be called there. A stale name is ignored.
     */
    private fun downloadShader(name: String, file: File, view: BannerBgView) {
        val isSuccess = HttpUtil.downloadFile(
            "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/banner_bg%2F" + name + "?alt=media",
            file
        )
        if (isSuccess) {
            val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return
            val shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            view.post {
                if (view.bitmapName == name) {
                    view.paint.shader = shader
                    refreshView(view)
                }
            }
        }
    }

    private fun refreshView(view: BannerBgView) {
        view.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas ?: return
        canvas.drawColor(bgColor)
        // The tiled pattern covers the full canvas on top of the colour, so transparent pattern
        // pixels let bgColor show through.
        if (paint.shader != null) {
            canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), paint)
        }
    }

    fun setData(color: Int, bitmapName: String?) {
        bgColor = color
        this.bitmapName = bitmapName
        paint.shader = null
        if (bitmapName != null) {
            loadShader(bitmapName)
        } else {
            invalidate()
        }
    }
}
