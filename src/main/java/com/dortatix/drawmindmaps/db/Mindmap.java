/*
 * Persists mind map state (position, zoom, colour, flags and last opened time) as a Room row and
 * moves it to and from the data-layer Mindmap. writeDB saves the row and then walks the topic
 * tree, writing every topic under the map's id. readBD loads the row, the main Topic sharing the
 * map's id and all topics of that map, then rebuilds the tree. It clears the mind map if either
 * row is missing. When writing, positions are divided by Utils.density unless they are already
 * stored as DPI.
 */
package com.dortatix.drawmindmaps.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.dortatix.drawmindmaps.Utils;

import java.util.Date;
import java.util.List;

@Entity
public class Mindmap {
    @NonNull
    @PrimaryKey
    public String id;
    public float x, y;
    public float zoom;
    public int color;
    /**
     * Set on every writeDB; MindmapDAO orders its id lists by this value, newest first.
     */
    public Date last_opened;
    public boolean changed;
    public boolean sync;

    public static void mindmapFromDB(Mindmap db, com.dortatix.drawmindmaps.data.Mindmap mindmap){
        mindmap.bm_x = db.x;
        mindmap.bm_y = db.y;
        mindmap.zoom = db.zoom;
        // The id and colour are applied only when a main topic already exists.
        if (mindmap.main_topic != null) {
            mindmap.main_topic.id = db.id;
            mindmap.main_topic.color = db.color;
        }
        mindmap.changed = db.changed;
        mindmap.sync = db.sync;
    }

    /**
     * factor scales only the map position, while zoom and colour are copied as they are; with
     * density 2 and asDPI false, factor is 0.5 and a bm_x of 300 is stored as 150.
     */
    public static Mindmap mindmapToDB(com.dortatix.drawmindmaps.data.Mindmap mindmap, float factor){
        Mindmap db=new Mindmap();
        db.id=mindmap.getId();
        db.x=mindmap.bm_x * factor;
        db.y=mindmap.bm_y * factor;
        db.zoom=mindmap.zoom;
        db.color=mindmap.main_topic.color;
        db.changed=mindmap.changed;
        db.sync=mindmap.sync;

        return db;
    }

    public static void writeDB(com.dortatix.drawmindmaps.data.Mindmap mindmap, boolean asDPI){
        float factor=1f;
        if (!asDPI){
            factor = 1f / Utils.density;
        }
        Mindmap db = mindmapToDB(mindmap, factor);
        db.last_opened=new Date();
        AppDatabase.getAppDatabase().mindmapDAO().saveOverwrite(db);
        // The walk starts at the main topic, so every topic, the main one included, is written once.
        final float scale = factor;
        // factor is reassigned above, so the lambda captures the final copy, scale, and every
        // topic is written with the same factor as the map.
        mindmap.main_topic.collectIterative((topic, path) -> {
            Topic.update(topic, db.id, scale);
        }, null);
    }

    public static void readBD(String id, com.dortatix.drawmindmaps.data.Mindmap mindmap){
        boolean loaded=false;
        Mindmap db = AppDatabase.getAppDatabase().mindmapDAO().load(id);
        if(db != null){
            mindmapFromDB(db, mindmap);
            loaded=true;
            List<Topic> children= AppDatabase.getAppDatabase().topicDAO().loadByMindmap(db.id);
            // The main topic row has the mind map's own id, while children are fetched by mindmap
            // id.
            Topic main = AppDatabase.getAppDatabase().topicDAO().load(id);
            if(main != null){
                mindmap.main_topic = Topic.topicFromDB(main, db.id, null, 1);
                // Children are attached before rebuild_dynamic_info runs over the tree from the
                // main topic.
                Topic.addChildren(mindmap.main_topic, children, db.id);
                mindmap.main_topic.rebuild_dynamic_info(mindmap.main_topic);
                mindmap.main_topic.exp=true;
            } else {
                loaded=false;
            }
        }
        // A missing mind map row and a missing main topic row both end in mindmap.clear().
        if(!loaded){
            mindmap.clear();
        }
    }

    public static List<String> loadList() {
        return AppDatabase.getAppDatabase().mindmapDAO().loadAllIDs();
    }

    public static void delete(String id) {
        // The map's topics are removed before the map row itself.
        Topic.remove(id);
        AppDatabase.getAppDatabase().mindmapDAO().delete(id);
    }

    public static boolean check(String id) {
        return AppDatabase.getAppDatabase().mindmapDAO().exists(id);
    }

    public static List<String> loadListIndependent() {
        return AppDatabase.getAppDatabase().mindmapDAO().loadListIndependent();
    }

    public static boolean getSync(String id) {
        return AppDatabase.getAppDatabase().mindmapDAO().getSync(id);
    }

    public static void setSync(String id, boolean sync) {
        AppDatabase.getAppDatabase().mindmapDAO().updateSync(id, sync);
    }
}
