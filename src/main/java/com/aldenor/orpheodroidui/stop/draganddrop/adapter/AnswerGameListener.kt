package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.widget.ImageView
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

/**
 * Judges and applies the answers dropped on the options of OptionsAdapter.
 */
interface AnswerGameListener {

    /**
     * True when the dropped answer belongs on this option.
     */
    fun checkAnswer(option: ImageOption, answer: ImageAnswer): Boolean

    /**
     * The option already holds the dropped answer; imageView is the cell's answer image.
     */
    fun processAnswer(option: ImageOption, imageView: ImageView)
}
