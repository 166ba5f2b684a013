/*
 * Declares the database operations on Topic rows: saveOverwrite inserts a row or replaces the one
 * with the same id, and the queries load rows by id, mindmapId or parentId, test whether any row
 * names an id as its parent, or delete one row or all rows.
 */
package com.dortatix.drawmindmaps.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TopicDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long saveOverwrite(Topic topic);

    @Query("SELECT * FROM Topic WHERE mindmapId = :mindmapId")
    List<Topic> loadByMindmap(String mindmapId);

    @Query("DELETE FROM Topic WHERE id = :id")
    void delete(String id);

    @Query("SELECT * FROM Topic WHERE parentId = :parentID")
    List<Topic> loadByParent(String parentID);

    @Query("SELECT EXISTS(   SELECT 1 FROM Topic WHERE parentId = :id LIMIT 1)")
    boolean childrenExist(String id);

    @Query("SELECT * FROM Topic WHERE id = :id LIMIT 1")
    Topic load(String id);

    @Query("DELETE FROM Topic")
    void deleteAll();

    @Query("SELECT * FROM Topic")
    List<Topic> DEBUGloadAll();
}
