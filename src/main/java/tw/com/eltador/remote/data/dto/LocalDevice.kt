/*
 * Acts both as a Room table of saved devices and as a Parcelable. id is a nullable primary key.
 * The parcel layout puts a presence flag in front of id, then the three strings and addTime in
 * declaration order.
 */
package tw.com.eltador.remote.data.dto

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class LocalDevice (
    @PrimaryKey var id: Int? = null,
    var macAddress: String = "",
    var displayName: String = "",
    var model: String = "",
    var addTime: Long = 0
): Parcelable {
    companion object CREATOR : Parcelable.Creator<LocalDevice> {
        override fun createFromParcel(parcel: Parcel): LocalDevice {
            return LocalDevice(
                if(parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
            )
        }

        override fun newArray(size: Int): Array<LocalDevice?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null id is written as a single 0, otherwise as a 1 followed by the value
        val currentId = id
        if (currentId != null) {
            parcel.writeInt(1)
            parcel.writeInt(currentId)
        } else {
            parcel.writeInt(0)
        }
        // These fields must follow in constructor order, because createFromParcel reads them
        // positionally after the id block.
        parcel.writeString(macAddress)
        parcel.writeString(displayName)
        parcel.writeString(model)
        parcel.writeLong(addTime)
    }
}
