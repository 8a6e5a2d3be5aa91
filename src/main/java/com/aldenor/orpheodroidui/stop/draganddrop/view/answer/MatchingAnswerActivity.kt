/*
 * Shows the result screen of a matching stop. The stop's text and message properties are chosen by
 * the VICTORY intent extra, and the banner colour comes from the theme. Startup restores saved
 * position and playing state, fills the UI, hands this view to the presenter and asks it to load
 * the answer image. The presenter later delivers that image through renderImage. The stop's points
 * are added to the tour score only on a fresh start, and the presenter is destroyed with the
 * activity.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.answer

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.scenarios.ScenarioManager
import com.aldenor.orpheodroidui.stop.StopActivity
import com.aldenor.orpheodroidui.stop.draganddrop.Optional
import kotlinx.android.synthetic.main.stop_draganddrop_matching_answer.*

class MatchingAnswerActivity : StopActivity(), MatchingAnswerView {

    // Restored from the "PreviousPosition" saved key and passed to the presenter's loadAnswer. It
    // stays -1 when nothing was saved.
    protected var previousPosition = -1
    // Restored from the "IsPlaying" saved key and true otherwise.
    protected var isPlaying = true

    private val presenter = MatchingAnswerPresenter()

    companion object {
        private const val TAG = "MatchingAnswerActivity"

        // Only the stop id is put in the intent, so isVictory falls back to true for intents built
        // here.
        fun getCallingIntent(context: Context, stopId: String): Intent {
            val intent = Intent(context, MatchingAnswerActivity::class.java)
            intent.putExtra("stop", stopId)
            return intent
        }
    }

    override fun resume() {}

    override fun initStopActivity(savedInstanceState: Bundle?) {
        setContentView(R.layout.stop_draganddrop_matching_answer)

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("PreviousPosition")) {
                this.previousPosition = savedInstanceState.getInt("PreviousPosition")
            }

            if (savedInstanceState.containsKey("IsPlaying")) {
                this.isPlaying = savedInstanceState.getBoolean("IsPlaying")
            }
        }

        initUi()

        // setView comes before loadAnswer so the presenter already has this view when the answer
        // loads.
        presenter.setView(this)
        presenter.loadAnswer(mStop, mTour, previousPosition)

        // Not again on a re-creation from saved state, so the points are added once.
        if (savedInstanceState == null) {
            updateScore()
        }
    }

    private fun initUi() {
        answerTextView.text = TourMLManager.getInstance().getProperty(mStop, getPropKey("text"))
        answerMessageTextView.text = TourMLManager.getInstance().getProperty(mStop, getPropKey("message"))
        answerProgressBar.visibility = View.GONE
        // The banner is recoloured only when the theme defines the matching property. Otherwise it
        // keeps its layout colour.
        if (isVictory()) {
            if (ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer") != null) {
                answerMessageTextView.setBackgroundColor(
                        ThemeManager.getInstance().getProperty<Int>("theme_quizz_color_banner_right_answer"))
            }
        } else {
            if (ThemeManager.getInstance().getProperty("theme_quizz_color_banner_wrong_answer") != null) {
                answerMessageTextView.setBackgroundColor(
                        ThemeManager.getInstance().getProperty<Int>("theme_quizz_color_banner_wrong_answer"))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun context(): Context {
        return this
    }

    override fun renderImage(bitmapOptional: Optional<Bitmap>) {
        answerProgressBar.visibility = View.GONE
        answerImageView.setImageBitmap(bitmapOptional.value)
    }

    override fun finishActivity() {}

    private fun isVictory(): Boolean =
            this.intent.getBooleanExtra("VICTORY", true)

    override fun pause() {}

    // Victory selects the "matching_answer_" prefix and a loss selects "quizz_lose_". For example,
    // "text" becomes "matching_answer_text" or "quizz_lose_text".
    override fun getPropKey(suffix: String): String =
            "${if(isVictory()) "matching_answer_" else "quizz_lose_"}$suffix"

    private fun updateScore() {
        Log.d(TAG, "updateScore()")

        val key = getPropKey("points")

        val scoreProp = TourMLManager.getInstance().getProperty<String>(mStop, key)

        // A value of "5" adds 5 to the tour score. A non-numeric value is logged as a warning and
        // adds nothing, and a missing property is only logged.
        if (scoreProp != null) {

            try {
                val scoreValue = Integer.parseInt(scoreProp)
                ScenarioManager.addToScore(this, mTour, scoreValue)
            } catch (e: NumberFormatException) {
                Log.w(TAG, "updateScore: failed to parse points '$scoreProp'", e)
            }

        } else {
            Log.d(TAG, "updateScore: no score defined in $key")
        }
    }
}
