package tw.com.eltador.remote.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import tw.com.eltador.remote.data.dto.Voice

/** The robots' voice slots (table Voice). VoiceDaoImpl is written as Room would generate it. */
@Dao
interface LanguagePackDao {
    /**
     * REPLACE: a row that collides on a key is deleted and the new one inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(voices: List<Voice>)

    @Query("SELECT * FROM Voice WHERE macAddress = :macAddress ORDER BY voiceId")
    fun getByMac(macAddress: String): List<Voice>

    @Query("DELETE FROM Voice WHERE macAddress = :macAddress")
    fun deleteByMac(macAddress: String)
}
