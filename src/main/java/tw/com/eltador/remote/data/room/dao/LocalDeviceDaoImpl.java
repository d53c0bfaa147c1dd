/*
 * Runs AppInfoDao's calls against the LocalDevice table of a RoomDatabase. The constructor builds
 * an insert-or-replace adapter and a delete-by-id adapter, and insert and delete each run one of
 * them inside its own transaction. findByMac and observeAll run SELECTs whose rows
 * __entityOfLocalDevice turns into LocalDevice objects. observeAll hands its query to the
 * invalidation tracker instead of running it at once.
 */
package tw.com.eltador.remote.data.room.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tw.com.eltador.remote.data.dto.LocalDevice;

/**
 * AppInfoDao as room-compiler would generate it (the build does not run it).
 */
public final class LocalDeviceDaoImpl implements AppInfoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LocalDevice> __insertionAdapterOfLocalDevice;

  private final EntityDeletionOrUpdateAdapter<LocalDevice> __deletionAdapterOfLocalDevice;

  public LocalDeviceDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalDevice = new EntityInsertionAdapter<LocalDevice>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `LocalDevice` (`id`,`macAddress`,`displayName`,`model`,`addTime`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalDevice value) {
        // getId is a boxed Integer that may be null, so it is checked first; passing null to
        // bindLong would throw on unboxing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        stmt.bindString(2, value.getMacAddress());
        stmt.bindString(3, value.getDisplayName());
        stmt.bindString(4, value.getModel());
        stmt.bindLong(5, value.getAddTime());
      }
    };
    this.__deletionAdapterOfLocalDevice = new EntityDeletionOrUpdateAdapter<LocalDevice>(__db) {
      @Override
      public String createQuery() {
        // Only the id is matched, so the other fields of the device passed to delete play no part.
        return "DELETE FROM `LocalDevice` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalDevice value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
  }

  @Override
  public void insert(final LocalDevice device) {
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, endTransaction runs without setTransactionSuccessful and the write is
    // rolled back; otherwise it commits.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocalDevice.insert(device);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final LocalDevice device) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A device whose id matches no row deletes nothing and raises no error.
      __deletionAdapterOfLocalDevice.handle(device);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LocalDevice findByMac(final String macAddress) {
    final String _sql = "SELECT * FROM LocalDevice WHERE macAddress = ? ORDER BY id DESC LIMIT 1";
    // The pooled query object taken here must be given back, which the finally block does after
    // the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null address binds SQL NULL, and "macAddress = NULL" is never true, so the answer is null.
    if (macAddress == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, macAddress);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // For rows with ids 2 and 5 and the same address, the query returns only the row with id 5.
      // An empty cursor makes moveToFirst false and gives null.
      return _cursor.moveToFirst() ? __entityOfLocalDevice(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<LocalDevice>> observeAll() {
    final String _sql = "SELECT * FROM LocalDevice ORDER BY addTime";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable runs when the LiveData becomes active and again after the tracker sees a write
    // to LocalDevice.
    return __db.getInvalidationTracker().createLiveData(new String[]{"LocalDevice"}, false, new Callable<List<LocalDevice>>() {
      @Override
      public List<LocalDevice> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<LocalDevice> _result = new ArrayList<LocalDevice>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityOfLocalDevice(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The same statement is reused on every re-run, so it is released only when the callable
        // itself is finalized.
        _statement.release();
      }
    });
  }

  /**
   * Column indices are looked up by name for each row; a missing column throws instead of reading
   * a wrong one.
   */
  private static LocalDevice __entityOfLocalDevice(Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
    final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
    final int _cursorIndexOfAddTime = CursorUtil.getColumnIndexOrThrow(_cursor, "addTime");
    // getInt reads NULL as 0, so the isNull check keeps a missing id from turning into id 0.
    final Integer _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getInt(_cursorIndexOfId);
    return new LocalDevice(_tmpId, _cursor.getString(_cursorIndexOfMacAddress),
        _cursor.getString(_cursorIndexOfDisplayName), _cursor.getString(_cursorIndexOfModel),
        _cursor.getLong(_cursorIndexOfAddTime));
  }
}
