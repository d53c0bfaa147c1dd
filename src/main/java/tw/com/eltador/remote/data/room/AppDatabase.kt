package tw.com.eltador.remote.data.room

import androidx.room.Database
import androidx.room.RoomDatabase
import tw.com.eltador.remote.data.dto.LocalDevice
import tw.com.eltador.remote.data.dto.Voice
import tw.com.eltador.remote.data.room.dao.AppInfoDao
import tw.com.eltador.remote.data.room.dao.LanguagePackDao

/**
 * AppDatabase_Impl, written as Room generates it (room-compiler is not run), supplies both DAOs.
 */
@Database(entities = [LocalDevice::class, Voice::class], version = 2)
abstract class AppDatabase: RoomDatabase() {
    abstract val appInfoDao: AppInfoDao
    abstract val languagePackDao: LanguagePackDao
}
