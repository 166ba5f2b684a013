/*
 * Implements FavTopicDAO on a RoomDatabase with hand-bound SQLite statements. The writes
 * saveOverwrite and delete run inside a transaction that commits only when
 * setTransactionSuccessful is reached. The reads acquire a RoomSQLiteQuery, bind the id, map
 * cursor columns to fields, and close the cursor and release the statement in finally. The
 * insertion adapter and the delete statement are built once in the constructor and reused on every
 * call.
 */
package com.dortatix.drawmindmaps.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FavTopicDAO_Impl implements FavTopicDAO {
  private final RoomDatabase __db;

  // Maps a FavTopic onto the three placeholders of the insert.
  private final EntityInsertionAdapter __insertionAdapterOfFavTopic;

  // Lets repeated deletes reuse one compiled statement; each acquire must be paired with a
  // release.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public FavTopicDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavTopic = new EntityInsertionAdapter<FavTopic>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `FavTopic`(`id`,`x`,`y`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavTopic value) {
        // A null id is bound as SQL NULL rather than passed to bindString.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        // The float coordinates widen to double for SQLite REAL and are narrowed again with
        // getFloat on read.
        stmt.bindDouble(2, value.x);
        stmt.bindDouble(3, value.y);
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM FavTopic WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long saveOverwrite(final FavTopic favTopic) {
    __db.beginTransaction();
    try {
      // Returns the row id of the inserted row; with REPLACE, a row with the same id is removed
      // first.
      long _result = __insertionAdapterOfFavTopic.insertAndReturnId(favTopic);
      // Without this mark, endTransaction rolls back, so an exception from the insert leaves the
      // table unchanged.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      if (id == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The release runs after the transaction ends, in finally, so the statement goes back for
      // reuse even if execution threw.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<FavTopic> loadAll() {
    final String _sql = "SELECT * FROM FavTopic";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once before the loop, and getColumnIndexOrThrow fails at once
      // if the result lacks a column.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfX = _cursor.getColumnIndexOrThrow("x");
      final int _cursorIndexOfY = _cursor.getColumnIndexOrThrow("y");
      // The list is sized to the row count up front.
      final List<FavTopic> _result = new ArrayList<FavTopic>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FavTopic _item;
        _item = new FavTopic();
        _item.id = _cursor.getString(_cursorIndexOfId);
        _item.x = _cursor.getFloat(_cursorIndexOfX);
        _item.y = _cursor.getFloat(_cursorIndexOfY);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FavTopic load(final String id) {
    final String _sql = "SELECT * FROM FavTopic WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfX = _cursor.getColumnIndexOrThrow("x");
      final int _cursorIndexOfY = _cursor.getColumnIndexOrThrow("y");
      final FavTopic _result;
      // An empty cursor means no match, and the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new FavTopic();
        _result.id = _cursor.getString(_cursorIndexOfId);
        _result.x = _cursor.getFloat(_cursorIndexOfX);
        _result.y = _cursor.getFloat(_cursorIndexOfY);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean exists(final String id) {
    final String _sql = "SELECT EXISTS(   SELECT 1 FROM FavTopic WHERE id = ? LIMIT 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final boolean _result;
      // SELECT EXISTS yields one row holding 0 or 1; the false branch only covers a cursor with no
      // row.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
