/*
 * Groups the sticker entries of ChartletDataEnum into themed sets. Each set has a number, a
 * preview drawable, its stickers, a type code and a umengId string. The type code sorts the sets
 * into three kinds, which isFree and isVideo report on.
 */
package com.learn.draw.sub.widget

import com.my.fast.scan.R

/**
 * id values 0 to 12 are each used once, but they do not follow declaration order, so ordinal and
 * id differ for some entries and must not be swapped for one another.
 */
enum class ChartletEnum(val id: Int, val preId: Int, val data: Array<ChartletDataEnum>, val type: Int, val umengId: String) {
    ChartletHeart(0, R.drawable.preview_heart, arrayOf(ChartletDataEnum.HEART_01, ChartletDataEnum.HEART_02), 0, "chartlet_heart"),
    ChartletStar(1, R.drawable.preview_star, arrayOf(ChartletDataEnum.STAR_01), 0, "chartlet_star"),
    ChartletLip(2, R.drawable.preview_lips, arrayOf(ChartletDataEnum.LIP_01, ChartletDataEnum.LIP_02), 0, "chartlet_lip"),
    ChartletNote(3, R.drawable.preview_note, arrayOf(
            ChartletDataEnum.NOTE_01, ChartletDataEnum.NOTE_02, ChartletDataEnum.NOTE_03,
            ChartletDataEnum.NOTE_04, ChartletDataEnum.NOTE_05, ChartletDataEnum.NOTE_06,
            ChartletDataEnum.NOTE_07, ChartletDataEnum.NOTE_08, ChartletDataEnum.NOTE_09,
            ChartletDataEnum.NOTE_10), 0, "chartlet_note"),
    ChartletGlasses(4, R.drawable.preview_glasses, arrayOf(
            ChartletDataEnum.GLASSES_01, ChartletDataEnum.GLASSES_02,
            ChartletDataEnum.GLASSES_03), 0, "chartlet_glasses"),

    /**
     * ChartletKaleido has id 8 but is the sixth entry, ordinal 5, while ChartletEmoji, with id 5,
     * has ordinal 6; lookups by id have to compare the id field.
     */
    ChartletKaleido(8, R.drawable.preview_kaleido, arrayOf(
            ChartletDataEnum.KALEIDO_01, ChartletDataEnum.KALEIDO_02, ChartletDataEnum.KALEIDO_03,
            ChartletDataEnum.KALEIDO_04, ChartletDataEnum.KALEIDO_05), 1, "chartlet_kaleido"),
    ChartletEmoji(5, R.drawable.preview_emoji, arrayOf(ChartletDataEnum.EMOJI_01, ChartletDataEnum.EMOJI_02,
            ChartletDataEnum.EMOJI_03, ChartletDataEnum.EMOJI_04), 1, "chartlet_emoji"),
    ChartletIceCream(6, R.drawable.preview_icecream, arrayOf(
            ChartletDataEnum.ICE_CREAM_01, ChartletDataEnum.ICE_CREAM_02, ChartletDataEnum.ICE_CREAM_03,
            ChartletDataEnum.ICE_CREAM_04, ChartletDataEnum.ICE_CREAM_05, ChartletDataEnum.ICE_CREAM_06), 1, "chartlet_ice_cream"),
    ChartletDoughnut(7, R.drawable.preview_donuts, arrayOf(
            ChartletDataEnum.DOUGHNUT_01, ChartletDataEnum.DOUGHNUT_02, ChartletDataEnum.DOUGHNUT_03,
            ChartletDataEnum.DOUGHNUT_04, ChartletDataEnum.DOUGHNUT_05, ChartletDataEnum.DOUGHNUT_06), 1, "chartlet_doughnut"),

    /**
     * Type 2 marks the last four sets, for which isFree and isVideo both return false.
     */
    ChartletUniorn(9, R.drawable.preview_unicorn, arrayOf(ChartletDataEnum.UNIORN_01, ChartletDataEnum.UNIORN_02), 2, "chartlet_uniorn"),
    ChartletBall(10, R.drawable.preview_ball, arrayOf(ChartletDataEnum.BALL_01, ChartletDataEnum.BALL_02, ChartletDataEnum.BALL_03,
            ChartletDataEnum.BALL_04, ChartletDataEnum.BALL_05, ChartletDataEnum.BALL_06), 2, "chartlet_ball"),
    ChartletCar(11, R.drawable.preview_car, arrayOf(ChartletDataEnum.CAR_01, ChartletDataEnum.CAR_02, ChartletDataEnum.CAR_03,
            ChartletDataEnum.CAR_04, ChartletDataEnum.CAR_05, ChartletDataEnum.CAR_06, ChartletDataEnum.CAR_07,
            ChartletDataEnum.CAR_08), 2, "chartlet_car"),
    ChartletAnimal(12, R.drawable.preview_animal, arrayOf(ChartletDataEnum.ANIMAL_01, ChartletDataEnum.ANIMAL_02, ChartletDataEnum.ANIMAL_03,
            ChartletDataEnum.ANIMAL_04, ChartletDataEnum.ANIMAL_05, ChartletDataEnum.ANIMAL_06, ChartletDataEnum.ANIMAL_07), 2, "chartlet_animal");

    /**
     * True only for type 0, which covers the first five sets.
     */
    fun isFree(): Boolean {
        return type == 0
    }

    /**
     * True only for type 1. Because type 2 also exists, a caller that checks isFree and then
     * isVideo needs a third branch for the remaining sets.
     */
    fun isVideo(): Boolean {
        return type == 1
    }
}
