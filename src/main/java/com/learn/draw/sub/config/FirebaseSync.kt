/*
 * Syncs drawing-training data with Firebase and the app's server. checkRemoteVersion reads a
 * version number once from Realtime Database, and when it is above the "pdVersion" preference a
 * network thread fetches a JSON of path entries, stores the new ones, downloads and loads
 * times.json, then saves the new version. uploadDraft sends an unfinished entry's PNG file and
 * byte data to Firebase Storage, marking the row as uploading first and clearing that flag if
 * either upload fails; a successful byte upload raises a per-number counter in a transaction.
 * fetchCountAsync downloads count.json on a network thread and reloads the counts.
 */
package com.learn.draw.sub.config

import android.annotation.SuppressLint

import com.ixtafen.img_loader.thread.Priority
import com.ixtafen.img_loader.thread.ThreadPools
import com.ixtafen.util.DebugLog
import com.ixtafen.util.HttpUtil
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.learn.draw.sub.App
import com.learn.draw.sub.AppSettings
import com.learn.draw.sub.helper.entity.TrainAi
import com.learn.draw.sub.repository.TrainAiRepository
import app.prefs.PrefUtil

import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date

object FirebaseSync {

    fun fetchCountAsync() {
        // Returns at once; the download runs on the network pool at HTTP task priority.
        ThreadPools.runNetwork({
            fetchCount()
        }, Priority.HTTP_TASK)
    }

    @SuppressLint("SimpleDateFormat")
    fun uploadDraft(id: Long) {
        // An unknown id returns silently, and a finished entry starts no upload.
        val data = TrainAiRepository().findTrainAiById(id) ?: return
        if (!data.isFinished) {
            ThreadPools.runNetwork({
                uploadImage(data)
            }, Priority.FIREBASE_TASK)
        }
    }

    fun checkRemoteVersion() {
        val ref: DatabaseReference = FirebaseDatabase.getInstance().reference
        // A single-value listener reads the node once and does not keep listening for later
        // changes.
        ref.child("perfect_draw/version2").addListenerForSingleValueEvent(VersionListener())
    }

    private class VersionListener : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            var rv: Long = 0
            try {
                // A missing or non-Long value becomes 0 through the safe cast, which never beats
                // the local default of 1, so nothing is imported.
                val data = dataSnapshot.value as? Long
                rv = data ?: 0
            } catch (e: Exception) {
                return
            }
            val remoteVer = rv.toInt()
            // With no saved version the local value is 1, so only a remote value of 2 or more
            // starts an import.
            val currentVer = PrefUtil.getInt(
                App.instance,
                "pdVersion",
                1
            )

            if (remoteVer > currentVer) {
                //有新的配置
                ThreadPools.runNetwork({
                    // The download and the database writes run on the network pool, off the
                    // listener's callback thread.
                    applyRemoteConfig(remoteVer)
                }, Priority.FIREBASE_TASK)
            }
        }

        override fun onCancelled(error: DatabaseError) {}

        private fun applyRemoteConfig(remoteVer: Int) {
            // A null fetch returns before the version is saved, so the next check tries again.
            val json = HttpUtil.fetchJson(
                "${AppSettings.serverUrl}/v0/b/YOUR_PROJECT_ID.appspot.com/o/perfect_draw%2Fconfig%2Fperfect_draw.json?alt=media"
            ) ?: return

            //load new path jsons
            val repository = TrainAiRepository()
            // Example: with stored numbers {5, 6, 7} the minimum is 5, so JSON keys "3", "6" and
            // "9" add only 9.
            val startNum = repository.findMinTrainAiNumber()
            val ids = repository.listAllTrainAiNumbers()
            try {
                val iter = json.keys()
                while (iter.hasNext()) {
                    val key = iter.next()
                    // A key that is not an integer throws here and jumps to the catch; entries
                    // saved earlier in this loop stay saved.
                    val num = key.toInt()
                    // Only numbers above the smallest stored one and not stored yet are added, and
                    // each entry gets state 32.
                    if (num > startNum && !ids.contains(num)) {
                        val trainAi = TrainAi()
                        trainAi.number = num
                        trainAi.state = 32
                        trainAi.drawPath = json.getString(key)
                        repository.saveTrainAi(trainAi)
                    }
                }

                //download new times.json
                val filesDir = App.instance.filesDir

                val timesDir = File(filesDir, "config")
                val timesDst = File(timesDir, "times.json")
                // If this download reports failure the times step is skipped, but the version
                // below is still saved.
                if (HttpUtil.downloadFile(
                        "${AppSettings.serverUrl}/v0/b/YOUR_PROJECT_ID.appspot.com/o/perfect_draw%2Fconfig%2Ftimes.json?alt=media",
                        timesDst
                    )
                ) {
                    // A file that does not parse returns before the version is saved.
                    val times = JsonReader.readJsonObject(timesDst) ?: return
                    ConfigLoader.loadTimes(times)
                }
            } catch (e: Exception) {
                // Errors are logged and the version is not saved, so this import runs again next
                // time.
                e.printStackTrace()
                return
            }

            //update local version
            PrefUtil.putInt(App.instance, "pdVersion", remoteVer)
        }
    }


    private fun fetchCount() {
        val filesDir = App.instance.filesDir ?: return
        val timesDir = File(filesDir, "config")
        // The config directory is created so the download has a parent folder to write into.
        if (!timesDir.exists()) timesDir.mkdirs()
        val url = "${AppSettings.serverUrl}/perfect_draw/count.json"
        val dst = File(timesDir, "count.json")
        // Counts are reloaded only when the download reports success.
        if (HttpUtil.downloadFile(url, dst)) {
            ConfigLoader.loadCounts()
        }
    }

    private fun uploadImage(data: TrainAi) {
        // The uploading flag is stored before any network call starts.
        data.isUploading = true
        val repository = TrainAiRepository()
        repository.updateTrainAi(data)
        val storage = FirebaseStorage.getInstance()
            .getReference("perfect_draw")
        val day = SimpleDateFormat("yy_MM_dd").format(Date())
        // Files are grouped by entry number, then by the upload day in yy_MM_dd form, then by
        // module name and index.
        val path = "${data.number}/$day/${data.moduleName}_${data.index}"
        // The image and byte uploads run independently; only the byte upload has a success
        // handler, so the counter rises whenever that part succeeds, whatever happens to the
        // image.
        storage.child("images/$path.png")
            .putStream(FileInputStream(File(data.imagePath)))
            .addOnFailureListener { e -> onUploadFailed(data, e) }
        storage.child("imgData/$path.bt")
            .putBytes(data.imageBytes)
            .addOnFailureListener { e -> onUploadFailed(data, e) }
            .addOnSuccessListener { taskSnapshot -> onUploadSucceeded(data, taskSnapshot) }
    }

    private fun onUploadFailed(data: TrainAi, e: Exception) {
        // Called once per failed upload, so when both fail the row is updated twice.
        data.isUploading = false
        val repository = TrainAiRepository()
        repository.updateTrainAi(data)
    }

    private fun onUploadSucceeded(data: TrainAi, taskSnapshot: UploadTask.TaskSnapshot) {
        val key = data.number.toString()
        // The counter lives at perfect_draw/count/<number>.
        val db: DatabaseReference = FirebaseDatabase.getInstance().getReference("perfect_draw/count")
        val countRef = db.child(key)
        countRef.runTransaction(
            object : Transaction.Handler {
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    // A missing or non-Long value counts as 0, so the first success writes 1;
                    // Firebase may run this handler again with fresher data if another client
                    // writes first.
                    val value = currentData.value as? Long
                    var count = value ?: 0L
                    count++
                    currentData.value = count
                    return Transaction.success(currentData)
                }

                override fun onComplete(
                    databaseError: DatabaseError?,
                    committed: Boolean,
                    currentData: DataSnapshot?
                ) {
                    // Errors are only logged and the increment is not retried.
                    if (databaseError != null) {
                        DebugLog.info(
                            "FireStorageUtilTag",
                            "onCancelled",
                            databaseError.message
                        )
                    }
                }
            })
    }
}
