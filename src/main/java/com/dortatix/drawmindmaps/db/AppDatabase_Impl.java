/*
 * Implements the Room database over four tables, Mindmap, Topic, FavTopic and Delta.
 * createOpenHelper hands SQLite a callback that creates, drops, opens and checks the schema at
 * version 7. The DAO getters lazily build one implementation per database object, and each DAO
 * runs its queries and transactions through this object. Each table's layout is written in
 * createAllTables, again in validateMigration, and by name in dropAllTables, the invalidation
 * tracker and clearAllTables, so all of them must change together when an entity changes.
 * clearAllTables empties every table in one transaction and then compacts the file.
 */
package com.dortatix.drawmindmaps.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached DAO instances; volatile so the unsynchronized null check in the getters sees an
  // instance fully built by another thread.
  private volatile MindmapDAO _mindmapDAO;

  private volatile TopicDAO _topicDAO;

  private volatile FavTopicDAO _favTopicDAO;

  private volatile DeltaDAO _deltaDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 7 passed to the delegate is the schema version; when the version on disk differs,
    // migrations run and validateMigration then checks the result. The first hash after the
    // delegate must equal the one createAllTables stores in room_master_table, since Room compares
    // them on open to catch a schema that changed without a version bump.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and NOT NULL flags here must match the TableInfo entries in
        // validateMigration, or the check after a migration throws.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Mindmap` (`id` TEXT NOT NULL, `x` REAL NOT NULL, `y` REAL NOT NULL, `zoom` REAL NOT NULL, `color` INTEGER NOT NULL, `last_opened` INTEGER, `sync` INTEGER NOT NULL, `changed` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Topic` (`mindmapId` TEXT, `root` INTEGER NOT NULL, `id` TEXT NOT NULL, `parentId` TEXT, `external` TEXT, `x` REAL NOT NULL, `y` REAL NOT NULL, `expanded` INTEGER NOT NULL, `shape` INTEGER NOT NULL, `color` INTEGER NOT NULL, `text` TEXT, `rt` REAL NOT NULL, `dpi` INTEGER NOT NULL, `modified` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE  INDEX `index_Topic_mindmapId` ON `Topic` (`mindmapId`)");
        _db.execSQL("CREATE  INDEX `index_Topic_parentId` ON `Topic` (`parentId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FavTopic` (`id` TEXT NOT NULL, `x` REAL NOT NULL, `y` REAL NOT NULL, PRIMARY KEY(`id`))");
        // Delta has a composite primary key, so one row exists per object and filename pair, and
        // REPLACE inserts overwrite that pair.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Delta` (`object` TEXT NOT NULL, `filename` TEXT NOT NULL, `action` INTEGER NOT NULL, `time` INTEGER, PRIMARY KEY(`object`, `filename`))");
        // Room keeps the schema identity in this single-row table, always at id 42, and INSERT OR
        // REPLACE overwrites that row whenever the tables are created again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"56f7c4c04cc1c8a3ef8ae36bea3c3959\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the four entity tables; room_master_table stays.
        _db.execSQL("DROP TABLE IF EXISTS `Mindmap`");
        _db.execSQL("DROP TABLE IF EXISTS `Topic`");
        _db.execSQL("DROP TABLE IF EXISTS `FavTopic`");
        _db.execSQL("DROP TABLE IF EXISTS `Delta`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks may be null, so each loop is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker set up before the callbacks run, so
        // a callback that queries or observes tables finds both ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected layout for each table. TableInfo.Column takes the name, the type, a not-null
        // flag and the position in the primary key, where 0 means the column is not part of the
        // key.
        final HashMap<String, TableInfo.Column> _columnsMindmap = new HashMap<String, TableInfo.Column>(8);
        _columnsMindmap.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsMindmap.put("x", new TableInfo.Column("x", "REAL", true, 0));
        _columnsMindmap.put("y", new TableInfo.Column("y", "REAL", true, 0));
        _columnsMindmap.put("zoom", new TableInfo.Column("zoom", "REAL", true, 0));
        _columnsMindmap.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
        // last_opened is the only nullable Mindmap column, matching the missing NOT NULL in
        // createAllTables.
        _columnsMindmap.put("last_opened", new TableInfo.Column("last_opened", "INTEGER", false, 0));
        _columnsMindmap.put("sync", new TableInfo.Column("sync", "INTEGER", true, 0));
        _columnsMindmap.put("changed", new TableInfo.Column("changed", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMindmap = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMindmap = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMindmap = new TableInfo("Mindmap", _columnsMindmap, _foreignKeysMindmap, _indicesMindmap);
        final TableInfo _existingMindmap = TableInfo.read(_db, "Mindmap");
        // The expected layout is compared with the one read from the migrated file, and any
        // difference stops the open with both layouts in the message.
        if (! _infoMindmap.equals(_existingMindmap)) {
          throw new IllegalStateException("Migration didn't properly handle Mindmap(com.dortatix.drawmindmaps.db.Mindmap).\n"
                  + " Expected:\n" + _infoMindmap + "\n"
                  + " Found:\n" + _existingMindmap);
        }
        final HashMap<String, TableInfo.Column> _columnsTopic = new HashMap<String, TableInfo.Column>(14);
        _columnsTopic.put("mindmapId", new TableInfo.Column("mindmapId", "TEXT", false, 0));
        _columnsTopic.put("root", new TableInfo.Column("root", "INTEGER", true, 0));
        _columnsTopic.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsTopic.put("parentId", new TableInfo.Column("parentId", "TEXT", false, 0));
        _columnsTopic.put("external", new TableInfo.Column("external", "TEXT", false, 0));
        _columnsTopic.put("x", new TableInfo.Column("x", "REAL", true, 0));
        _columnsTopic.put("y", new TableInfo.Column("y", "REAL", true, 0));
        _columnsTopic.put("expanded", new TableInfo.Column("expanded", "INTEGER", true, 0));
        _columnsTopic.put("shape", new TableInfo.Column("shape", "INTEGER", true, 0));
        _columnsTopic.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
        _columnsTopic.put("text", new TableInfo.Column("text", "TEXT", false, 0));
        _columnsTopic.put("rt", new TableInfo.Column("rt", "REAL", true, 0));
        _columnsTopic.put("dpi", new TableInfo.Column("dpi", "INTEGER", true, 0));
        _columnsTopic.put("modified", new TableInfo.Column("modified", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTopic = new HashSet<TableInfo.ForeignKey>(0);
        // Both indexes are non-unique and single-column, matching the two CREATE INDEX statements.
        final HashSet<TableInfo.Index> _indicesTopic = new HashSet<TableInfo.Index>(2);
        _indicesTopic.add(new TableInfo.Index("index_Topic_mindmapId", false, Arrays.asList("mindmapId")));
        _indicesTopic.add(new TableInfo.Index("index_Topic_parentId", false, Arrays.asList("parentId")));
        final TableInfo _infoTopic = new TableInfo("Topic", _columnsTopic, _foreignKeysTopic, _indicesTopic);
        final TableInfo _existingTopic = TableInfo.read(_db, "Topic");
        if (! _infoTopic.equals(_existingTopic)) {
          throw new IllegalStateException("Migration didn't properly handle Topic(com.dortatix.drawmindmaps.db.Topic).\n"
                  + " Expected:\n" + _infoTopic + "\n"
                  + " Found:\n" + _existingTopic);
        }
        final HashMap<String, TableInfo.Column> _columnsFavTopic = new HashMap<String, TableInfo.Column>(3);
        _columnsFavTopic.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsFavTopic.put("x", new TableInfo.Column("x", "REAL", true, 0));
        _columnsFavTopic.put("y", new TableInfo.Column("y", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavTopic = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavTopic = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavTopic = new TableInfo("FavTopic", _columnsFavTopic, _foreignKeysFavTopic, _indicesFavTopic);
        final TableInfo _existingFavTopic = TableInfo.read(_db, "FavTopic");
        if (! _infoFavTopic.equals(_existingFavTopic)) {
          throw new IllegalStateException("Migration didn't properly handle FavTopic(com.dortatix.drawmindmaps.db.FavTopic).\n"
                  + " Expected:\n" + _infoFavTopic + "\n"
                  + " Found:\n" + _existingFavTopic);
        }
        final HashMap<String, TableInfo.Column> _columnsDelta = new HashMap<String, TableInfo.Column>(4);
        // Key positions 1 and 2 give object then filename, the same order as PRIMARY KEY(object,
        // filename).
        _columnsDelta.put("object", new TableInfo.Column("object", "TEXT", true, 1));
        _columnsDelta.put("filename", new TableInfo.Column("filename", "TEXT", true, 2));
        _columnsDelta.put("action", new TableInfo.Column("action", "INTEGER", true, 0));
        _columnsDelta.put("time", new TableInfo.Column("time", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDelta = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDelta = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDelta = new TableInfo("Delta", _columnsDelta, _foreignKeysDelta, _indicesDelta);
        final TableInfo _existingDelta = TableInfo.read(_db, "Delta");
        if (! _infoDelta.equals(_existingDelta)) {
          throw new IllegalStateException("Migration didn't properly handle Delta(com.dortatix.drawmindmaps.db.Delta).\n"
                  + " Expected:\n" + _infoDelta + "\n"
                  + " Found:\n" + _existingDelta);
        }
      }
    }, "56f7c4c04cc1c8a3ef8ae36bea3c3959", "c2b520997b669e9429518bb1c541bb93");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration picks the concrete SQLite helper; the callback above runs
    // inside it when the database is opened.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Names every table the tracker watches for changes.
    return new InvalidationTracker(this, "Mindmap","Topic","FavTopic","Delta");
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless main-thread queries were allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction, so either every table is emptied or, on failure,
      // none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Mindmap`");
      _db.execSQL("DELETE FROM `Topic`");
      _db.execSQL("DELETE FROM `FavTopic`");
      _db.execSQL("DELETE FROM `Delta`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even when the deletes fail. The checkpoint copies the write-ahead log into the main
      // file, and VACUUM then shrinks that file. VACUUM is skipped while a surrounding transaction
      // is still open, because SQLite refuses it inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MindmapDAO mindmapDAO() {
    // Double-checked locking: the first read skips the lock once the DAO exists, and the second
    // check inside the lock stops two threads from each creating one. The other three getters
    // follow the same pattern.
    if (_mindmapDAO != null) {
      return _mindmapDAO;
    } else {
      synchronized(this) {
        if(_mindmapDAO == null) {
          _mindmapDAO = new MindmapDAO_Impl(this);
        }
        return _mindmapDAO;
      }
    }
  }

  @Override
  public TopicDAO topicDAO() {
    if (_topicDAO != null) {
      return _topicDAO;
    } else {
      synchronized(this) {
        if(_topicDAO == null) {
          _topicDAO = new TopicDAO_Impl(this);
        }
        return _topicDAO;
      }
    }
  }

  @Override
  public FavTopicDAO favTopicDAO() {
    if (_favTopicDAO != null) {
      return _favTopicDAO;
    } else {
      synchronized(this) {
        if(_favTopicDAO == null) {
          _favTopicDAO = new FavTopicDAO_Impl(this);
        }
        return _favTopicDAO;
      }
    }
  }

  @Override
  public DeltaDAO deltaDAO() {
    if (_deltaDAO != null) {
      return _deltaDAO;
    } else {
      synchronized(this) {
        if(_deltaDAO == null) {
          _deltaDAO = new DeltaDAO_Impl(this);
        }
        return _deltaDAO;
      }
    }
  }
}
