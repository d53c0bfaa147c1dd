/*
 * Holds version strings parsed from JSON by Gson through the SerializedName keys, and can travel
 * in an Android Parcel or through Java serialization. writeToParcel writes the eight fields in
 * constructor order, and CREATOR reads them back by position in that same order. Adding, removing
 * or reordering a field therefore means changing the constructor, writeToParcel and
 * createFromParcel together.
 */
package tw.com.eltador.remote.data.remote.dto

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AppInfo(
    @SerializedName("Android-Version")
    val androidVersion: String? = null,

    @SerializedName("Android-Version-S")
    val androidVersionS: String? = null,

    @SerializedName("FW-Version")
    val fWVersion: String? = null,

    @SerializedName("FW-Version-S")
    val fWVersionS: String? = null,

    @SerializedName("FW-Version-Test")
    private val fWVersionTest: String? = null,

    @SerializedName("iOS-Version")
    private val iOSVersion: String? = null,

    @SerializedName("iOS-Version-S")
    private val iOSVersionS: String? = null,

    @SerializedName("WebContentVersion")
    private val webContentVersion: String? = null
) : Parcelable, Serializable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null field is written as a null string and comes back as null from readString, so
        // absent JSON keys survive the round trip.
        parcel.writeString(androidVersion)
        parcel.writeString(androidVersionS)
        parcel.writeString(fWVersion)
        parcel.writeString(fWVersionS)
        parcel.writeString(fWVersionTest)
        parcel.writeString(iOSVersion)
        parcel.writeString(iOSVersionS)
        parcel.writeString(webContentVersion)
    }

    /**
     * Returning 0 declares that no file descriptors or other special objects are written into the
     * parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that the Parcelable
     * machinery looks up.
     */
    companion object CREATOR : Parcelable.Creator<AppInfo> {
        override fun createFromParcel(parcel: Parcel): AppInfo {
            return AppInfo(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
            )
        }

        /**
         * Gives the array of the requested size, filled with nulls, that Parcelable.Creator needs
         * for typed arrays.
         */
        override fun newArray(size: Int): Array<AppInfo?> {
            return arrayOfNulls(size)
        }
    }
}
