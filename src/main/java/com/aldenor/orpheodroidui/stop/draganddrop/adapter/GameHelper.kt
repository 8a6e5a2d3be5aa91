/*
 * Converts game state between live view-model objects and plain forms, OptionRaw records and lists
 * of option indices. The get functions build new ArrayLists from current state. The convert
 * functions write saved values back into existing objects and return them, so callers' lists see
 * the changes.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.adapter

import com.aldenor.orpheodroidui.stop.draganddrop.model.OptionRaw
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageAnswer
import com.aldenor.orpheodroidui.stop.draganddrop.view_model.ImageOption

class GameHelper {
    companion object {
        /**
         * Produces one OptionRaw per option, in the same order; an option without a user answer
         * stores a null index.
         */
        fun getOptionsState(optionsList: List<ImageOption>): ArrayList<OptionRaw>{
            return optionsList.map { OptionRaw(
                it.answerIndex,
                it.userAnswer?.optionIndex,
                it.isRight)
            }.let{
                ArrayList(it)
            }
        }

        /**
         * Output follows rawOptionList order; first throws if no ImageOption has the raw
         * answerIndex, and userAnswer becomes null when no answer matches, including a null index.
         */
        fun convertOptionState(rawOptionList: List<OptionRaw>, imageOptionList: List<ImageOption>, answerList: List<ImageAnswer>): List<ImageOption>{
            return rawOptionList.map { raw ->
                imageOptionList.first {
                    it.answerIndex == raw.answerIndex
                }.apply {
                    isRight = raw.isRight
                    userAnswer = answerList.firstOrNull{__answer ->
                        __answer.optionIndex == raw.userAnswerIndex
                    }
                }
            }
        }

        /**
         * For answers with indices 0, 1, 2 where only 1 is detached, the result is [1].
         */
        fun getDetachedAnswers(answerList: List<ImageAnswer>): ArrayList<Int>{
            return answerList.filter{it.detached}.map{it.optionIndex}.let{ArrayList(it)}
        }

        /**
         * Every answer's flag is overwritten, not just set, so any index missing from rawDetached
         * comes back attached.
         */
        fun convertDetachedAnswers(rawDetached: List<Int>, answerList: List<ImageAnswer>): List<ImageAnswer>{
            answerList.forEach{
                it.detached = rawDetached.contains(it.optionIndex)
            }
            return answerList
        }
    }
}
