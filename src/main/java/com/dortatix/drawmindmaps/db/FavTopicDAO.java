/*
 * Room DAO for the FavTopic table, keyed by id: a replacing insert, delete, loading all rows or
 * one row, and an existence check.
 */
package com.dortatix.drawmindmaps.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FavTopicDAO {
    /**
     * REPLACE makes saving an existing id overwrite its x and y instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long saveOverwrite(FavTopic favTopic);

    @Query("DELETE FROM FavTopic WHERE id = :id")
    void delete(String id);

    @Query("SELECT * FROM FavTopic")
    List<FavTopic> loadAll();

    /**
     * Returns null when no row has the id.
     */
    @Query("SELECT * FROM FavTopic WHERE id = :id LIMIT 1")
    FavTopic load(String id);

    @Query("SELECT EXISTS( " +
            "  SELECT 1 FROM FavTopic WHERE id = :id LIMIT 1)")
    boolean exists(String id);
}
