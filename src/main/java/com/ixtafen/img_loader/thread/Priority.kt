package com.ixtafen.img_loader.thread

/**
 * Task levels of the pools: a higher value runs first. order true runs a level's tasks oldest
 * first, false newest first (the image last asked for is the one on screen).
 */
enum class Priority(val value: Int, val order: Boolean) {
    RUN_NOW(100, true),
    LOCAL_IMG_TASK(80, false),
    FIREBASE_TASK(60, false),
    HTTP_TASK(40, true),
    HTTP_UPLOAD_TASK(20, true)
}
