package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.content.Context
import android.widget.ImageView
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

/**
 * Screen of the drag-and-drop game: question, board, per-answer results, progress and the victory
 * screen.
 */
interface GameView {

    /**
     * Context used for persistence, downloads and bitmap decoding.
     */
    fun context(): Context

    fun setQuestion(question: String)

    fun renderGame(gameAsset: GameAsset)

    fun renderResult(isRight: Boolean, optionIndex: Int)

    /**
     * Every option holds its right answer: show the victory screen.
     */
    fun redirectToBravo()

    fun showProgress()

    fun hideProgress()

    /**
     * Sends a wrong answer back from its option to the answers list.
     */
    fun revertResult(option: ImageOption, answer: ImageAnswer, imageView: ImageView)

    /**
     * Blocks the board while a wrong answer is shown.
     */
    fun freeze()
}
