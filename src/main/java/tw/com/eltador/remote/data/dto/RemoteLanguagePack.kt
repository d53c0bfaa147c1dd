/*
 * Maps one entry of the server's language pack list, whose JSON keys are capitalised, onto Kotlin
 * properties through Gson's SerializedName. It also adds a fileExist flag that the app sets
 * itself. The class is Parcelable, with seven strings followed by the flag.
 */
package tw.com.eltador.remote.data.dto

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RemoteLanguagePack(
    @SerializedName("Languagecode")
    val languageCode: String,
    @SerializedName("Nickname")
    val nickName: String,
    @SerializedName("Contentcode")
    val contentCode: String,
    @SerializedName("Groupcode")
    val groupCode: String,
    @SerializedName("Languageext")
    val languageExt: String,
    @SerializedName("Version")
    val version: String,
    @SerializedName("Foldername")
    val folderName: String,
    //自訂欄位
    @Expose
    var fileExist: Boolean
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<RemoteLanguagePack> {
        override fun createFromParcel(parcel: Parcel): RemoteLanguagePack {
            // The constructor arguments are read positionally and must match the write order
            // below: languageCode, nickName, contentCode, groupCode, languageExt, version,
            // folderName, then fileExist.
            return RemoteLanguagePack(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<RemoteLanguagePack?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(languageCode)
        parcel.writeString(nickName)
        parcel.writeString(contentCode)
        parcel.writeString(groupCode)
        parcel.writeString(languageExt)
        parcel.writeString(version)
        parcel.writeString(folderName)
        parcel.writeInt(if (fileExist) 1 else 0)
    }
}
