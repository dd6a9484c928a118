/*
 * Imports subjects and pictures from a JSON catalog into the two repositories, and applies a list
 * of hidden pictures. parsePics walks subject numbers from start to end and saves any subject that
 * is not stored yet. It then adds only those pictures whose numbers are absent from the picture
 * repository, so a second run on the same data skips pictures already stored. parsePic and
 * parseSubject map single JSON objects to entities.
 */
package com.learn.draw.sub.config

import com.learn.draw.sub.helper.entity.Picture
import com.learn.draw.sub.helper.entity.Subject
import com.learn.draw.sub.repository.PictureRepository
import com.learn.draw.sub.repository.SubjectRepository
import org.json.JSONObject

object PicParser {
    /**
     * Non-integer entries in "chosen" are dropped. An empty or absent array means toggleHidden is
     * not called.
     */
    fun parseChosen(root: JSONObject) {
        val list = PictureRepository()
        if (root.opt("chosen") != null) {
            val array = root.getJSONArray("chosen")
            if (array.length() > 0) {
                val num = ArrayList<Int>()
                for (m in 0 until array.length()) {
                    try {
                        num.add(array.getInt(m))
                    } catch (e: Exception) {
                    }
                }
                list.toggleHidden(num)
            }
        }
    }

    fun parsePics(root: JSONObject) {
        val subjects = SubjectRepository()
        val pictures = PictureRepository()
        val jPics = root.optJSONObject("pics") ?: return
        val jSubjects = root.optJSONObject("subjects") ?: return
        // Missing bounds default to 0, so only subject "0" is looked at. A start greater than end
        // processes nothing.
        var start = jSubjects.optInt("start")
        val end = jSubjects.optInt("end")
        while (start <= end) {
                val iS = start.toString()
                if (jSubjects.opt(iS) != null) {
                    val jSubject = jSubjects.getJSONObject(iS)
                    var subId = subjects.findIdByNum(start)
                    if (subId == null) {
                     subId= subjects.save(parseSubject(start, jSubject))
                    }
                    // Pictures are scanned only when the value from countBySubId differs from the
                    // subject's "count" (default 6). A subject that already matches its count is
                    // skipped.
                    if (subjects.countBySubId(subId) != jSubject.optInt("count", 6)) {
                        val jPicArray = jSubject.optJSONArray("pics")
                        if (jPicArray != null) {
                            for (m in 0 until jPicArray.length()) {
                                val mNum = try {
                                    jPicArray.getInt(m)
                                } catch (e: Exception) {
                                    continue
                                }
                                // A picture is saved only if its number is new and present in
                                // "pics". If parsePic returns null, the picture is skipped.
                                if (!pictures.existsByNum(mNum) && jPics.opt(mNum.toString()) != null) {
                                    val jPic = jPics.optJSONObject(mNum.toString())
                                    pictures.save(
                                        parsePic(mNum, jPic, subId)
                                            ?: continue
                                    )
                                }
                            }
                        }
                    }
                }
            // Breaking before the increment avoids Int overflow when end is Int.MAX_VALUE. For
            // example, start 1 and end 3 visit 1, 2 and 3.
            if (start == end) break
            start++
        }
    }

    /**
     * Returns null when "content" is absent.
     */
    private fun parsePic(num: Int, jPic: JSONObject, subId: Long?): Picture? {
        if (jPic.opt("content") == null) return null
        val content = jPic.getString("content")
        val type = jPic.optInt("type", 0)
        val visibleDate = jPic.optInt("visibleDate", 0)
        // Type 0 gives 4, type 1 gives 2 and any other type gives 1. Bits 0x20, 0x100 and 0x1000
        // are always set, and 0x400 is added when subId is set. For example, type 1 with a subject
        // gives 0x1522.
        val flag =
            (((if (type != 0 ) if (type != 1 ) 1 else  2 else  4) or 0x20) or 0x100) or 0x1000 or if (subId != null ) 0x400 else  0
        return Picture(num, content, subId, flag, null, visibleDate)
    }

    private fun parseSubject(num: Int, jSubject: JSONObject): Subject {
        return Subject(
            num = num,
            version = 1,
            bgColor = -0x1000000 or jSubject.optInt("bgColor", -1),
            btnColor = -0x1000000 or jSubject.optInt("btnColor", -1),
            coverColor = -0x1000000 or jSubject.optInt("coverColor", -1),
            bannerBg = jSubject.optString("bannerBg", null),
            cover = "local://${jSubject.optString("path")}",
            visibleDate = jSubject.optInt("visibleDate", 0),
            count = jSubject.optInt("count", 6)
        )
    }
}
