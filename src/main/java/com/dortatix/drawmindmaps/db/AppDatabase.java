/*
 * Gives the app one shared Room database, version 7, holding mind maps, topics, favourite topics
 * and deltas, with a converter pair for Date columns. getAppDatabase builds it lazily under a
 * lock, and destroyInstance closes it so that the next call builds a new one.
 */
package com.dortatix.drawmindmaps.db;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.dortatix.drawmindmaps.DrawMindmapsApp;

import java.util.Date;

@Database(entities = {Mindmap.class, Topic.class, FavTopic.class, Delta.class}, version = 7)
@TypeConverters({AppDatabase.Converters.class})
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase INSTANCE;
    private static final Object sLock = new Object();

    // Upgrading from version 6 adds Topic.modified and fills existing rows with 0.
    private static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE Topic  ADD COLUMN modified INTEGER NOT NULL DEFAULT 0");
        }
    };

    public static AppDatabase getAppDatabase() {
        synchronized (sLock) {
            if (INSTANCE == null) {
                // Queries may run on the main thread. An upgrade path with no registered migration
                // drops and recreates the tables, losing their data.
                INSTANCE = Room.databaseBuilder(DrawMindmapsApp.context.getApplicationContext(),
                        AppDatabase.class, "drawmindmap-database")
                        .allowMainThreadQueries()
                        .addMigrations(MIGRATION_6_7)
                        .fallbackToDestructiveMigration()
                        .build();

            }
            return INSTANCE;
        }
    }

    public static void destroyInstance() {
        synchronized (sLock) {
            if (INSTANCE != null) {
                INSTANCE.close();
            }
            // Set to null even when the instance was already null, under the same lock as
            // creation.
            INSTANCE = null;
        }
    }



    /**
     * Rensar ut alla tabeller
     */
    public static void clearDB() {
        AppDatabase dm1_db = AppDatabase.getAppDatabase();
        // clearAllTables empties every entity table. The two deleteAll calls then run against the
        // already emptied topic and delta tables.
        dm1_db.clearAllTables();

        dm1_db.topicDAO().deleteAll();
        dm1_db.deltaDAO().deleteAll();
    }


    public abstract MindmapDAO mindmapDAO();
    public abstract TopicDAO topicDAO();
    public abstract FavTopicDAO favTopicDAO();
    public abstract DeltaDAO deltaDAO();

    static class Converters {
        @TypeConverter
        public Date fromTimestamp(Long value) {
            // Dates are stored as epoch milliseconds, and null passes through in both directions.
            return value == null ? null : new Date(value);
        }

        @TypeConverter
        public Long dateToTimestamp(Date date) {
            return date == null ? null : date.getTime();
        }
    }
}
