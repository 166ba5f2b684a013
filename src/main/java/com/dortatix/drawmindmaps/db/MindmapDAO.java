/*
 * Room DAO for the Mindmap table, keyed by id. It has a replacing insert, a delete, loads of rows
 * and of id lists ordered by last_opened newest first, a read and update of the sync flag, and an
 * existence check.
 */
package com.dortatix.drawmindmaps.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface MindmapDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long saveOverwrite(Mindmap mindmap);

    @Query("DELETE FROM Mindmap WHERE id = :id")
    void delete(String id);

    @Query("SELECT * FROM Mindmap")
    List<Mindmap> loadAll();

    @Query("SELECT id FROM Mindmap ORDER BY last_opened DESC")
    List<String> loadAllIDs();

    @Query("SELECT * FROM Mindmap WHERE id = :id LIMIT 1")
    Mindmap load(String id);

    /**
     * Keeps maps whose main topic, the Topic with the same id, has an empty parentId; maps with no
     * such Topic row are dropped by the inner join.
     */
    @Query("SELECT Mindmap.id FROM Mindmap INNER JOIN Topic ON Mindmap.id = Topic.id WHERE Topic.parentId = \"\" ORDER BY last_opened DESC")
    List<String> loadListIndependent();

    @Query("SELECT sync FROM Mindmap WHERE id = :id LIMIT 1")
    boolean getSync(String id);

    /**
     * Changes only the sync column, leaving last_opened and the rest of the row as they are.
     */
    @Query("UPDATE Mindmap SET sync = :sync WHERE id = :id")
    void updateSync(String id, boolean sync);

    @Query("SELECT EXISTS( " +
            "  SELECT 1 FROM Mindmap WHERE id = :id LIMIT 1)")
    boolean exists(String id);
}
