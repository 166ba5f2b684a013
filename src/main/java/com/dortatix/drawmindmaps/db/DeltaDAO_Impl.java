/*
 * Implements DeltaDAO on top of a RoomDatabase. Inserts go through one insertion adapter, deletes
 * through reusable prepared statements, and reads map each cursor row into a new Delta, converting
 * time between Date and a nullable long with AppDatabase.Converters. Each write runs in its own
 * transaction, which commits only after setTransactionSuccessful. Each statement or cursor is
 * released or closed in a finally block.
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
public final class DeltaDAO_Impl implements DeltaDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfDelta;

  private final AppDatabase.Converters __converters = new AppDatabase.Converters();

  // The no-argument removeAll and deleteAll both use this statement, since their SQL is the same.
  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  // Prepared once for the delete filtered by object, then reused on each call.
  private final SharedSQLiteStatement __preparedStmtOfRemoveAll_1;

  public DeltaDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDelta = new EntityInsertionAdapter<Delta>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Delta`(`object`,`filename`,`action`,`time`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Delta value) {
        if (value.object == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.object);
        }
        if (value.filename == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.filename);
        }
        stmt.bindLong(3, value.action);
        final Long _tmp;
        // When the converter returns null the column gets SQL NULL, which the nullable time column
        // accepts.
        _tmp = __converters.dateToTimestamp(value.time);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Delta";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Delta WHERE object = ?";
        return _query;
      }
    };
  }

  @Override
  public void saveList(List<Delta> objects) {
    // The whole list is inserted in one transaction. If, say, the third of five rows fails, the
    // exception skips setTransactionSuccessful and endTransaction rolls back the two rows already
    // written.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDelta.insert(objects);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeAll() {
    // The shared statement is acquired before the transaction and released in finally, so it is
    // returned for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public void removeAll(String id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll_1.acquire();
    __db.beginTransaction();
    try {
      // A null id is bound as NULL. In SQL, object = NULL is never true, so nothing is deleted.
      if (id == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll_1.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<Delta> loadAll() {
    final String _sql = "SELECT * FROM Delta";
    // Acquires a pooled query with zero bind arguments; it is released together with the cursor in
    // finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name before the loop, and getColumnIndexOrThrow
      // fails early if the result lacks a column.
      final int _cursorIndexOfObject = _cursor.getColumnIndexOrThrow("object");
      final int _cursorIndexOfFilename = _cursor.getColumnIndexOrThrow("filename");
      final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      // getCount presizes the list; an empty table yields an empty list, not null.
      final List<Delta> _result = new ArrayList<Delta>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Delta _item;
        _item = new Delta();
        _item.object = _cursor.getString(_cursorIndexOfObject);
        _item.filename = _cursor.getString(_cursorIndexOfFilename);
        _item.action = _cursor.getInt(_cursorIndexOfAction);
        final Long _tmp;
        // time is the only nullable column, so isNull is checked first and a missing time maps to
        // null instead of whatever getLong returns for NULL.
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTime);
        }
        _item.time = __converters.fromTimestamp(_tmp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Delta> loadAll(String id) {
    final String _sql = "SELECT * FROM Delta WHERE object = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The same NULL rule as removeAll(String) applies, so a null id returns an empty list.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfObject = _cursor.getColumnIndexOrThrow("object");
      final int _cursorIndexOfFilename = _cursor.getColumnIndexOrThrow("filename");
      final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final List<Delta> _result = new ArrayList<Delta>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Delta _item;
        _item = new Delta();
        _item.object = _cursor.getString(_cursorIndexOfObject);
        _item.filename = _cursor.getString(_cursorIndexOfFilename);
        _item.action = _cursor.getInt(_cursorIndexOfAction);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTime);
        }
        _item.time = __converters.fromTimestamp(_tmp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
