/*
 * Runs a drag-and-drop matching game screen: options sit in a grid, answers in a list, and a
 * GamePresenter loads the game and judges each pairing. The presenter drives the screen through
 * the GameView callbacks (question, rendering, results, reversals, end). The AnswerGameListener
 * callbacks forward option/answer pairs to the presenter. On recreation the raw option and answer
 * lists and the media position are read back before loadGame, so that renderGame can refill both
 * adapters. A shared animation flag lets only one return animation run at a time. Each game ends
 * by opening MatchingAnswerActivity with a victory flag.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.StopActivity
import com.aldenor.orpheodroidui.stop.draganddrop.AnimationState
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerConsumer
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDropListener
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.AnswerGameListener
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.AnswersAdapter
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.GameHelper
import com.aldenor.orpheodroidui.stop.draganddrop.adapter.OptionsAdapter
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view.answer.MatchingAnswerActivity
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

import kotlinx.android.synthetic.main.activity_matching.*

class MatchingActivity : StopActivity(), AnswerGameListener, GameView {

    // Read back from the saved bundle, where a missing key gives false; on a fresh start it stays
    // true.
    private var isPlaying: Boolean = true
    // Shared guard: while its flag is true, animateBack does nothing. freeze sets the flag and
    // revertResult clears it.
    private val animationState = AnimationState()
    // Defaults that colorsInit replaces with theme colors when the theme defines them.
    private var colorRightAnswer = Color.GREEN
    private var colorWrongAnswer = Color.RED
    private val optionsAdapter: OptionsAdapter = OptionsAdapter(this)
    private val answersAdapter: AnswersAdapter = AnswersAdapter()
    private val presenter: GamePresenter = GamePresenter()
    // Empty on a first launch; replaced by the saved lists on recreation and handed to the
    // adapters in renderGame.
    private var optionsRaw = mutableListOf<OptionRaw>()
    private var answersRaw = mutableListOf<Int>()

    override fun context(): Context = this

    override fun initStopActivity(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_matching)

        // -1 means no saved playback position; it is passed unchanged to loadGame.
        var previousPosition = -1

        if (null != savedInstanceState) {
            optionsRaw = savedInstanceState.getParcelableArrayList(RAW_OPTION)
            answersRaw = savedInstanceState.getIntegerArrayList(RAW_ANSWER)
            previousPosition = savedInstanceState.getInt(SAVED_INSTANCE_PREVIOUS_POSITION, -1)
            isPlaying = savedInstanceState.getBoolean(SAVED_INSTANCE_IS_PLAYING, false)
        }

        // Colors go to the options adapter here, before loadGame can lead to renderGame filling
        // it.
        colorsInit()

        // The view must be attached before loadGame so the presenter can call back into this
        // activity.
        presenter.setView(this)

        // The background is only overridden when the theme sets this property; otherwise the
        // layout's own color stays.
        if(ThemeManager.getInstance().getProperty<Int>("theme_quizz_color_tabs_propositions") != null) {
            answersRelativeLayout.setBackgroundColor(ThemeManager.getInstance().getProperty<Int>("theme_quizz_color_tabs_propositions")!!)
        }

        // The boolean resource can differ by configuration: two grid columns when false, four when
        // true.
        val isOptionsHorizontal = this.resources.getBoolean(R.bool.optionsRecycleViewHorizontal)

        if (!isOptionsHorizontal) {
            optionsRecyclerView.layoutManager = GridLayoutManager(this, 2)
        } else if (isOptionsHorizontal){
            optionsRecyclerView.layoutManager = GridLayoutManager(this, 4)
        }
        optionsRecyclerView.adapter = optionsAdapter

        val isAnswersHorizontal = this.resources.getBoolean(R.bool.answerRecycleViewHorizontal)

        if (isAnswersHorizontal) {
            answersRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        } else if (!isAnswersHorizontal){
            answersRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        }

        answersRecyclerView.adapter = answersAdapter
        // Raises the pool for view type 0 to 100 views in both lists.
        answersRecyclerView.recycledViewPool.setMaxRecycledViews(0, 100)
        optionsRecyclerView.recycledViewPool.setMaxRecycledViews(0, 100)



        // Answers dropped anywhere on the wrapper go back to the answers list
        AnswerDropListener(wrapperRelativeLayout, -1,
                answerConsumer = object : AnswerConsumer {
                    // Always returning true and free means any answer dropped on the wrapper is
                    // accepted and goes back to the answers list.
                    override fun isRightAnswer(answerIndex: Int): Boolean = true
                    override fun consumeAnswer(index: Int) {
                        answersAdapter.answerReturned(index)
                    }

                    override fun isFree(): Boolean = true

                }
        )


        // Called last, once the views, adapters and drop target exist, with the restored media
        // position or -1.
        presenter.loadGame(mStop, mTour, previousPosition)
    }

    private fun colorsInit() {
        colorRightAnswer = ThemeManager.getInstance().getColor("theme_quizz_color_right_answer", Color.GREEN)
        colorWrongAnswer = ThemeManager.getInstance().getColor("theme_quizz_color_wrong_answer", Color.RED)
        optionsAdapter.setColors(colorRightAnswer, colorWrongAnswer)

    }

    /**
     * Saves the match configuration.
     * The game is stored even after an activity recreation.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)

        // Stores which answers are detached and each option's state, so that renderGame can
        // rebuild the board after recreation.
        savedInstanceState.putIntegerArrayList(RAW_ANSWER, GameHelper.getDetachedAnswers(answersAdapter.options))
        savedInstanceState.putParcelableArrayList(RAW_OPTION, GameHelper.getOptionsState(optionsAdapter.options))

        // With no media player the stored values are -1 and false, which initStopActivity treats
        // as no previous position.
        savedInstanceState.putInt(SAVED_INSTANCE_PREVIOUS_POSITION, presenter.mediaPlayer?.currentPosition ?: -1)
        savedInstanceState.putBoolean(SAVED_INSTANCE_IS_PLAYING, presenter.mediaPlayer?.isPlaying ?: false)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun setQuestion(question: String) {
        questionTextView.text = question
    }

    override fun renderGame(gameAsset: GameAsset) {
        // Both adapters get the raw lists; on a first launch these are empty.
        optionsAdapter.fill(gameAsset, optionsRaw, answersRaw)
        answersAdapter.fill(gameAsset, answersRaw)
    }

    override fun processAnswer(option: ImageOption, imageView: ImageView) {
        presenter.newAnswer(option, optionsAdapter.options, imageView)
    }

    override fun checkAnswer(option: ImageOption, answer: ImageAnswer): Boolean {
        return presenter.checkAnswer(option, answer)
    }

    override fun renderResult(isRight: Boolean, optionIndex: Int) {
        optionsAdapter.setAnswerResult(isRight, optionIndex)

        // A wrong answer only ends the game when the stop defines a lose text; otherwise it is
        // just marked on the option.
        if (!isRight && isDefeatEnabled()) {
            redirectToEnd(false)
        }
    }

    override fun redirectToBravo() {
        redirectToEnd(true)
    }

    // Opens the result screen with the stop id and a VICTORY extra. CLEAR_TOP and NEW_TASK are
    // added, then the presenter is released and this activity finishes.
    fun redirectToEnd(victory: Boolean) {
        val intent: Intent = MatchingAnswerActivity.getCallingIntent(this, mStop.id)
        intent.putExtra(STOP_ID, mStop.id)
        intent.putExtra("VICTORY", victory)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)

        presenter.destroy()
        finish()
    }

    override fun pause() {

    }

    override fun resume() {

    }

    override fun finishActivity() {

    }

    override fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progressBar.visibility = View.GONE
    }


    // Clearing the flag first lets animateBack run even after freeze or an earlier animation left
    // it set.
    override fun revertResult(option: ImageOption, answer: ImageAnswer, imageView: ImageView) {
        animationState.isAnimated().set(false)
        animateBack(imageView, answer, option)
    }

    // Returns screen coordinates. Callers only subtract two such points, so any window offset
    // cancels out.
    fun getPointInWindow(view: View): Point {
        val point = IntArray(2)
        view.getLocationOnScreen(point)
        return Point(point[0], point[1])
    }

    fun animateBack(userAnswerImageView: ImageView, answer: ImageAnswer, option: ImageOption) {
        // Skips the reversal when another animation holds the flag.
        if (!animationState.isAnimated().get()) {
            animationState.isAnimated().set(true)
            val imgView = ImageView(this)
            imgView.setImageBitmap(answer.image)

            val userAnswerInWindow = getPointInWindow(userAnswerImageView)
            val answerContainerInWindow = getPointInWindow(wrapperRelativeLayout)
            // The overlay copies the answer image's size and sits at its offset inside the
            // wrapper. For example, an image at (300, 500) and a wrapper at (0, 200) give margins
            // 300 and 300.
            val imgViewParams = RelativeLayout.LayoutParams(userAnswerImageView.width, userAnswerImageView.height)
            imgViewParams.leftMargin = userAnswerInWindow.x - answerContainerInWindow.x
            imgViewParams.topMargin = userAnswerInWindow.y - answerContainerInWindow.y

            imgView.layoutParams = imgViewParams
            wrapperRelativeLayout.addView(imgView)

            val marginAnimatorUser: ObjectAnimator
            if (resources.getBoolean(R.bool.animationHorizontal)) {
                // Slides by the distance from the answer's spot to the answers panel. With the
                // panel at x=800 and the image at x=300, it ends at translationX 500.
                marginAnimatorUser = ObjectAnimator.ofFloat(imgView, "translationX", imgView.translationY, (getPointInWindow(answersRelativeLayout).x - userAnswerInWindow.x).toFloat())
            } else {
                marginAnimatorUser = ObjectAnimator.ofFloat(imgView, "translationY", imgView.translationX, (getPointInWindow(answersRelativeLayout).y - userAnswerInWindow.y).toFloat())
            }

            // The overlay waits 500 ms, then moves in 100 ms.
            marginAnimatorUser.startDelay = 500
            marginAnimatorUser.duration = 100
            marginAnimatorUser.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // The option's slot is cleared as soon as the overlay starts to move.
                    optionsAdapter.revertAnswer(option)
                }

                override fun onAnimationEnd(animation: Animator) {
                    // End and cancel both remove the overlay, put the answer back and release the
                    // flag, so a later reversal can run.
                    wrapperRelativeLayout.removeView(imgView)
                    answersAdapter.returnAnswer(answer)
                    animationState.isAnimated().set(false)
                }

                override fun onAnimationCancel(animation: Animator) {
                    wrapperRelativeLayout.removeView(imgView)
                    answersAdapter.returnAnswer(answer)
                    animationState.isAnimated().set(false)
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            marginAnimatorUser.start()

        }

    }

    override fun freeze() {
        // Blocks animateBack until revertResult clears the flag.
        animationState.isAnimated().set(true)
    }

    // Defeat is enabled only when the stop has a "quizz_lose_text" property.
    private fun isDefeatEnabled() =
            TourMLManager.getInstance().getProperty(mStop, "quizz_lose_text") != null


    companion object {

        const val RAW_OPTION = "RAW_OPTION"
        const val RAW_ANSWER = "RAW_ANSWER"
        private const val STOP_ID = "stop"
        const val SAVED_INSTANCE_PREVIOUS_POSITION = "PreviousPosition"
        const val SAVED_INSTANCE_IS_PLAYING = "IsPlaying"

        /**
         * Builds the launch intent with the stop id under the "stop" key, the same key
         * redirectToEnd uses.
         */
        fun getCallingIntent(context: Context, stopId: String): Intent{
            val intent = Intent(context, MatchingActivity::class.java)
            intent.putExtra(STOP_ID, stopId)
            return intent
        }
    }
}
