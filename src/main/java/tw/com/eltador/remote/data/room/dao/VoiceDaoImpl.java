/*
 * Runs LanguagePackDao's calls against the Voice table of a RoomDatabase. insertAll writes a whole
 * list through an insert-or-replace adapter in one transaction. getByMac reads one robot's rows
 * ordered by voiceId, and deleteByMac removes them through a prepared statement kept for reuse.
 * Booleans are stored as the integers 1 and 0 and read back as nonzero tests.
 */
package tw.com.eltador.remote.data.room.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import tw.com.eltador.remote.data.dto.Voice;

/**
 * LanguagePackDao as room-compiler would generate it (the build does not run it).
 */
public final class VoiceDaoImpl implements LanguagePackDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Voice> __insertionAdapterOfVoice;

  /**
   * Compiled once and lent out by acquire; every acquire must be matched by release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByMac;

  public VoiceDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVoice = new EntityInsertionAdapter<Voice>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind positions below: exist is 1 and macAddress is 9.
        return "INSERT OR REPLACE INTO `Voice` (`exist`,`voiceId`,`enable`,`year`,`month`,`date`,`hour`,`minutes`,`macAddress`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Voice value) {
        // true is stored as 1 and false as 0; getByMac maps any nonzero value back to true.
        stmt.bindLong(1, value.getExist() ? 1 : 0);
        stmt.bindLong(2, value.getVoiceId());
        stmt.bindLong(3, value.getEnable() ? 1 : 0);
        stmt.bindLong(4, value.getYear());
        stmt.bindLong(5, value.getMonth());
        stmt.bindLong(6, value.getDate());
        stmt.bindLong(7, value.getHour());
        stmt.bindLong(8, value.getMinutes());
        stmt.bindString(9, value.getMacAddress());
      }
    };
    this.__preparedStmtOfDeleteByMac = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Voice WHERE macAddress = ?";
      }
    };
  }

  @Override
  public void insertAll(final List<Voice> voices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All voices of the list are written in one transaction, so an exception part way through
      // leaves none of them saved.
      __insertionAdapterOfVoice.insert(voices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Voice> getByMac(final String macAddress) {
    final String _sql = "SELECT * FROM Voice WHERE macAddress = ? ORDER BY voiceId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null address binds SQL NULL, which no row equals, so the answer is an empty list.
    if (macAddress == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, macAddress);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The indices are resolved once, before the loop, and reused for every row.
      final int _cursorIndexOfExist = CursorUtil.getColumnIndexOrThrow(_cursor, "exist");
      final int _cursorIndexOfVoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "voiceId");
      final int _cursorIndexOfEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "enable");
      final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
      final int _cursorIndexOfMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "month");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
      final int _cursorIndexOfMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "minutes");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
      // An empty cursor gives an empty list, never null.
      final List<Voice> _result = new ArrayList<Voice>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // The arguments follow the column order exist, voiceId, enable, year, month, date, hour,
        // minutes, macAddress; reordering them would silently swap fields.
        _result.add(new Voice(_cursor.getInt(_cursorIndexOfExist) != 0, _cursor.getInt(_cursorIndexOfVoiceId),
            _cursor.getInt(_cursorIndexOfEnable) != 0, _cursor.getInt(_cursorIndexOfYear),
            _cursor.getInt(_cursorIndexOfMonth), _cursor.getInt(_cursorIndexOfDate),
            _cursor.getInt(_cursorIndexOfHour), _cursor.getInt(_cursorIndexOfMinutes),
            _cursor.getString(_cursorIndexOfMacAddress)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByMac(final String macAddress) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is bound again on each call, so the previous call's address does not
    // leak into this one.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMac.acquire();
    if (macAddress == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, macAddress);
    }
    __db.beginTransaction();
    try {
      // Rows deleted are counted but the count is dropped; an address with no rows simply deletes
      // nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally so the statement returns for reuse even when the delete throws.
      __preparedStmtOfDeleteByMac.release(_stmt);
    }
  }
}
