/*
 * Shows image options in a RecyclerView where the user drops answer images onto option cells. fill
 * builds the options and answers lists and can restore saved state. Each bind attaches a drop
 * consumer that links a dropped answer to its option. When an option already holds an answer, the
 * bind also attaches a drag source so the answer can be pulled off again. State lives on the
 * shared ImageOption objects, and each change calls notifyDataSetChanged so all cells are rebound.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerConsumer
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDetachListener
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDropListener
import com.aldenor.orpheodroidui.stop.draganddrop.BorderedImage
import com.aldenor.orpheodroidui.stop.draganddrop.SimpleStartDragBehavior
import com.aldenor.orpheodroidui.stop.draganddrop.SourceDrag
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

/**
 * listener decides whether a dropped answer is right (checkAnswer) and is told to show it in the
 * cell's answer slot (processAnswer).
 */
class OptionsAdapter(val listener: AnswerGameListener) : RecyclerView.Adapter<OptionsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Replaced on every bind, and set to null once this cell has consumed an answer.
         */
        var listener: AnswerDropListener? = null

    }

    /**
     * options sets the item count. answers is the pool searched by index on each drop. fill
     * replaces both lists wholesale.
     */
    var options = listOf<ImageOption>()
    var answers = listOf<ImageAnswer>()

    /**
     * Read only while binding, so a change through setColors shows after the next refresh.
     */
    protected var colorRightAnswer = Color.GREEN
    protected var colorWrongAnswer = Color.RED

    override fun getItemCount(): Int {
        return options.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.stop_draganddrop_option_cell, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = options[position]

        holder.itemView.findViewById<ImageView>(R.id.image).setImageBitmap(option.image)
        // A new drop listener is built on every bind for this position, closing over the option
        // currently shown here.
        holder.listener = AnswerDropListener(holder.itemView, position, object : AnswerConsumer{

            override fun isRightAnswer(answerIndex: Int): Boolean {

                 // find acts as a loop here. The lambda returns from isRightAnswer at the first
                 // answer whose optionIndex equals answerIndex, so the throw runs only when
                 // nothing matches. For example, dropping index 2 stores the answer with
                 // optionIndex 2 as userAnswer, then checkAnswer gives the result.
                 answers.find {

                    if (it.optionIndex == answerIndex){

                        option.userAnswer = it

                        return listener.checkAnswer(option, it)

                    }

                    return@find false

                }

                throw NoSuchElementException("Collection contains no element matching the predicate.")
            }

            override fun isFree(): Boolean {

                return option.userAnswer == null

            }

            override fun consumeAnswer(index: Int){

                answers.find {

                    if (it.optionIndex == index){

                        option.userAnswer = it

                        // The slot view goes to processAnswer. Clearing holder.listener stops this
                        // holder from accepting drops, and the full refresh rebinds every cell to
                        // the new state.
                        listener.processAnswer(option, holder.itemView.findViewById(R.id.userAnswerImageView))

                        holder.listener = null

                        notifyDataSetChanged()

                        return

                    }

                    return@find false

                }

                throw NoSuchElementException("Collection contains no element matching the predicate.")

            }

        })


        // Right answer: the answer's imageResult gets the right-color frame and the slot is
        // hidden. Wrong answer: the option image gets the wrong-color frame and the dropped answer
        // stays visible in the slot. `when` covers both cases.
        if (option.userAnswer != null){

            holder.itemView.findViewById<ImageView>(R.id.userAnswerImageView).visibility = View.VISIBLE

            when {

                option.isRight -> {

                    // right

                    holder.itemView.findViewById<ImageView>(R.id.image).setImageBitmap(BorderedImage.withBorder(option.userAnswer!!.imageResult!!, colorRightAnswer, holder.itemView.context.resources))

                    holder.itemView.findViewById<ImageView>(R.id.userAnswerImageView).setImageBitmap(null)
                    holder.itemView.findViewById<ImageView>(R.id.userAnswerImageView).visibility = View.GONE

                    holder.itemView.findViewById<ImageView>(R.id.userAnswerImageView).setOnTouchListener(null)

                }

                !option.isRight -> {

                    holder.itemView.findViewById<ImageView>(R.id.userAnswerImageView).setImageBitmap(option.userAnswer!!.image)

                    // wrong

                    holder.itemView.findViewById<ImageView>(R.id.image).setImageBitmap(BorderedImage.withBorder(option.image, colorWrongAnswer, holder.itemView.context.resources))

                }
            }

            // Makes the slot's answer draggable, with the bind position embedded in the tag
            // string.
            SourceDrag(

                holder.itemView.findViewById(R.id.userAnswerImageView),

                "OptionsAdapter($position)",

                option.userAnswer!!,

                object : AnswerDetachListener{

                    private var detachedUserAnswer : ImageAnswer? = null

                    override fun answerDetached() {

                        // The answer is kept so a canceled drag can restore it. Clearing it frees
                        // the option for another drop.
                        detachedUserAnswer = option.userAnswer

                        option.userAnswer = null

                        notifyDataSetChanged()

                    }

                    override fun dragCanceled() {

                        // Restores the stored answer and shows it in the slot again before
                        // refreshing.
                        option.userAnswer = detachedUserAnswer

                        listener.processAnswer(option, holder.itemView.findViewById(R.id.userAnswerImageView))

                        notifyDataSetChanged()

                    }

                    // The touched view itself serves as the drag shadow.
                    override fun getShadowView(clickedView: View): View {

                        return clickedView

                    }

                },

                SimpleStartDragBehavior()

            )

        }else{

            // Empty cell: the slot is cleared and hidden, and a transparent border keeps the
            // option image framed the same way as marked cells.
            holder.itemView.findViewById<ImageView>(R.id.userAnswerImageView).setImageBitmap(null)

            holder.itemView.findViewById<ImageView>(R.id.userAnswerImageView).visibility = View.GONE

            holder.itemView.findViewById<ImageView>(R.id.image).setImageBitmap(BorderedImage.withBorder(option.image, Color.TRANSPARENT, holder.itemView.context.resources))

        }


    }

    /**
     * Compares optionIndex with each option's answerIndex, then marks and refreshes the first
     * match. Throws NoSuchElementException when nothing matches.
     */
    fun setAnswerResult(right: Boolean, optionIndex: Int) {

        options.find {

            if (it.answerIndex == optionIndex){

                it.isRight = right

                notifyDataSetChanged()

                return

            }

            return@find false

        }

        throw NoSuchElementException("Collection contains no element matching the predicate.")

    }

    /**
     * Builds fresh lists from gameAsset. Each !! throws if an image or imageResult is null.
     * Answers are converted before options, so convertOptionState receives the restored answers.
     * An empty raw list keeps the fresh state.
     */
    fun fill(gameAsset: GameAsset, optionsRaw: List<OptionRaw>, answersRaw: List<Int>){

        var options = mutableListOf<ImageOption>()
        var answers = mutableListOf<ImageAnswer>()

        gameAsset.answer.forEach {

            answers.add(ImageAnswer(it.image!!, it.imageResult!!, it.optionIndex, false))

        }

        gameAsset.option.forEach {

            options.add(ImageOption(it.image!!, it.answerIndex, null, false))

        }

        this.options = options
        this.answers = answers

        if (answersRaw.isNotEmpty()){

            this.answers = GameHelper.convertDetachedAnswers(answersRaw, answers)

        }

        if (optionsRaw.isNotEmpty()){

            this.options = GameHelper.convertOptionState(optionsRaw, options, this.answers)

        }

        notifyDataSetChanged()

    }

    /**
     * Clears userAnswer and isRight on the first option sharing option.answerIndex. The inner
     * search stops at that same element. Either throw runs only when no option matches.
     */
    fun revertAnswer(option: ImageOption){

        options.find {

            if (it.answerIndex == option.answerIndex){

                it.userAnswer = null

                options.find {

                    if (it.answerIndex == option.answerIndex){

                        it.isRight = false

                        notifyDataSetChanged()

                        return

                    }

                    return@find false

                }

                throw NoSuchElementException("Collection contains no element matching the predicate.")

            }

            return@find false

        }

        throw NoSuchElementException("Collection contains no element matching the predicate.")

    }

    /**
     * Does not refresh, so already bound cells keep their old border colors.
     */
    fun setColors(colorRightAnswer : Int, colorWrongAnswer : Int){
        this.colorRightAnswer = colorRightAnswer
        this.colorWrongAnswer = colorWrongAnswer
    }

}
