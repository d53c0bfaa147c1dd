package tw.com.eltador.remote.data.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import tw.com.eltador.remote.data.dto.LocalDevice

/**
 * The saved robots (table LocalDevice). LocalDeviceDaoImpl is written as Room would generate it.
 */
@Dao
interface AppInfoDao {
    /** A device with the id of a saved one replaces it. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(device: LocalDevice)

    /**
     * Deletes by id alone. A device with a null id matches no row, since id = NULL is never true
     * in SQL.
     */
    @Delete
    fun delete(device: LocalDevice)

    /** The latest saved device with this MAC address. */
    @Query("SELECT * FROM LocalDevice WHERE macAddress = :macAddress ORDER BY id DESC LIMIT 1")
    fun findByMac(macAddress: String): LocalDevice?

    @Query("SELECT * FROM LocalDevice ORDER BY addTime")
    fun observeAll(): LiveData<List<LocalDevice>>
}
