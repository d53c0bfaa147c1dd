/*
 * Room entity for a voice slot, also Parcelable. voiceId alone is the primary key, and macAddress
 * is indexed. The exist and enable flags sit beside a date and time split into five int fields.
 */
package tw.com.eltador.remote.data.dto

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(indices = [Index("macAddress")])
data class Voice(
    val exist: Boolean,
    @PrimaryKey val voiceId: Int,
    val enable: Boolean,
    val year: Int,
    val month: Int,
    val date: Int,
    val hour: Int,
    val minutes: Int,
    var macAddress: String,
): Parcelable {
    companion object CREATOR : Parcelable.Creator<Voice> {
        override fun createFromParcel(parcel: Parcel): Voice {
            // The read order must mirror writeToParcel exactly. For example, the ints 1, 5, 0
            // restore exist true, voiceId 5 and enable false.
            return Voice(
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Voice?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are stored as 1 or 0 ints because createFromParcel decodes them with != 0.
        parcel.writeInt(if (exist) 1 else 0)
        parcel.writeInt(voiceId)
        parcel.writeInt(if (enable) 1 else 0)
        parcel.writeInt(year)
        parcel.writeInt(month)
        parcel.writeInt(date)
        parcel.writeInt(hour)
        parcel.writeInt(minutes)
        // macAddress goes last and must be non-null, since the reader applies !! to it.
        parcel.writeString(macAddress)
    }
}
