/*
 * Defines the Topic row, keyed by id and indexed on mindmapId and parentId, plus static helpers
 * that convert rows to and from the in-memory data.Topic tree through TopicDAO. topicToDB and
 * topicFromDB map one topic at a time and scale its coordinates. addChildren builds a subtree from
 * an already loaded list, while loadChildren queries the database one level at a time. add and
 * update write with scale 1/Utils.density and loadChildren reads with Utils.density, so
 * coordinates written through add and update are stored divided by the density.
 */
package com.dortatix.drawmindmaps.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;

import com.dortatix.drawmindmaps.Utils;

import java.util.ArrayList;
import java.util.List;

@Entity(primaryKeys={"id"}, indices = {@Index("mindmapId"), @Index("parentId")})
public class Topic {

    public String mindmapId = "";
    public boolean root = false;
    @NonNull public String id = "";
    // The empty string is what findTopicsById, remove and MindmapDAO's loadListIndependent test
    // for, and is written when the in-memory topic reports isParent.
    public String parentId = "";
    public String external = "";
    public float x = 0, y = 0;
    public  boolean expanded = true;
    public int shape = 0, color = 0;
    public String text = "";
    public float rt = 2;
    // Captured from Utils.dpi when the row is constructed, and overwritten by the topic's thumbDPI
    // in cases other than a forward link.
    public int dpi = Utils.dpi;
    public long modified;

    Topic() {
    }

    public static Topic load(String topicId) {
        return AppDatabase.getAppDatabase().topicDAO().load(topicId);
    }

    public static final int CASE1_FORWARD_LINK = 1;
    public static final int CASE2_BACKWARD_LINK_ROOT = 2;
    public static final int CASE3_NORMAL = 3;
    // Copies topic into dbTopic, or into a new row when dbTopic is null, choosing fields by case.
    // The main topic of mindmapId (case 2) keeps its stored x, y and parentId and is forced
    // expanded. A forward link (case 1) keeps its stored root, shape, color, text, rt and dpi. A
    // normal topic (case 3) gets every field. For example, scale 0.5 turns x = 200 into 100 in
    // cases 1 and 3.
    public static Topic topicToDB(com.dortatix.drawmindmaps.data.Topic topic, String mindmapId, Topic dbTopic, float scale) {
        int thisCase;
        if(topic.id.equals(mindmapId)) // this is the main topic of the given mind map
            thisCase = CASE2_BACKWARD_LINK_ROOT;
        else if(topic.externalForward())
            thisCase = CASE1_FORWARD_LINK;
        else thisCase = CASE3_NORMAL;

        if(dbTopic == null) dbTopic = new Topic();
        // For the main topic, a non-empty stored mindmapId is kept; it is filled only when empty.
        if(thisCase != CASE2_BACKWARD_LINK_ROOT || "".equals(dbTopic.mindmapId))
            dbTopic.mindmapId = mindmapId;

        if(thisCase != CASE1_FORWARD_LINK)
            dbTopic.root = topic.id.equals(mindmapId);

        dbTopic.id = topic.id;

        if(thisCase != CASE2_BACKWARD_LINK_ROOT) {
            // isParent true means this topic is written as top-level with an empty parentId.
            if(!topic.isParent()) dbTopic.parentId = topic.parent.id;
            else dbTopic.parentId = "";
        }

        if(thisCase == CASE2_BACKWARD_LINK_ROOT) {
            dbTopic.expanded = true;
        } else {
            dbTopic.x = topic.x * scale;
            dbTopic.y = topic.y * scale;
            dbTopic.expanded = topic.exp;
        }

        if(thisCase != CASE1_FORWARD_LINK) {
            dbTopic.shape = topic.shape;
            dbTopic.color = topic.color;
            dbTopic.text = topic.text;
            dbTopic.rt = topic.rt;
            dbTopic.dpi = topic.thumbDPI;
        }
        dbTopic.modified = topic.modified;
        return dbTopic;
    }

    // Builds an in-memory topic under the given parent. external is derived only for rows flagged
    // root: an empty parentId gives "", a parent row whose mindmapId equals mainTopicId gives
    // "yes", and otherwise the row's own mindmapId is used. hasChildrenToLoad always starts false
    // here.
    public static com.dortatix.drawmindmaps.data.Topic topicFromDB(Topic dbTopic, String mainTopicId , com.dortatix.drawmindmaps.data.Topic parent, float scale) {
        com.dortatix.drawmindmaps.data.Topic topic = new com.dortatix.drawmindmaps.data.Topic();

        topic.id = dbTopic.id;

        topic.parent = parent;
        if (dbTopic.root) {
            if ("".equals(dbTopic.parentId)) topic.external = "";
            else {
                // Loads the parent row to compare its mindmapId with mainTopicId.
                Topic fake = load(dbTopic.parentId);
                if (fake.mindmapId.equals(mainTopicId)) topic.external = "yes";
                else topic.external = dbTopic.mindmapId;
            }
        } else {
            topic.external = "";
        }
        topic.x = dbTopic.x * scale;
        topic.y = dbTopic.y * scale;
        topic.exp = dbTopic.expanded;
        topic.hasChildrenToLoad = false;
        topic.shape = dbTopic.shape;
        topic.color = dbTopic.color;
        topic.isStarred = FavTopic.exists(dbTopic.id);
        topic.text = dbTopic.text;
        topic.rt = dbTopic.rt;
        topic.thumbDPI = dbTopic.dpi;
        topic.modified = dbTopic.modified;
        return topic;
    }

    // Uses findTopicsById, which removes matched rows from children, so each row is attached at
    // most once and later recursion scans a shorter list. A collapsed topic only gets
    // hasChildrenToLoad set, true when it has rows, and its subtree is not built. Rows are mapped
    // with scale 1.
    public static void addChildren(com.dortatix.drawmindmaps.data.Topic topic, List<Topic> children, String mindmapId) {
        List<Topic> topicChildren = Topic.findTopicsById(children, topic.id);
        topic.hasChildrenToLoad = topicChildren.size() > 0 && (!topic.exp);
        if(!topic.exp) return;
        for(Topic childTopic : topicChildren) {
            com.dortatix.drawmindmaps.data.Topic childTopicMapped = topicFromDB(childTopic, mindmapId, topic, 1);
            topic.children.add(childTopicMapped);
            Topic.addChildren(childTopicMapped, children, mindmapId);
        }
    }

    // Moves every row whose parentId matches out of topicList into the result. The index advances
    // only on a mismatch because removal shifts later items down. For example, parents [a, b, a]
    // searched for a return two rows and leave [b].
    public static List<Topic> findTopicsById(List<Topic> topicList, String parentId) {
        List<Topic> children = new ArrayList<>();
        int i = 0;
        while(i < topicList.size()) {
            if(topicList.get(i).parentId.equals(parentId)) {
                children.add(topicList.get(i));
                topicList.remove(i);
            } else {
                i++;
            }
        }
        return children;
    }

    public static void remove(String topicId) {
        Topic dbTopic = load(topicId);
        if(dbTopic == null) return;

        // A row flagged root is not deleted; only its parentId is cleared and saved, and its own
        // children are left in place.
        if(dbTopic.root) {
            dbTopic.parentId = "";
            AppDatabase.getAppDatabase().topicDAO().saveOverwrite(dbTopic);
        } else {
            // Children are removed depth first before this row and its FavTopic entry are deleted.
            List<Topic> childTopics = AppDatabase.getAppDatabase().topicDAO().loadByParent(topicId);
            for (Topic child : childTopics) {
                remove(child.id);
            }
            FavTopic.delete(topicId);
            AppDatabase.getAppDatabase().topicDAO().delete(topicId);
        }
    }

    public static boolean childrenExist(String topicId) {
        return AppDatabase.getAppDatabase().topicDAO().childrenExist(topicId);
    }

    public static void updateFromFav(com.dortatix.drawmindmaps.data.Topic.FavTopic favTopic) {
        Topic dbTopic = load(favTopic.ownId);
        dbTopic.shape = favTopic.shape;
        dbTopic.color = favTopic.color;
        AppDatabase.getAppDatabase().topicDAO().saveOverwrite(dbTopic);
    }

    public static void add(com.dortatix.drawmindmaps.data.Topic topic) {
        // Stores coordinates divided by Utils.density, using the topic's main topic id as the mind
        // map id.
        Topic dbTopic = topicToDB(topic, topic.getMainTopic().id, null, 1/Utils.density);
        AppDatabase.getAppDatabase().topicDAO().saveOverwrite(dbTopic);
    }

    public static void update(com.dortatix.drawmindmaps.data.Topic topic) {
        update(topic, topic.getMainTopic().id, 1/Utils.density);
    }

    static void update(com.dortatix.drawmindmaps.data.Topic topic, String mindmapId, float scale) {
        // Starts from the stored row so that the fields topicToDB leaves untouched for the chosen
        // case keep their saved values.
        Topic dbTopic = Topic.load(topic.id);
        dbTopic = topicToDB(topic, mindmapId, dbTopic, scale);
        AppDatabase.getAppDatabase().topicDAO().saveOverwrite(dbTopic);
    }

    /** Loads the direct children of the topic from the database and recursively calls itself
     *  for each child that is expanded and is not the root of a mind map. */
    public static void loadChildren(com.dortatix.drawmindmaps.data.Topic topic) {
        List<Topic> children = AppDatabase.getAppDatabase().topicDAO().loadByParent(topic.id);
        for(Topic child : children) {
            com.dortatix.drawmindmaps.data.Topic childTopic = topicFromDB(child, topic.getMainTopic().id, topic, Utils.density);
            topic.children.add(childTopic);
            // Recursion stops at collapsed children and at children flagged root.
            if(childTopic.exp && !child.root) {
                loadChildren(childTopic);
            }
        }
    }

    @Override
    public String toString() {
        // Produces "mindmapId | id / parentId", with " ROOT " inserted before the slash for root
        // rows.
        StringBuilder str = new StringBuilder();
        str.append(mindmapId).append(" | ").append(id);
        if (root) str.append(" ROOT ");
        str.append(" / ").append(parentId);
        return str.toString();
    }
}
