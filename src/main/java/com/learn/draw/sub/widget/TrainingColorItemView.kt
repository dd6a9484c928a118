package com.learn.draw.sub.widget

/**
 * The round colour swatch of the training colour bars is the view package's ColorCircleItemView.
 */
typealias TrainingColorItemView = com.learn.draw.sub.view.ColorCircleItemView
