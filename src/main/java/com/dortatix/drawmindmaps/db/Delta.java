/*
 * Keeps pending sync entries for a CloudSync object in the Delta table and converts between table
 * rows and CloudSync.DeltaItem, reaching the table through the shared AppDatabase's DeltaDAO.
 */
package com.dortatix.drawmindmaps.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import com.dortatix.drawmindmaps.auxiliary.CloudSync;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows are keyed by object plus filename, so saving the same pair again replaces the earlier row.
 */
@Entity(primaryKeys = {"object","filename"})
public class Delta {

    @NonNull
    public String object;

    @NonNull
    public String filename;

    public int action;

    // Not set by toDB and not read by fromDB.
    public Date time;

    public static List<CloudSync.DeltaItem> DEBUGloadList() {
        List<Delta> dbitems = AppDatabase.getAppDatabase().deltaDAO().loadAll();
        List<CloudSync.DeltaItem> items = new ArrayList<>();
        for (Delta obj : dbitems) {
            items.add(Delta.fromDB(obj));
        }
        return items;
    }

    public static List<CloudSync.DeltaItem> loadList(String object) {
        List<Delta> dbitems = AppDatabase.getAppDatabase().deltaDAO().loadAll(object);
        List<CloudSync.DeltaItem> items = new ArrayList<>();
        for (Delta obj : dbitems) {
            items.add(Delta.fromDB(obj));
        }
        return items;
    }

    private static CloudSync.DeltaItem fromDB(Delta o) {
        CloudSync.DeltaItem obj = new CloudSync.DeltaItem(o.filename, o.action);
        obj.object = o.object;
        return obj;
    }

    // Every item is stored under the given object, whatever the item's own object field holds.
    // Items that repeat a filename replace each other in order, so the last one wins.
    public static void saveList(List<CloudSync.DeltaItem> items, String object) {
        List<Delta> dbitems = new ArrayList<>();
        for (CloudSync.DeltaItem obj : items) {
            dbitems.add(toDB(obj, object));
        }
        AppDatabase.getAppDatabase().deltaDAO().saveList(dbitems);
    }

    private static Delta toDB(CloudSync.DeltaItem o, String object) {
        Delta obj = new Delta();
        obj.object = object;
        obj.filename = o.filename;
        obj.action = o.action;
        return obj;
    }

    public  static void removeAll(String object) {
        AppDatabase.getAppDatabase().deltaDAO().removeAll(object);
    }

}
