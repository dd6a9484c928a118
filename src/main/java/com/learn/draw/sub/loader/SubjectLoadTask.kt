package com.learn.draw.sub.loader

import android.widget.ImageView
import com.ixtafen.img_loader.thread.Priority
import com.ixtafen.util.HttpUtil
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.config.BitmapSaver
import com.learn.draw.sub.helper.entity.Subject
import com.learn.draw.sub.repository.SubjectRepository
import java.io.File
import view.target.ViewTarget

class SubjectLoadTask(private val subject: Subject, imgView: ImageView) : ViewTarget(imgView) {
    private val priority: Priority
    private val filePath: String
    init {
        if (subject.path.startsWith("gs://")) {
            priority = Priority.FIREBASE_TASK
            filePath =
                imgView.context.filesDir.absolutePath + File.separator + "cover" + File.separator + subject.path.substring(
                    5
                )
        } else if (subject.path.startsWith("local://")) {
            priority = Priority.LOCAL_IMG_TASK
            filePath =
                imgView.context.filesDir.absolutePath + File.separator + "cover" + File.separator + subject.path.substring(
                    8
                )
        } else {
            priority = Priority.RUN_NOW
            filePath = subject.path
        }
        bind()
    }
    override fun getKey(): String {
        return filePath
    }

    override fun isCacheable(): Boolean {
        return priority == Priority.FIREBASE_TASK
    }

    override fun getPriority(): Priority {
        return priority
    }

    override fun load() {
        if (subject.path.startsWith("gs://")) {
            val file = File(filePath)
            val destPath = subject.path.substring(5)
            // The %2F is an encoded slash, so the object requested is cover_res/ followed by
            // destPath.
            val url =
                "${AppSettings.serverUrl}/v0/b/your-project-id.appspot.com/o/cover_res%2F${destPath}?alt=media"
            // Because of short-circuiting, tryLoadPath runs only after a successful download, and
            // preView is stored only if both steps succeed.
            if (HttpUtil.downloadFile(url, file) && tryLoadPath(filePath)) {
                subject.preView = filePath
                SubjectRepository().update(subject)
            }
        } else if (subject.path.startsWith("local://")) {
            // The copy's result is not checked here. Whether the file loads decides whether
            // preView is stored.
            BitmapSaver.copyAsset(view.context, "cover/" + subject.path.substring(8), filePath)
            if (tryLoadPath(filePath)) {
                subject.preView = filePath
                SubjectRepository().update(subject)
            }
        } else {
            // Plain paths are only loaded, and nothing is written back to the repository.
            tryLoadPath(filePath)
        }
    }

}
