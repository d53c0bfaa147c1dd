/*
 * Holds a code and subCode pair and makes it Parcelable. writeToParcel and createFromParcel must
 * keep the same field order.
 */
package tw.com.eltador.remote.data.dto

import android.os.Parcel
import android.os.Parcelable

data class LanguagePackage(
    val code: String,
    val subCode: String
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<LanguagePackage> {

        override fun createFromParcel(parcel: Parcel): LanguagePackage {
            return LanguagePackage(
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<LanguagePackage?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(subCode)
    }
}
