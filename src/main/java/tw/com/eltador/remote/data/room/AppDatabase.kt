package tw.com.eltador.remote.data.room

import androidx.room.RoomDatabase
import tw.com.eltador.remote.data.room.dao.AppInfoDao
import tw.com.eltador.remote.data.room.dao.LanguagePackDao

/**
 * Room generates the implementation and supplies both DAOs.
 */
abstract class AppDatabase: RoomDatabase() {
    abstract val appInfoDao: AppInfoDao
    abstract val languagePackDao: LanguagePackDao
}
