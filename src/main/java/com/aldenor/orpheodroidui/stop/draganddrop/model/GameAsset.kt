/*
 * Holds two lists together: the target images and the answer images.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.model

data class GameAsset(
    val option: List<TargetImage>,
    val answer: List<AnswerImage>
)
