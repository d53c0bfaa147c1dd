/*
 * Room database implementation over two tables, LocalDevice and Voice. createOpenHelper wires a
 * RoomOpenHelper delegate that creates, drops, migrates and validates the schema, then hands it to
 * the configured SQLite helper factory. createInvalidationTracker lists the same two tables so
 * change notifications cover both. clearAllTables empties the tables off the main thread, and the
 * two DAO getters create their implementations lazily, once per database instance.
 */
package tw.com.eltador.remote.data.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import tw.com.eltador.remote.data.room.dao.AppInfoDao;
import tw.com.eltador.remote.data.room.dao.LanguagePackDao;
import tw.com.eltador.remote.data.room.dao.LocalDeviceDaoImpl;
import tw.com.eltador.remote.data.room.dao.VoiceDaoImpl;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Cached result of getAppInfoDao, built as LocalDeviceDaoImpl on first call; volatile lets the
   * getter's unlocked read see a fully built object.
   */
  private volatile AppInfoDao localDeviceDao;

  /**
   * Cached result of getLanguagePackDao, a VoiceDaoImpl, under the same lazy scheme.
   */
  private volatile LanguagePackDao voiceDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist, so both maps are empty; the trailing names are the tables
    // whose writes are tracked.
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "LocalDevice","Voice");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 2 is passed to the delegate, whose methods RoomOpenHelper calls when the file is
    // created, opened, migrated or checked.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // LocalDevice's id has no NOT NULL, matching notNull false for id in onValidateSchema;
        // Voice keys on voiceId and indexes macAddress.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LocalDevice` (`id` INTEGER, `macAddress` TEXT NOT NULL, `displayName` TEXT NOT NULL, `model` TEXT NOT NULL, `addTime` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Voice` (`exist` INTEGER NOT NULL, `voiceId` INTEGER NOT NULL, `enable` INTEGER NOT NULL, `year` INTEGER NOT NULL, `month` INTEGER NOT NULL, `date` INTEGER NOT NULL, `hour` INTEGER NOT NULL, `minutes` INTEGER NOT NULL, `macAddress` TEXT NOT NULL, PRIMARY KEY(`voiceId`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Voice_macAddress` ON `Voice` (`macAddress`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The same literal is passed to RoomOpenHelper after the delegate, and the two must stay
        // equal for an existing file to be accepted as this schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b0b0f6bbe9bb7af9943ddd1e2831a07e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `LocalDevice`");
        _db.execSQL("DROP TABLE IF EXISTS `Voice`");
        // Callbacks are told of the destructive migration only after both tables are dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker initialised before callbacks' onOpen run,
        // so callback code that touches the database finds tracking in place.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column records name, SQL type, not-null flag, primary key position (0 for none),
        // default and origin; for example, id is INTEGER, nullable, position 1, matching PRIMARY
        // KEY(id).
        final HashMap<String, TableInfo.Column> _columnsLocalDevice = new HashMap<String, TableInfo.Column>(5);
        _columnsLocalDevice.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("model", new TableInfo.Column("model", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("addTime", new TableInfo.Column("addTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalDevice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalDevice = new TableInfo("LocalDevice", _columnsLocalDevice, _foreignKeysLocalDevice, _indicesLocalDevice);
        // TableInfo.read pulls the actual columns, keys and indices from the file; any difference
        // returns a failed result whose message shows the expected and found forms.
        final TableInfo _existingLocalDevice = TableInfo.read(_db, "LocalDevice");
        if (! _infoLocalDevice.equals(_existingLocalDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "LocalDevice(tw.com.eltador.remote.data.dto.LocalDevice).\n"
                  + " Expected:\n" + _infoLocalDevice + "\n"
                  + " Found:\n" + _existingLocalDevice);
        }
        final HashMap<String, TableInfo.Column> _columnsVoice = new HashMap<String, TableInfo.Column>(9);
        _columnsVoice.put("exist", new TableInfo.Column("exist", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoice.put("voiceId", new TableInfo.Column("voiceId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoice.put("enable", new TableInfo.Column("enable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoice.put("year", new TableInfo.Column("year", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoice.put("month", new TableInfo.Column("month", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoice.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoice.put("hour", new TableInfo.Column("hour", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoice.put("minutes", new TableInfo.Column("minutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVoice.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVoice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVoice = new HashSet<TableInfo.Index>(1);
        // The expected index must match the CREATE INDEX in createAllTables: non-unique, on
        // macAddress alone; a missing or changed index fails validation.
        _indicesVoice.add(new TableInfo.Index("index_Voice_macAddress", false, Arrays.asList("macAddress")));
        final TableInfo _infoVoice = new TableInfo("Voice", _columnsVoice, _foreignKeysVoice, _indicesVoice);
        final TableInfo _existingVoice = TableInfo.read(_db, "Voice");
        if (! _infoVoice.equals(_existingVoice)) {
          return new RoomOpenHelper.ValidationResult(false, "Voice(tw.com.eltador.remote.data.dto.Voice).\n"
                  + " Expected:\n" + _infoVoice + "\n"
                  + " Found:\n" + _existingVoice);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b0b0f6bbe9bb7af9943ddd1e2831a07e", "fe5dbf62681f23ba3135a997093550b5");
    // The helper is wrapped in a configuration carrying the database name, so the factory's helper
    // routes create, upgrade and open through RoomOpenHelper.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder =
        SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openHelper);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, so callers must clear from a background thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or, on failure,
      // neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `LocalDevice`");
      _db.execSQL("DELETE FROM `Voice`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes pending changes into the main
      // file, and the returned cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AppInfoDao getAppInfoDao() {
    // Double-checked lazy creation: the unlocked read is the fast path, and the check under the
    // lock keeps racing callers from making two LocalDeviceDaoImpl instances.
    if (localDeviceDao != null) {
      return localDeviceDao;
    } else {
      synchronized(this) {
        if(localDeviceDao == null) {
          localDeviceDao = new LocalDeviceDaoImpl(this);
        }
        return localDeviceDao;
      }
    }
  }

  @Override
  public LanguagePackDao getLanguagePackDao() {
    if (voiceDao != null) {
      return voiceDao;
    } else {
      synchronized(this) {
        // The second null check under the lock ensures racing callers share a single VoiceDaoImpl.
        if(voiceDao == null) {
          voiceDao = new VoiceDaoImpl(this);
        }
        return voiceDao;
      }
    }
  }
}
