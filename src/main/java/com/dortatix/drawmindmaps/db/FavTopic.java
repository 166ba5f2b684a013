/*
 * Stores favourite topics as Room rows holding only an id and a position, and rebuilds the richer
 * data-layer favourite by pairing each row with the Topic row of the same id. readDB by id loads
 * the row, and the second overload loads the matching Topic and hands both to favTopicFromDB.
 * writeDB goes the other way, through favTopicToDB and a replacing insert. loadAll sends every
 * stored row down the same read path and drops rows whose Topic no longer exists.
 */
package com.dortatix.drawmindmaps.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.dortatix.drawmindmaps.Utils;

import java.util.ArrayList;
import java.util.List;

@Entity
public class FavTopic {
    @NonNull
    @PrimaryKey
    public String id;
    /**
     * Position copied unchanged to and from the data-layer favourite.
     */
    public float x, y;

    public static com.dortatix.drawmindmaps.data.Topic.FavTopic readDB(String id) {
        FavTopic topic=AppDatabase.getAppDatabase().favTopicDAO().load(id);
        if(topic == null){
            return null;
        }
        return readDB(topic);
    }

    /**
     * Returns null when no Topic row shares the favourite's id, so a favourite is only returned
     * while its topic is stored.
     */
    public static com.dortatix.drawmindmaps.data.Topic.FavTopic readDB(FavTopic topic) {
        Topic main_topic=AppDatabase.getAppDatabase().topicDAO().load(topic.id);
        if(main_topic == null){
            return null;
        }

        return favTopicFromDB(topic.id, topic, main_topic);
    }

    public static void writeDB(com.dortatix.drawmindmaps.data.Topic.FavTopic topic){
        FavTopic db=favTopicToDB(topic);
        AppDatabase.getAppDatabase().favTopicDAO().saveOverwrite(db);
    }

    private static com.dortatix.drawmindmaps.data.Topic.FavTopic favTopicFromDB(String id, FavTopic ft, Topic main_topic) {
        com.dortatix.drawmindmaps.data.Topic.FavTopic topic = new com.dortatix.drawmindmaps.data.Topic.FavTopic();
        topic.ownId=ft.id;
        // A root topic is its own mind map, so its id is the main id; any other topic takes the id
        // of the mind map it belongs to.
        if(main_topic.root){
            topic.mainId=main_topic.id;
        } else {
            topic.mainId=main_topic.mindmapId;
        }
        topic.x=ft.x;
        topic.y=ft.y;
        topic.imgFilename= Utils.getFilenameBase(topic.mainId, topic.ownId, Utils.PATH_IMG, false);
        // A colour of 0 means the topic has none of its own, so it falls back to its mind map's
        // colour, and stays at the default if that mind map row is gone.
        if(main_topic.color != 0) {
            topic.color = main_topic.color;
        } else {
            Mindmap mindmap= AppDatabase.getAppDatabase().mindmapDAO().load(main_topic.mindmapId);
            if(mindmap != null){
                topic.color=mindmap.color;
            }
        }
        topic.thumbDPI=main_topic.dpi;
        topic.thumbRatio=main_topic.rt;
        topic.shape=main_topic.shape;
        topic.text=main_topic.text;

        return topic;
    }

    /**
     * Only the id and position persist; every other field is rebuilt from the Topic row on read.
     */
    private static FavTopic favTopicToDB(com.dortatix.drawmindmaps.data.Topic.FavTopic topic){
        FavTopic db=new FavTopic();
        db.id=topic.ownId;
        db.x=topic.x;
        db.y=topic.y;

        return db;
    }

    public static void delete(String id) {
        AppDatabase.getAppDatabase().favTopicDAO().delete(id);
    }

    public static boolean exists(String id) {
        return AppDatabase.getAppDatabase().favTopicDAO().exists(id);
    }

    public static List<com.dortatix.drawmindmaps.data.Topic.FavTopic> loadAll() {
        List<com.dortatix.drawmindmaps.data.Topic.FavTopic> topics=new ArrayList<>();
        for(FavTopic db : AppDatabase.getAppDatabase().favTopicDAO().loadAll()){
            com.dortatix.drawmindmaps.data.Topic.FavTopic topic=readDB(db);
            if(topic != null){
                topics.add(topic);
            }
        }

        return topics;
    }

    @Override
    public String toString() {
        return id;
    }
}
