/*
 * Stores one option's expected answer index, the user's chosen index if there is one, and whether
 * it was right. Implements Parcelable so it can be written into and rebuilt from a Parcel.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.model

import android.os.Parcel
import android.os.Parcelable

data class OptionRaw(
    val answerIndex: Int,
    var userAnswerIndex: Int?,
    var isRight: Boolean
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(answerIndex)
            // presence flag followed by the value, or a single 0 when absent
            writeInt(userAnswerIndex?.let {
                writeInt(1)
                userAnswerIndex!!
            } ?: 0)
            writeInt(if (isRight) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android's Parcelable mechanism looks up a static
     * field with that name.
     */
    companion object CREATOR : Parcelable.Creator<OptionRaw> {
        /**
         * Reads the values in the same order writeToParcel writes them. For example, answerIndex
         * 2, userAnswerIndex 3 and isRight true are stored as 2,1,3,1. With no user answer and
         * isRight false they are stored as 2,0,0.
         */
        override fun createFromParcel(parcel: Parcel): OptionRaw {
            return OptionRaw(parcel.readInt(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<OptionRaw?> {
            return arrayOfNulls(size)
        }
    }
}
