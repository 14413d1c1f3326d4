/*
 * Packs an IntentSender, an optional fill-in Intent and a flag mask and values into a Parcelable
 * value, assembled through Builder and rebuilt from a Parcel through CREATOR. writeToParcel and
 * the Parcel constructor must keep one field order: sender, fill-in intent, mask, values.
 */
package app.core

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

class IntentSenderRequest internal constructor(
    val intentSender: IntentSender,
    val fillInIntent: Intent?,
    val flagsMask: Int,
    val flagsValues: Int
) : Parcelable {

    /**
     * Reads fields in exactly the writeToParcel order; the sender must be present, since a null
     * read throws a NullPointerException here.
     */
    internal constructor(parcel: Parcel) : this(
        parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!,
        parcel.readParcelable<Intent>(Intent::class.java.classLoader),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(intentSender, flags)
        dest.writeParcelable(fillInIntent, flags)
        dest.writeInt(flagsMask)
        dest.writeInt(flagsValues)
    }

    class Builder(
        private val intentSender: IntentSender
    ) {
        private var fillInIntent: Intent? = null
        private var flagsMask = 0
        private var flagsValues = 0

        /**
         * Keeps only the IntentSender taken from the PendingIntent, not the PendingIntent itself.
         */
        constructor(pendingIntent: PendingIntent) : this(pendingIntent.intentSender)

        fun setFillInIntent(
            fillInIntent: Intent?
        ): Builder {
            this.fillInIntent = fillInIntent
            return this
        }

        /**
         * Values come first and mask second, the reverse of the constructor's order; without this
         * call both stay 0.
         */
        fun setFlags(values: Int, mask: Int): Builder {
            flagsValues = values
            flagsMask = mask
            return this
        }

        fun build(): IntentSenderRequest {
            return IntentSenderRequest(
                intentSender,
                fillInIntent,
                flagsMask,
                flagsValues
            )
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IntentSenderRequest> = object : Parcelable.Creator<IntentSenderRequest> {
            override fun createFromParcel(inParcel: Parcel): IntentSenderRequest {
                return IntentSenderRequest(inParcel)
            }

            override fun newArray(size: Int): Array<IntentSenderRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
