package com.learn.draw.sub.listener

/**
 * onVideoStickerLocked passes the tapped sticker's position; onVipStickerLocked carries no data.
 */
interface StickerLockListener {
    fun onVideoStickerLocked(position: Int)

    fun onVipStickerLocked()
}
