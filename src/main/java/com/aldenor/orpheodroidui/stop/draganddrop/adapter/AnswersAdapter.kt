/*
 * Shows the answer images in a RecyclerView and makes each one draggable. fill builds the
 * ImageAnswer list from a GameAsset and restores detached flags from saved indices. Binding shows
 * each image and wires a SourceDrag whose callbacks flip the option's detached flag. Every state
 * change calls notifyDataSetChanged, and the rebind blanks the image of any detached answer. The
 * detached flags live on the ImageAnswer objects themselves, which GameHelper also reads and
 * writes.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.aldenor.orpheodroidui.R
import com.aldenor.orpheodroidui.stop.draganddrop.AnswerDetachListener
import com.aldenor.orpheodroidui.stop.draganddrop.ScaledView
import com.aldenor.orpheodroidui.stop.draganddrop.ScrollableStartDragBehavior
import com.aldenor.orpheodroidui.stop.draganddrop.SourceDrag
import com.aldenor.orpheodroidui.stop.draganddrop.model.GameAsset
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer

class AnswersAdapter() : RecyclerView.Adapter<AnswersAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    var options : List<ImageAnswer> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.stop_draganddrop_answer_cell, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        Log.d("BIND-VIEW", "position $position holder id ${holder.itemView.hashCode()}")
        val option = options[position]



        val image = holder.itemView.findViewById<ScaledView>(R.id.image)

        image.setImageBitmap(option.image)

        // The anonymous listener captures the option bound at this moment, so its callbacks change
        // that option's flag.
        if (holder.itemView.getTag() != "SourceDrag"){

            SourceDrag(
                holder.itemView.findViewById<ScaledView>(R.id.image),
                "AnswerAdapter($position)",
                option,
                object : AnswerDetachListener{
                    // SourceDrag passes the image view itself, and findViewById returns the view
                    // itself when its own id matches.
                    override fun getShadowView(view: View): View {
                        return view.findViewById(R.id.image)
                    }

                    override fun answerDetached() {
                        option.detached = true
                        notifyDataSetChanged()
                    }

                    override fun dragCanceled() {
                        option.detached = false
                        notifyDataSetChanged()
                    }
                },
                ScrollableStartDragBehavior(holder.itemView.context)
            )
        }

        // Passes null when the answer is detached, leaving the cell empty while the answer sits
        // elsewhere.
        image.setImageBitmap(option.image.takeUnless { option.detached })
    }

    /**
     * first throws NoSuchElementException if no option has this index; returnAnswer does the same
     * lookup, keyed by an ImageAnswer.
     */
    fun answerReturned(index: Int){
        options.first{it.optionIndex == index}
            .let {
                it.detached = false

                notifyDataSetChanged()
            }
    }

    override fun getItemCount(): Int {
        return options.size
    }

    /**
     * The !! operators throw if any asset answer lacks image or imageResult; with an empty
     * answersRaw, every answer starts attached.
     */
    fun fill(gameAsset: GameAsset, answersRaw: List<Int>){
        val list: MutableList<ImageAnswer> = mutableListOf()
        gameAsset.answer.forEach{

            list.add(ImageAnswer(it.image!!, it.imageResult!!, it.optionIndex, false))
        }
        options = list
        if (answersRaw.isNotEmpty()){
            // For answersRaw [2], only the option with index 2 ends up detached; the same list
            // instance comes back with its flags overwritten.
            options = GameHelper.convertDetachedAnswers(answersRaw, list)
        }
        notifyDataSetChanged()
    }

    fun returnAnswer(answer: ImageAnswer){
        options.first { answer.optionIndex == it.optionIndex }.apply { detached = false }

        notifyDataSetChanged()
    }
}
