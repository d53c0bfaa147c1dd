/*
 * Every use case built here gets its own DataRepository, pairing a RemoteRepository over a new
 * ServiceGenerator with a LocalRepository over the single AppDatabase from database(context), so
 * all of them share one Room file.
 */
package tw.com.eltador.remote.data

import android.content.Context
import androidx.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import tw.com.eltador.remote.data.local.LocalRepository
import tw.com.eltador.remote.data.remote.RemoteRepository
import tw.com.eltador.remote.data.remote.ServiceGenerator
import tw.com.eltador.remote.data.room.AppDatabase
import tw.com.eltador.remote.usecase.DeviceUseCaseImpl
import tw.com.eltador.remote.usecase.SettingsUseCaseImpl

/**
 * Builds the data layer in place of a Dagger module: the Room database is opened once per process,
 * the repositories and use cases around it on each call.
 */
object DataModule {
    const val DATABASE_NAME = "eltador_remote.db"

    /**
     * Volatile so that a thread taking the unlocked path sees the instance another thread stored
     * inside the lock.
     */
    @Volatile
    private var database: AppDatabase? = null

    @JvmStatic
    fun database(context: Context): AppDatabase = database ?: synchronized(this) {
        // Checked again under the lock because two threads can both see null above; without this
        // second check each would build its own database. The application context keeps the held
        // database from pinning an Activity.
        database ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DATABASE_NAME)
            .build().also { database = it }
    }

    @JvmStatic
    fun dataRepository(context: Context): DataRepository =
        DataRepository(RemoteRepository(ServiceGenerator()), LocalRepository(context.applicationContext, database(context)))

    /**
     * A new SupervisorJob per call means use cases never share cancellation, and under a
     * supervisor a failing child coroutine does not cancel its siblings.
     */
    @JvmStatic
    fun deviceUseCase(context: Context): DeviceUseCaseImpl =
        DeviceUseCaseImpl(dataRepository(context), SupervisorJob() + Dispatchers.Main)

    @JvmStatic
    fun settingsUseCase(context: Context): SettingsUseCaseImpl =
        SettingsUseCaseImpl(dataRepository(context), SupervisorJob() + Dispatchers.Main)
}
