/*
 * Lists every sticker image with a number and its drawable resource, so a sticker can be kept as a
 * plain Int and turned back into an image with findResId. ChartletEnum groups these entries by
 * theme, and each entry appears in exactly one group.
 */
package com.learn.draw.sub.widget

import com.my.fast.scan.R

/**
 * indexNum runs from 1 to 62 in declaration order with no gaps or repeats, so each entry's
 * indexNum equals its ordinal plus one. A new entry needs the next unused number to keep lookups
 * unambiguous.
 */
enum class ChartletDataEnum(var indexNum: Int,
                            var resId: Int) {
    HEART_01(1, R.drawable.sticker_heart_01),
    HEART_02(2, R.drawable.sticker_heart_02),
    DOUGHNUT_01(3, R.drawable.sticker_donuts_01),
    DOUGHNUT_02(4, R.drawable.sticker_donuts_02),
    DOUGHNUT_03(5, R.drawable.sticker_donuts_03),
    DOUGHNUT_04(6, R.drawable.sticker_donuts_04),
    DOUGHNUT_05(7, R.drawable.sticker_donuts_05),
    DOUGHNUT_06(8, R.drawable.sticker_donuts_06),
    ICE_CREAM_01(9, R.drawable.sticker_icecream_01),
    ICE_CREAM_02(10, R.drawable.sticker_icecream_02),
    ICE_CREAM_03(11, R.drawable.sticker_icecream_03),
    ICE_CREAM_04(12, R.drawable.sticker_icecream_04),
    ICE_CREAM_05(13, R.drawable.sticker_icecream_05),
    ICE_CREAM_06(14, R.drawable.sticker_icecream_06),
    KALEIDO_01(15, R.drawable.sticker_kaleido_01),
    KALEIDO_02(16, R.drawable.sticker_kaleido_02),
    KALEIDO_03(17, R.drawable.sticker_kaleido_03),
    KALEIDO_04(18, R.drawable.sticker_kaleido_04),
    KALEIDO_05(19, R.drawable.sticker_kaleido_05),
    LIP_01(20, R.drawable.sticker_lips_01),
    LIP_02(21, R.drawable.sticker_lips_02),
    UNIORN_01(22, R.drawable.sticker_unicorn_01),
    UNIORN_02(23, R.drawable.sticker_unicorn_02),
    GLASSES_01(24, R.drawable.sticker_glasses_01),
    GLASSES_02(25, R.drawable.sticker_glasses_02),
    GLASSES_03(26, R.drawable.sticker_glasses_03),
    EMOJI_01(27, R.drawable.sticker_emoji_01),
    EMOJI_02(28, R.drawable.sticker_emoji_02),
    EMOJI_03(29, R.drawable.sticker_emoji_03),
    EMOJI_04(30, R.drawable.sticker_emoji_04),
    NOTE_01(31, R.drawable.sticker_note_01),
    NOTE_02(32, R.drawable.sticker_note_02),
    NOTE_03(33, R.drawable.sticker_note_03),
    NOTE_04(34, R.drawable.sticker_note_04),
    NOTE_05(35, R.drawable.sticker_note_05),
    NOTE_06(36, R.drawable.sticker_note_06),
    NOTE_07(37, R.drawable.sticker_note_07),
    NOTE_08(38, R.drawable.sticker_note_08),
    NOTE_09(39, R.drawable.sticker_note_09),
    NOTE_10(40, R.drawable.sticker_note_10),
    STAR_01(41, R.drawable.sticker_star_01),
    BALL_01(42, R.drawable.sticker_ball_01),
    BALL_02(43, R.drawable.sticker_ball_02),
    BALL_03(44, R.drawable.sticker_ball_03),
    BALL_04(45, R.drawable.sticker_ball_04),
    BALL_05(46, R.drawable.sticker_ball_05),
    BALL_06(47, R.drawable.sticker_ball_06),
    CAR_01(48, R.drawable.sticker_car_01),
    CAR_02(49, R.drawable.sticker_car_02),
    CAR_03(50, R.drawable.sticker_car_03),
    CAR_04(51, R.drawable.sticker_car_04),
    CAR_05(52, R.drawable.sticker_car_05),
    CAR_06(53, R.drawable.sticker_car_06),
    CAR_07(54, R.drawable.sticker_car_07),
    CAR_08(55, R.drawable.sticker_car_08),
    ANIMAL_01(56, R.drawable.sticker_animal_01),
    ANIMAL_02(57, R.drawable.sticker_animal_02),
    ANIMAL_03(58, R.drawable.sticker_animal_03),
    ANIMAL_04(59, R.drawable.sticker_animal_04),
    ANIMAL_05(60, R.drawable.sticker_animal_05),
    ANIMAL_06(61, R.drawable.sticker_animal_06),
    ANIMAL_07(62, R.drawable.sticker_animal_07);

    companion object {
        /**
         * Scans the entries in order and returns the resId of the one whose indexNum matches, or
         * null when none does, for example for 0 or 63. findResId(31) compares 31 entries and
         * returns the NOTE_01 drawable. Each values() call returns a fresh copy of the entry
         * array, so the loop builds up to two copies per step.
         */
        fun findResId(indexNum: Int): Int? {
            for (i in values().indices) {
                if (values()[i].indexNum == indexNum) {
                    return values()[i].resId
                }
            }
            // Callers get null rather than an exception for an unknown number, so they must handle
            // a stored number that has no entry.
            return null
        }
    }
}
