/*
 * Persists and reads `Topic` rows in a SQLite table named `Topic` through Room, implementing
 * `TopicDAO` over the `RoomDatabase` given to the constructor. The constructor builds one insert
 * adapter and two reusable delete statements. The write methods run these inside a transaction on
 * that database. The read methods bind at most one string parameter to a pooled `RoomSQLiteQuery`,
 * copy each cursor row into a new `Topic` by column name, and close the cursor and release the
 * query in `finally`. The column list of the insert and the bind positions 1 to 14 must stay in
 * the same order.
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
public final class TopicDAO_Impl implements TopicDAO {
  // Database that owns every statement, query and transaction in this class.
  private final RoomDatabase db;

  // Built once in the constructor and reused by every `saveOverwrite` call.
  private final EntityInsertionAdapter insertionAdapterOfTopic;

  // Shared statement for deleting by id; each use must pair `acquire` with `release`.
  private final SharedSQLiteStatement preparedStmtOfDelete;

  // Shared parameterless statement that empties the table; `acquire` and `release` are paired the
  // same way as for the single delete.
  private final SharedSQLiteStatement preparedStmtOfDeleteAll;

  public TopicDAO_Impl(RoomDatabase db) {
    this.db = db;
    // Maps one `Topic` onto the 14 placeholders of the insert; `bind` sets each position from the
    // matching field.
    this.insertionAdapterOfTopic = new EntityInsertionAdapter<Topic>(db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that conflicts with an existing row on a uniqueness constraint
        // delete that row and take its place, so saving a topic already stored overwrites it
        // instead of failing.
        return "INSERT OR REPLACE INTO `Topic`(`mindmapId`,`root`,`id`,`parentId`,`external`,`x`,`y`,`expanded`,`shape`,`color`,`text`,`rt`,`dpi`,`modified`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Topic value) {
        // Nullable string fields bind SQL NULL explicitly, because `bindString` is only called
        // with a non-null value; the same pattern repeats for `id`, `parentId`, `external` and
        // `text`.
        if (value.mindmapId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.mindmapId);
        }
        final int _tmp;
        // Booleans are stored as integers, true as 1 and false as 0; the load methods turn them
        // back with `!= 0`.
        _tmp = value.root ? 1 : 0;
        stmt.bindLong(2, _tmp);
        if (value.id == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.id);
        }
        if (value.parentId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.parentId);
        }
        if (value.external == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.external);
        }
        // `x` and `y` are bound with `bindDouble`, while the load methods read them back with
        // `getFloat`.
        stmt.bindDouble(6, value.x);
        stmt.bindDouble(7, value.y);
        final int _tmp_1;
        _tmp_1 = value.expanded ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        // `shape` and `color` are bound as longs and read back with `getInt`.
        stmt.bindLong(9, value.shape);
        stmt.bindLong(10, value.color);
        if (value.text == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.text);
        }
        // `rt` is bound the same way as `x` and `y` and read back with `getFloat`.
        stmt.bindDouble(12, value.rt);
        stmt.bindLong(13, value.dpi);
        // `modified` is bound and read as a long, so its full 64-bit value round-trips.
        stmt.bindLong(14, value.modified);
      }
    };
    // Single-parameter delete; position 1 receives the id in `delete`.
    this.preparedStmtOfDelete = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Topic WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Topic";
        return _query;
      }
    };
  }

  @Override
  public long saveOverwrite(final Topic topic) {
    // The insert runs in its own transaction. `setTransactionSuccessful` is reached only if the
    // insert returns normally, so `endTransaction` commits in that case and rolls back if the
    // insert throws.
    db.beginTransaction();
    try {
      // Returns the row ID SQLite reports for the written row; the result is captured before the
      // transaction is marked successful.
      long _result = insertionAdapterOfTopic.insertAndReturnId(topic);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final String id) {
    // The statement is acquired before the transaction starts and released in `finally` after it
    // ends, so it goes back to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = preparedStmtOfDelete.acquire();
    db.beginTransaction();
    try {
      // A null id binds NULL, and `id = NULL` is never true in SQL, so `delete(null)` removes no
      // rows instead of failing.
      if (id == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, id);
      }
      // Only the count of deleted rows would tell whether anything matched, and that count is
      // discarded, so deleting an id that does not exist passes silently.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = preparedStmtOfDeleteAll.acquire();
    db.beginTransaction();
    try {
      // The statement has no placeholders, so nothing is bound before it removes every row in the
      // table.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Topic> loadByParent(String parentId) {
    // Returns every row whose `parentId` equals the argument; for example, `"A"` returns all rows
    // with `parentId` `"A"`. A null argument matches nothing because `= NULL` never holds, and a
    // missing match yields an empty list, not null.
    final String _sql = "SELECT * FROM Topic WHERE parentId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (parentId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, parentId);
    }
    final Cursor _cursor = db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop, so the column order of
      // `SELECT *` does not matter. `getColumnIndexOrThrow` throws if a column has been renamed or
      // dropped.
      final int _cursorIndexOfMindmapId = _cursor.getColumnIndexOrThrow("mindmapId");
      final int _cursorIndexOfRoot = _cursor.getColumnIndexOrThrow("root");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfParentId = _cursor.getColumnIndexOrThrow("parentId");
      final int _cursorIndexOfExternal = _cursor.getColumnIndexOrThrow("external");
      final int _cursorIndexOfX = _cursor.getColumnIndexOrThrow("x");
      final int _cursorIndexOfY = _cursor.getColumnIndexOrThrow("y");
      final int _cursorIndexOfExpanded = _cursor.getColumnIndexOrThrow("expanded");
      final int _cursorIndexOfShape = _cursor.getColumnIndexOrThrow("shape");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
      final int _cursorIndexOfRt = _cursor.getColumnIndexOrThrow("rt");
      final int _cursorIndexOfDpi = _cursor.getColumnIndexOrThrow("dpi");
      final int _cursorIndexOfModified = _cursor.getColumnIndexOrThrow("modified");
      // Sized from the cursor's row count so the list does not grow while filling.
      final List<Topic> _result = new ArrayList<Topic>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Topic _item;
        _item = new Topic();
        _item.mindmapId = _cursor.getString(_cursorIndexOfMindmapId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRoot);
        // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
        _item.root = _tmp != 0;
        _item.id = _cursor.getString(_cursorIndexOfId);
        // `getString` returns null for a NULL column, so a null `parentId` or `external` saved
        // through `bind` comes back as null.
        _item.parentId = _cursor.getString(_cursorIndexOfParentId);
        _item.external = _cursor.getString(_cursorIndexOfExternal);
        _item.x = _cursor.getFloat(_cursorIndexOfX);
        _item.y = _cursor.getFloat(_cursorIndexOfY);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfExpanded);
        _item.expanded = _tmp_1 != 0;
        _item.shape = _cursor.getInt(_cursorIndexOfShape);
        _item.color = _cursor.getInt(_cursorIndexOfColor);
        _item.text = _cursor.getString(_cursorIndexOfText);
        _item.rt = _cursor.getFloat(_cursorIndexOfRt);
        _item.dpi = _cursor.getInt(_cursorIndexOfDpi);
        _item.modified = _cursor.getLong(_cursorIndexOfModified);
        _result.add(_item);
      }
      // Each call builds new `Topic` objects; changing them does not touch the database until they
      // are passed to `saveOverwrite`.
      return _result;
    } finally {
      _cursor.close();
      // Closing the cursor first and then releasing the statement returns the query object to
      // Room's pool only after the results are no longer read.
      _statement.release();
    }
  }

  @Override
  public boolean childrenExist(String parentId) {
    // `EXISTS` always yields one row holding 1 or 0, and `LIMIT 1` stops the inner scan at the
    // first match. For example, a parent with three children gives 1, and a parent with none gives
    // 0.
    final String _sql = "SELECT EXISTS(   SELECT 1 FROM Topic WHERE parentId = ? LIMIT 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (parentId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, parentId);
    }
    final Cursor _cursor = db.query(_statement);
    try {
      final boolean _result;
      // The `false` branch is only a fallback; with `EXISTS` the cursor normally has its single
      // row. A null `parentId` gives false for the same `= NULL` reason as in `loadByParent`.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        // Index 0 is used directly because the query returns exactly one unnamed column.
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
  public Topic load(String id) {
    // `LIMIT 1` returns at most one row even if several rows shared an id.
    final String _sql = "SELECT * FROM Topic WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfMindmapId = _cursor.getColumnIndexOrThrow("mindmapId");
      final int _cursorIndexOfRoot = _cursor.getColumnIndexOrThrow("root");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfParentId = _cursor.getColumnIndexOrThrow("parentId");
      final int _cursorIndexOfExternal = _cursor.getColumnIndexOrThrow("external");
      final int _cursorIndexOfX = _cursor.getColumnIndexOrThrow("x");
      final int _cursorIndexOfY = _cursor.getColumnIndexOrThrow("y");
      final int _cursorIndexOfExpanded = _cursor.getColumnIndexOrThrow("expanded");
      final int _cursorIndexOfShape = _cursor.getColumnIndexOrThrow("shape");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
      final int _cursorIndexOfRt = _cursor.getColumnIndexOrThrow("rt");
      final int _cursorIndexOfDpi = _cursor.getColumnIndexOrThrow("dpi");
      final int _cursorIndexOfModified = _cursor.getColumnIndexOrThrow("modified");
      final Topic _result;
      // With no matching row `moveToFirst` is false and the method returns null, so callers must
      // check for null before using the result.
      if(_cursor.moveToFirst()) {
        _result = new Topic();
        _result.mindmapId = _cursor.getString(_cursorIndexOfMindmapId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRoot);
        _result.root = _tmp != 0;
        _result.id = _cursor.getString(_cursorIndexOfId);
        _result.parentId = _cursor.getString(_cursorIndexOfParentId);
        _result.external = _cursor.getString(_cursorIndexOfExternal);
        _result.x = _cursor.getFloat(_cursorIndexOfX);
        _result.y = _cursor.getFloat(_cursorIndexOfY);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfExpanded);
        _result.expanded = _tmp_1 != 0;
        _result.shape = _cursor.getInt(_cursorIndexOfShape);
        _result.color = _cursor.getInt(_cursorIndexOfColor);
        _result.text = _cursor.getString(_cursorIndexOfText);
        _result.rt = _cursor.getFloat(_cursorIndexOfRt);
        _result.dpi = _cursor.getInt(_cursorIndexOfDpi);
        _result.modified = _cursor.getLong(_cursorIndexOfModified);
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
  public List<Topic> loadByMindmap(String mindmapId) {
    // Same mapping as `loadByParent`, filtered on `mindmapId` instead; an unknown or null
    // `mindmapId` yields an empty list.
    final String _sql = "SELECT * FROM Topic WHERE mindmapId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (mindmapId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, mindmapId);
    }
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfMindmapId = _cursor.getColumnIndexOrThrow("mindmapId");
      final int _cursorIndexOfRoot = _cursor.getColumnIndexOrThrow("root");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfParentId = _cursor.getColumnIndexOrThrow("parentId");
      final int _cursorIndexOfExternal = _cursor.getColumnIndexOrThrow("external");
      final int _cursorIndexOfX = _cursor.getColumnIndexOrThrow("x");
      final int _cursorIndexOfY = _cursor.getColumnIndexOrThrow("y");
      final int _cursorIndexOfExpanded = _cursor.getColumnIndexOrThrow("expanded");
      final int _cursorIndexOfShape = _cursor.getColumnIndexOrThrow("shape");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
      final int _cursorIndexOfRt = _cursor.getColumnIndexOrThrow("rt");
      final int _cursorIndexOfDpi = _cursor.getColumnIndexOrThrow("dpi");
      final int _cursorIndexOfModified = _cursor.getColumnIndexOrThrow("modified");
      final List<Topic> _result = new ArrayList<Topic>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Topic _item;
        _item = new Topic();
        _item.mindmapId = _cursor.getString(_cursorIndexOfMindmapId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRoot);
        _item.root = _tmp != 0;
        _item.id = _cursor.getString(_cursorIndexOfId);
        _item.parentId = _cursor.getString(_cursorIndexOfParentId);
        _item.external = _cursor.getString(_cursorIndexOfExternal);
        _item.x = _cursor.getFloat(_cursorIndexOfX);
        _item.y = _cursor.getFloat(_cursorIndexOfY);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfExpanded);
        _item.expanded = _tmp_1 != 0;
        _item.shape = _cursor.getInt(_cursorIndexOfShape);
        _item.color = _cursor.getInt(_cursorIndexOfColor);
        _item.text = _cursor.getString(_cursorIndexOfText);
        _item.rt = _cursor.getFloat(_cursorIndexOfRt);
        _item.dpi = _cursor.getInt(_cursorIndexOfDpi);
        _item.modified = _cursor.getLong(_cursorIndexOfModified);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Topic> DEBUGloadAll() {
    final String _sql = "SELECT * FROM Topic";
    // The argument 0 tells the pool that this query has no parameters to bind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfMindmapId = _cursor.getColumnIndexOrThrow("mindmapId");
      final int _cursorIndexOfRoot = _cursor.getColumnIndexOrThrow("root");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfParentId = _cursor.getColumnIndexOrThrow("parentId");
      final int _cursorIndexOfExternal = _cursor.getColumnIndexOrThrow("external");
      final int _cursorIndexOfX = _cursor.getColumnIndexOrThrow("x");
      final int _cursorIndexOfY = _cursor.getColumnIndexOrThrow("y");
      final int _cursorIndexOfExpanded = _cursor.getColumnIndexOrThrow("expanded");
      final int _cursorIndexOfShape = _cursor.getColumnIndexOrThrow("shape");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
      final int _cursorIndexOfRt = _cursor.getColumnIndexOrThrow("rt");
      final int _cursorIndexOfDpi = _cursor.getColumnIndexOrThrow("dpi");
      final int _cursorIndexOfModified = _cursor.getColumnIndexOrThrow("modified");
      final List<Topic> _result = new ArrayList<Topic>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Topic _item;
        _item = new Topic();
        _item.mindmapId = _cursor.getString(_cursorIndexOfMindmapId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRoot);
        _item.root = _tmp != 0;
        _item.id = _cursor.getString(_cursorIndexOfId);
        _item.parentId = _cursor.getString(_cursorIndexOfParentId);
        _item.external = _cursor.getString(_cursorIndexOfExternal);
        _item.x = _cursor.getFloat(_cursorIndexOfX);
        _item.y = _cursor.getFloat(_cursorIndexOfY);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfExpanded);
        _item.expanded = _tmp_1 != 0;
        _item.shape = _cursor.getInt(_cursorIndexOfShape);
        _item.color = _cursor.getInt(_cursorIndexOfColor);
        _item.text = _cursor.getString(_cursorIndexOfText);
        _item.rt = _cursor.getFloat(_cursorIndexOfRt);
        _item.dpi = _cursor.getInt(_cursorIndexOfDpi);
        _item.modified = _cursor.getLong(_cursorIndexOfModified);
        _result.add(_item);
      }
      // An empty table gives an empty list, never null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
