/*
 * Declares the Room queries on the Delta table: reading all rows or one object's rows, deleting
 * all rows or one object's rows, and a bulk insert with REPLACE, so a repeated object and filename
 * pair overwrites the stored row.
 */
package com.dortatix.drawmindmaps.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DeltaDAO {

    @Query("SELECT * FROM Delta")
    List<Delta> loadAll();

    @Query("SELECT * FROM Delta WHERE object = :id")
    List<Delta> loadAll(String id);

    @Query("DELETE FROM Delta")
    void removeAll();

    @Query("DELETE FROM Delta WHERE object = :id")
    void removeAll(String id);

    @Query("DELETE FROM Delta")
    void deleteAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveList(List<Delta> objects);
}
