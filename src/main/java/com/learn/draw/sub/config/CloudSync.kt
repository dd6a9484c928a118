/*
 * Keeps local pictures, subjects and training records in step with a remote config. addListener
 * reads the "config" node of the realtime database once. ConfigListener then compares the remote
 * version numbers with local ones and, on the network pool, downloads the language file and the
 * versioned JSON that syncVersion applies to the repositories. syncVersion inserts missing
 * pictures and subjects, queues cover downloads for new subjects, applies the flag lists, and
 * stores the new version last. Separately, scheduleUpload and scheduleSkipReport push training
 * records and mark them done only when the remote call succeeds.
 */
package com.learn.draw.sub.config

import app.prefs.PrefUtil
import com.ixtafen.img_loader.thread.Priority
import com.ixtafen.img_loader.thread.ThreadPools
import com.ixtafen.util.HttpUtil
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.App
import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.helper.entity.Subject
import com.learn.draw.sub.helper.entity.Training
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.SubjectRepository
import com.learn.draw.sub.repository.TrainingRepository
import org.json.JSONObject
import java.io.File

object CloudSync {

    /**
     * Forwards to the private enqueueCoverDownload of the given instance, so callers outside the
     * object can queue a cover fetch; syncVersion passes CloudSync itself.
     */
    fun scheduleCoverDownload(sync: CloudSync, priority: Priority, subId: Long, fileName: String) {
        sync.enqueueCoverDownload(priority, subId, fileName)
    }

    /**
     * Public entry to buildPic through the given instance; it returns null when the JSON has no
     * content key.
     */
    fun parsePic(sync: CloudSync, id: Int, json: JSONObject, subId: Long?): Picture? {
        return sync.buildPic(id, json, subId)
    }

    /**
     * Callbacks raised by syncVersion; they run on the network-pool thread that applied the
     * change, not on the thread that called addListener.
     */
    interface SyncListener {
        fun onSubjectsUpdated()
        fun onPicsUpdated()
        fun onChosenChanged()
    }

    private fun enqueueCoverDownload(priority: Priority, subId: Long, fileName: String) {
        // The download runs off the calling thread, on the network pool at the given priority.
        ThreadPools.runNetwork(Runnable { downloadCover(fileName, subId) }, priority)
    }

    private fun downloadCover(fileName: String, subId: Long) {
        // Covers are kept under filesDir/cover, and mkdirs creates that folder on first use.
        val dir = File(App.instance.filesDir?.absolutePath + File.separator + "cover")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val coverFile = File(dir, fileName)
        val url = "${AppSettings.serverUrl}/v0/b/YOUR_PROJECT_ID.appspot.com/o/cover_res%2F$fileName?alt=media"
        // The subject row is touched only after a successful download, so a failed fetch leaves
        // coverPath as it was; the null check skips a subject that is no longer stored.
        if (HttpUtil.downloadFile(url, coverFile)) {
            val repo = SubjectRepository()
            val subject = repo.load(subId)
            subject?.coverPath = coverFile.absolutePath
            if (subject != null) {
                repo.update(subject)
            }
        }
    }

    private fun buildPic(id: Int, json: JSONObject, subId: Long?): Picture? {
        // A missing content key yields null, which both callers treat as nothing to save.
        if (json.opt("content") == null) {
            return null
        }
        val content = json.getString("content")
        val type = json.optInt("type", 0)
        val visibleDate = json.optInt("visibleDate", 0)
        
        // 根据类型设置标记位，属于主题的图片额外加 0x400
        var flags = 1
        // Worked example: type 0 gives 4, then or 0x20 gives 0x24, and 0x424 with a subject id;
        // type 1 gives 0x22 or 0x422; any other type keeps 1 and ends at 0x21 or 0x421.
        when (type) {
            0 -> flags = 4
            1 -> flags = 2
        }
        flags = flags or 0x20
        if (subId != null) {
            flags = flags or 0x400
        }
        
        return Picture(id, content, subId, flags, null, visibleDate)
    }

    fun parseSubject(id: Int, json: JSONObject): Subject {
        return Subject(
            id,
            1,
            json.optInt("bgColor", -1) or -0x1000000,
            json.optInt("btnColor", -1) or -0x1000000,
            json.optInt("coverColor", -1) or -0x1000000,
            json.optString("bannerBg", null),
            "gs://" + json.optString("path"),
            json.optInt("visibleDate", 0),
            json.optInt("count", 6)
        )
    }

    fun addListener(listener: SyncListener) {
        // Reads the config node once and keeps no listener attached, so later remote changes are
        // seen only when this is called again.
        FirebaseDatabase.getInstance().reference
            .child("config")
            .addListenerForSingleValueEvent(ConfigListener(listener))
    }

    class ConfigListener(private val listener: SyncListener) : ValueEventListener {
        override fun onCancelled(error: DatabaseError) {
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // An absent config node ends the check with nothing scheduled.
            if (dataSnapshot.value == null) return

            var remoteVersion: Long
            var langVersion: Long
            // Both numbers must arrive as Long; a missing or differently typed value throws, and
            // the catch drops the whole check, including the language step.
            try {
                remoteVersion = dataSnapshot.child("version").getValue() as Long
                langVersion = dataSnapshot.child("language").getValue() as Long
            } catch (e: Exception) {
                return
            }

            // The local version is an Int from prefs, widened here for comparison with the remote
            // Long.
            val localVersion = PrefUtil.getInt(App.instance, "version", 0)
            // The language file is fetched only when the remote number exceeds
            // AppSettings.instance.subjectNamesVersion.
            if (langVersion > AppSettings.instance.subjectNamesVersion) {
                val configDir = File(App.instance.filesDir, "config")
                val langFile = File(configDir, "language.json")
                ThreadPools.runNetwork(Runnable { downloadLanguage(langFile) }, 
                    com.ixtafen.img_loader.thread.Priority.FIREBASE_TASK)
            }
            
            // Example: local 3 and remote 5 schedules syncVersion with 3, which fetches
            // config/version3.json; an equal or higher local value skips the sync.
            if (localVersion < remoteVersion) {
                ThreadPools.runNetwork(Runnable { syncVersion(localVersion, listener, remoteVersion) }, 
                    com.ixtafen.img_loader.thread.Priority.FIREBASE_TASK)
            }
        }

        private fun downloadLanguage(langFile: File) {
            val url = "${AppSettings.serverUrl}/v0/b/YOUR_PROJECT_ID.appspot.com/o/config%2Flanguage.json?alt=media"
            // The config is reloaded only after a successful download, so a failure keeps the
            // names already loaded.
            if (HttpUtil.downloadFile(url, langFile)) {
                ConfigLoader.loadConfig(App.instance)
            }
        }
    }

    private fun syncVersion(localVersion: Int, listener: SyncListener, remoteVersion: Long) {
        // The file to fetch is keyed by the local version, not the remote one.
        val url = "${AppSettings.serverUrl}/v0/b/YOUR_PROJECT_ID.appspot.com/o/config%2Fversion${localVersion}.json?alt=media"
        // A failed fetch returns before the version is written, so the same local version is tried
        // again on the next check.
        val obj = HttpUtil.fetchJson(url) ?: return

        val pictureRepo = PictureRepository()
        val subjectRepo = SubjectRepository()

        // Subjects are handled inside this block as well, so a payload without pics adds no
        // subjects either.
        if (obj.opt("pics") != null) {
            val pics = obj.getJSONObject("pics")
            
            if (obj.opt("picsRange") != null) {
                val range = obj.getJSONArray("picsRange")
                var isSaved = false
                
                // The range is inclusive: [10, 12] checks ids 10, 11 and 12, skipping any already
                // stored or absent from pics.
                if (range.length() > 0) {
                    val from = range.getInt(0)
                    val to = range.getInt(1)
                    
                    if (from > to) {
                        // skip
                    } else {
                        for (i in from..to) {
                            val idStr = Integer.toString(i)
                            if (!pictureRepo.existsByNum(i) && pics.opt(idStr) != null) {
                                val picJson = pics.optJSONObject(idStr)
                                val pic = parsePic(CloudSync, i, picJson, null)
                                if (pic != null) {
                                    pictureRepo.save(pic)
                                    isSaved = true
                                }
                            }
                        }
                    }
                }
                
                // Listeners hear about pictures only if at least one was saved.
                if (isSaved) {
                    listener.onPicsUpdated()
                }
            }
            
            if (obj.opt("subjectsRange") != null && obj.opt("subjects") != null) {
                val range = obj.getJSONArray("subjectsRange")
                val subjects = obj.getJSONObject("subjects")
                var isSaved = false
                
                if (range.length() > 0) {
                    val from = range.getInt(0)
                    val to = range.getInt(1)
                    
                    if (from > to) {
                        // skip
                    } else {
                        for (i in from..to) {
                            val idStr = Integer.toString(i)
                            if (subjects.opt(idStr) != null) {
                                // An existing subject keeps its row. Only a new one is saved,
                                // given a cover download at HTTP_TASK priority, and counted toward
                                // onSubjectsUpdated.
                                var subId = subjectRepo.findIdByNum(i)
                                val subJson = subjects.getJSONObject(idStr)
                                
                                if (subId == null) {
                                    subId = subjectRepo.save(parseSubject(i, subJson))
                                    val coverPath = subJson.optString("path")
                                    scheduleCoverDownload(CloudSync, 
                                        com.ixtafen.img_loader.thread.Priority.HTTP_TASK, subId, coverPath)
                                    isSaved = true
                                }
                                
                                val count = subjectRepo.countBySubId(subId)
                                // Whenever the stored picture count for the subject differs from
                                // the expected count (default 6), the subject's pic id list is
                                // walked and missing pictures are saved with that subject id;
                                // these saves raise no callback.
                                if (count != subJson.optInt("count", 6)) {
                                    val subPics = subJson.optJSONArray("pics")
                                    if (subPics != null) {
                                        for (j in 0 until subPics.length()) {
                                            // A non-integer entry in the pic list is skipped
                                            // rather than ending the subject's loop.
                                            val pId = try {
                                                subPics.getInt(j)
                                            } catch (e: Exception) {
                                                continue
                                            }
                                            if (!pictureRepo.existsByNum(pId) && pics.opt(Integer.toString(pId)) != null) {
                                                val picJson = pics.optJSONObject(Integer.toString(pId))
                                                val pic = parsePic(CloudSync, pId, picJson, subId)
                                                if (pic != null) {
                                                    pictureRepo.save(pic)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                
                if (isSaved) {
                    listener.onSubjectsUpdated()
                }
            }
        }

        // The four flag lists below follow one pattern: unparsable entries are dropped, and an
        // empty array makes no repository call.
        if (obj.opt("illegalPics") != null) {
            val illegal = obj.getJSONArray("illegalPics")
            if (illegal.length() > 0) {
                val list = ArrayList<Int>()
                for (i in 0 until illegal.length()) {
                    try {
                        list.add(illegal.getInt(i))
                    } catch (e: Exception) {
                    }
                }
                pictureRepo.clearPickFlag(list)
            }
        }
        
        if (obj.opt("legalPics") != null) {
            val legal = obj.getJSONArray("legalPics")
            if (legal.length() > 0) {
                val list = ArrayList<Int>()
                for (i in 0 until legal.length()) {
                    try {
                        list.add(legal.getInt(i))
                    } catch (e: Exception) {
                    }
                }
                pictureRepo.setPickFlag(list)
            }
        }
        
        if (obj.opt("illegalSubjects") != null) {
            val illegal = obj.getJSONArray("illegalSubjects")
            if (illegal.length() > 0) {
                val list = ArrayList<Int>()
                for (i in 0 until illegal.length()) {
                    try {
                        list.add(illegal.getInt(i))
                    } catch (e: Exception) {
                    }
                }
                subjectRepo.clearActiveFlag(list)
            }
        }
        
        if (obj.opt("legalSubjects") != null) {
            val legal = obj.getJSONArray("legalSubjects")
            if (legal.length() > 0) {
                val list = ArrayList<Int>()
                for (i in 0 until legal.length()) {
                    try {
                        list.add(legal.getInt(i))
                    } catch (e: Exception) {
                    }
                }
                subjectRepo.setActiveFlag(list)
            }
        }
        
        if (obj.opt("chosen") != null) {
            val chosen = obj.getJSONArray("chosen")
            if (chosen.length() > 0) {
                val list = ArrayList<Int>()
                for (i in 0 until chosen.length()) {
                    try {
                        list.add(chosen.getInt(i))
                    } catch (e: Exception) {
                    }
                }
                // Listeners hear about chosen pictures only when toggleHidden reports a change.
                if (pictureRepo.toggleHidden(list)) {
                    listener.onChosenChanged()
                }
            }
        }
        
        // Written last, after all changes, preferring the payload's own version and falling back
        // to the remote config number; with no version key and remote 5, 5 is stored.
        PrefUtil.putInt(App.instance, "version", obj.optInt("version", remoteVersion.toInt()))
    }

    /**
     * Sends the training's name; isSkipPending is cleared and persisted only on success, so a
     * failed call leaves it set.
     */
    private fun reportSkip(data: Training) {
        val words = data.name
        if (RemoteApi.submitWords(words)) {
            data.isSkipPending = false
            TrainingRepository().updateTraining(data)
        }
    }

    /**
     * Same pattern: isUploaded becomes true and is saved only after submitTraining succeeds.
     */
    private fun uploadTraining(data: Training) {
        if (RemoteApi.submitTraining(data)) {
            data.isUploaded = true
            TrainingRepository().updateTraining(data)
        }
    }

    fun scheduleSkipReport(id: Long) {
        // The record is loaded on the calling thread, and an unknown id schedules nothing.
        val data = TrainingRepository().findTrainingById(id) ?: return
        ThreadPools.runNetwork(Runnable { reportSkip(data) }, com.ixtafen.img_loader.thread.Priority.HTTP_UPLOAD_TASK)
    }

    fun scheduleUpload(id: Long) {
        val data = TrainingRepository().findTrainingById(id) ?: return
        // An uploaded training is never uploaded twice.
        if (data.isUploaded) return
        ThreadPools.runNetwork(Runnable { uploadTraining(data) }, com.ixtafen.img_loader.thread.Priority.HTTP_UPLOAD_TASK)
    }
}
