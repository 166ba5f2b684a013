/*
 * Stores and reads Mindmap rows through a RoomDatabase. The constructor builds one insert adapter
 * and two reusable update and delete statements, each tied to the database. Each write binds its
 * arguments and runs inside a transaction that is marked successful only after the statement
 * finishes, so an exception reaches endTransaction without that mark and the work is rolled back.
 * Each read acquires a pooled RoomSQLiteQuery, maps cursor rows into Mindmap objects, and closes
 * the cursor and releases the query in finally. last_opened passes through AppDatabase.Converters
 * in both directions, and booleans are stored as integers 1 or 0.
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
public final class MindmapDAO_Impl implements MindmapDAO {
  private final RoomDatabase __db;

  // Reused by every saveOverwrite call; because the query is INSERT OR REPLACE, a row whose id
  // already exists is replaced rather than causing a conflict error.
  private final EntityInsertionAdapter __insertionAdapterOfMindmap;

  // Shared statements are acquired per call and must be released in finally, or later calls cannot
  // reuse the compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSync;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Converts last_opened between the entity's date value and the Long stored in the column, in
  // both bind and read.
  private final AppDatabase.Converters __converters = new AppDatabase.Converters();

  public MindmapDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMindmap = new EntityInsertionAdapter<Mindmap>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the placeholder indexes 1 to 8 used in bind below, so the
        // two must change together.
        return "INSERT OR REPLACE INTO `Mindmap`(`id`,`x`,`y`,`zoom`,`color`,`last_opened`,`sync`,`changed`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Mindmap value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        stmt.bindDouble(2, value.x);
        stmt.bindDouble(3, value.y);
        stmt.bindDouble(4, value.zoom);
        stmt.bindLong(5, value.color);
        final Long _tmp;
        // When the converter returns null, column 6 is bound as NULL rather than a number.
        _tmp = __converters.dateToTimestamp(value.last_opened);
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
        final int _tmp_1;
        // sync and changed are stored as 1 or 0; the readers treat any nonzero value as true.
        _tmp_1 = value.sync ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.changed ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
      }
    };
    this.__preparedStmtOfUpdateSync = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Mindmap SET sync = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Mindmap WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long saveOverwrite(Mindmap mindmap) {
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the SQLite row id of the inserted or replacing row, and that value
      // is returned to the caller.
      long _result = __insertionAdapterOfMindmap.insertAndReturnId(mindmap);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSync(String mindmapId, boolean sync) {
    // The statement is acquired before the transaction starts and released only after
    // endTransaction, so it is returned to the pool even when binding or execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSync.acquire();
    __db.beginTransaction();
    try {
      // Index 1 is the new sync value and index 2 the id, matching the placeholders in "UPDATE
      // Mindmap SET sync = ? WHERE id = ?".
      int _argIndex = 1;
      final int _tmp;
      _tmp = sync ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp);
      _argIndex = 2;
      if (mindmapId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, mindmapId);
      }
      // If no row has this id, nothing changes and no error is raised.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSync.release(_stmt);
    }
  }

  @Override
  public void delete(String mindmapId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (mindmapId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, mindmapId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<Mindmap> loadAll() {
    final String _sql = "SELECT * FROM Mindmap";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name before the loop; getColumnIndexOrThrow throws
      // if the table lacks a column.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfX = _cursor.getColumnIndexOrThrow("x");
      final int _cursorIndexOfY = _cursor.getColumnIndexOrThrow("y");
      final int _cursorIndexOfZoom = _cursor.getColumnIndexOrThrow("zoom");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfLastOpened = _cursor.getColumnIndexOrThrow("last_opened");
      final int _cursorIndexOfSync = _cursor.getColumnIndexOrThrow("sync");
      final int _cursorIndexOfChanged = _cursor.getColumnIndexOrThrow("changed");
      // The list is presized to the cursor's row count, so it holds exactly one Mindmap per row.
      final List<Mindmap> _result = new ArrayList<Mindmap>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Mindmap _item;
        _item = new Mindmap();
        _item.id = _cursor.getString(_cursorIndexOfId);
        _item.x = _cursor.getFloat(_cursorIndexOfX);
        _item.y = _cursor.getFloat(_cursorIndexOfY);
        _item.zoom = _cursor.getFloat(_cursorIndexOfZoom);
        _item.color = _cursor.getInt(_cursorIndexOfColor);
        final Long _tmp;
        // isNull is checked first so that the converter receives null for an empty column instead
        // of a number read from NULL.
        if (_cursor.isNull(_cursorIndexOfLastOpened)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastOpened);
        }
        _item.last_opened = __converters.fromTimestamp(_tmp);
        final boolean _tmp_1;
        // Any nonzero stored value maps to true, so 1 or 2 both give sync = true.
        _tmp_1 = _cursor.getInt(_cursorIndexOfSync) != 0;
        _item.sync = _tmp_1;
        final boolean _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfChanged) != 0;
        _item.changed = _tmp_2;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> loadAllIDs() {
    // Ids come back with the most recently opened mind map first.
    final String _sql = "SELECT id FROM Mindmap ORDER BY last_opened DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> loadListIndependent() {
    // Keeps only mind maps that have a Topic row with the same id whose parentId is the empty
    // string. For example, mind map "a" with topic "a" whose parentId is "" is listed, a topic "b"
    // whose parentId is "x" is skipped, and a mind map with no matching topic row is dropped by
    // the inner join.
    final String _sql = "SELECT Mindmap.id FROM Mindmap INNER JOIN Topic ON Mindmap.id = Topic.id WHERE Topic.parentId = \"\" ORDER BY last_opened DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Mindmap load(String id) {
    // At most one row is read; when the id matches nothing, moveToFirst fails and null is
    // returned.
    final String _sql = "SELECT * FROM Mindmap WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfX = _cursor.getColumnIndexOrThrow("x");
      final int _cursorIndexOfY = _cursor.getColumnIndexOrThrow("y");
      final int _cursorIndexOfZoom = _cursor.getColumnIndexOrThrow("zoom");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfLastOpened = _cursor.getColumnIndexOrThrow("last_opened");
      final int _cursorIndexOfSync = _cursor.getColumnIndexOrThrow("sync");
      final int _cursorIndexOfChanged = _cursor.getColumnIndexOrThrow("changed");
      final Mindmap _result;
      if(_cursor.moveToFirst()) {
        _result = new Mindmap();
        _result.id = _cursor.getString(_cursorIndexOfId);
        _result.x = _cursor.getFloat(_cursorIndexOfX);
        _result.y = _cursor.getFloat(_cursorIndexOfY);
        _result.zoom = _cursor.getFloat(_cursorIndexOfZoom);
        _result.color = _cursor.getInt(_cursorIndexOfColor);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastOpened)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastOpened);
        }
        _result.last_opened = __converters.fromTimestamp(_tmp);
        final boolean _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSync) != 0;
        _result.sync = _tmp_1;
        final boolean _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfChanged) != 0;
        _result.changed = _tmp_2;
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
  public boolean exists(String id) {
    // EXISTS yields a single row holding 0 or 1, and that value becomes the boolean result.
    final String _sql = "SELECT EXISTS(   SELECT 1 FROM Mindmap WHERE id = ? LIMIT 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final boolean _result;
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

  @Override
  public boolean getSync(String mindmapId) {
    // A missing row and a stored 0 both give false, so the caller cannot tell the two cases apart.
    final String _sql = "SELECT sync FROM Mindmap WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mindmapId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mindmapId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final boolean _result;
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
