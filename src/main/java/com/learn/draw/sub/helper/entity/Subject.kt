package com.learn.draw.sub.helper.entity

/**
 * A subject (table t_subject): a series of pictures with its colours and cover. The second
 * argument is the initial state; bit 1 makes the subject visible in the lists.
 */
class Subject(
    var num: Int,
    version: Int,
    var bgColor: Int,
    var btnColor: Int,
    var coverColor: Int,
    var bannerBg: String?,
    /** gs://<name>, local://<name> or, once stored on this device, an absolute file. */
    var cover: String,
    var visibleDate: Int,
    var count: Int
) {
    /** Null until the row is inserted. */
    var rowId: Long? = null
    var state: Int = version

    var id: Long
        get() = rowId ?: 0L
        set(value) {
            rowId = value
        }

    var key: Int
        get() = num
        set(value) {
            num = value
        }
    var nameKey: Int
        get() = num
        set(value) {
            num = value
        }
    var backgroundColor: Int
        get() = bgColor
        set(value) {
            bgColor = value
        }
    var bannerBackground: Int
        get() = bgColor
        set(value) {
            bgColor = value
        }
    var buttonColor: Int
        get() = btnColor
        set(value) {
            btnColor = value
        }
    var color: Int
        get() = coverColor
        set(value) {
            coverColor = value
        }
    var bannerAccent: String?
        get() = bannerBg
        set(value) {
            bannerBg = value
        }
    var path: String
        get() = cover
        set(value) {
            cover = value
        }
    var coverPath: String
        get() = cover
        set(value) {
            cover = value
        }
    /** The cover file once it is on this device. */
    var preView: String?
        get() = cover
        set(value) {
            if (value != null) cover = value
        }
    var dayOffset: Int
        get() = visibleDate
        set(value) {
            visibleDate = value
        }
}
