/*
 * Holds one node of a mind-map tree and the file operations that go with it. Each Topic keeps its
 * children, a position relative to its parent, and transient links to its parent and the tree's
 * main topic; most operations recurse through `children`. Image files are stored per topic in the
 * folder of the main topic, or in the topic's own folder when `external` is "yes" and the topic
 * stands for a separate mindmap. Delete, cut, paste and restore move these files between that
 * folder and the `_bin` or `_clipboard` folders, while split and merge move a branch into or out
 * of its own mindmap. The nested FavTopic class keeps a copy of a starred topic on a favorites
 * board, either as JSON files or through the db classes when `Utils.DEBUG_DATA_SOURCE_DB` is set.
 */
package com.dortatix.drawmindmaps.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dortatix.drawingsketch.VectorDrawableView;
import com.dortatix.drawmindmaps.Utils;
import com.google.gson.annotations.JsonAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Topic {
    /**
     * Offset from the parent's absolute position; for a topic without a parent it is the absolute
     * position itself (see getAbsoluteX).
     */
    public float x;
    public float y;
    public float rt;
    public boolean exp;
    /**
     * Empty means no link; "yes" means this topic stands for a separate mindmap stored under this
     * topic's id; any other non-empty value counts only for externalBack.
     */
    public String external;

    public int shape;
    public String id;
    @JsonAdapter(Utils.AlwaysListTypeAdapterFactory.class)
    public List<Topic> children;
    public boolean vector;

    public String text;
    public int color;
    /**
     * Transient fields are skipped by Gson, so everything from here on is rebuilt at runtime, for
     * example by rebuild_dynamic_info, and is never stored in the JSON.
     */
    public transient boolean hasChildrenToLoad;
    public transient Bitmap bitmap;
    public transient int thumbDPI;

    private static final transient int OPERATION_MOVE = 0;
    private static final transient int OPERATION_COPY_OVERWRITE = 1; // used for backups inside topic

    public transient Topic main_topic;
    public transient Topic parent;
    public transient boolean isStarred;

    public transient float tmp_screen_x;
    public transient float tmp_screen_y;

    public long modified;

    /**
     * The file-type codes that belong to each topic; moveFiles and iterateFilterOutFiles both walk
     * this list, so a type left out here is neither moved with its topic nor protected from
     * cleanFiles.
     */
    transient int[] filetypes = new int[]{4, 3, 1, 2, 6, 8};

    public interface IterativeCheck {
        boolean check(Topic topic);
    }
    public interface IterativeCollect<T> {
        void collect(Topic topic, List<T> result);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    public Topic() {
        // Defaults for a new node: a fresh random UUID as id, expanded, vector mode, no external
        // link, and color 0, which getColor treats as inherit from the main topic.
        bitmap = null;
        id = UUID.randomUUID().toString();
        x=0;
        y=0;
        rt = 2;
        exp=true;
        external ="";
        children = new ArrayList<>();
        main_topic = null;
        parent = null;
        vector = true;
        color = 0;
        text = "";
        hasChildrenToLoad = false;
    }

    public Topic(float x_pos, float y_pos, Topic new_parent, Topic main) {
        // Runs the no-argument constructor first, so the id, defaults and empty child list are set
        // before position and links are filled in.
        this();
        x = x_pos;
        y = y_pos;
        parent = new_parent;
        main_topic = main;
    }

    public void relink(Topic newParent) {
        // A null target is ignored, so the topic keeps its current parent.
        if (newParent == null)
            return;

        // Detaching from the old parent first keeps the topic from being listed under two parents
        // at once.
        if (parent != null)
            parent.children.remove(this);
        newParent.children.add(this);
        parent = newParent;
        if (Utils.DEBUG_DATA_SOURCE_DB)
            com.dortatix.drawmindmaps.db.Topic.update(this);
    }

    public Topic add(float x_pos, float y_pos) {
        // When this topic is itself the root (main_topic is null), it becomes the main topic of
        // the new child.
        Topic topic = new Topic(x_pos, y_pos, this, main_topic==null ? this : main_topic);
        if (Utils.DEBUG_DATA_SOURCE_DB)
            com.dortatix.drawmindmaps.db.Topic.add(topic);
        children.add(topic);
        return topic;
    }

    public float getAbsoluteX() {
        if (parent == null) {
            return x;
        }
        // Sums offsets up the parent chain; for example, offsets 100, 20 and 5 on a three-level
        // path give an absolute x of 125.
        return parent.getAbsoluteX()+ x;
    }

    public float getAbsoluteY() {
        if (parent == null) {
            return y;
        }
        return parent.getAbsoluteY()+ y;
    }

    /**
     * The inverse of getAbsoluteX/Y: with a parent at absolute (100, 50), setting (130, 40) stores
     * the offset (30, -10).
     */
    public void setAbsolute(float x_value, float y_value) {
        if (parent == null) {
            x = x_value;
            y = y_value;
        } else {
            x = x_value - parent.getAbsoluteX();
            y = y_value - parent.getAbsoluteY();
        }
        resetModified();
        if (Utils.DEBUG_DATA_SOURCE_DB)
            com.dortatix.drawmindmaps.db.Topic.update(this);
    }

    public void resetModified() {
        modified = Utils.currentTimeSecs();
    }

    /**
     * Builds a multi-line text description of the topic. In non-vector mode it decodes only the
     * bounds of the image file, so the bitmap's pixels are never loaded.
     */
    public String getStat()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(parent == null ? "--- Main" : "Sub");
        sb.append(" topic / ");
        sb.append(externalAny() ? "External: " + external : "No external link");
        sb.append("\n");
        sb.append(String.format(Utils.LCLFMT, "Children:  direct %d, expanded: %d\n",
                children.size(), calculateExpandedChildren()));

        sb.append(String.format("ID: %s\n", id));
        sb.append(String.format(Utils.LCLFMT, "---Coordinates relative (%.0f, %.0f)\nabsolute (%.0f, %.0f)\n",
                x, y, getAbsoluteX(), getAbsoluteY()));
        if (bitmap != null) {
            sb.append(String.format(Utils.LCLFMT, "thumb %d, %d ratio=%.1f\n", bitmap.getWidth(), bitmap.getHeight(), rt));
        }
        else
            sb.append("thumb empty\n");
        if (vector) {
            sb.append(String.format(Utils.LCLFMT, "vector last dpi=%d\n", thumbDPI));
        }
        else {
            final String filename = Utils.getFilenameSuffix(Utils.getFilenameBase(externalForward()? id : getMainTopic().id,
                    id, Utils.PATH_IMG, false), Utils.FILETYPE_BITMAP);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);
            sb.append(String.format(Utils.LCLFMT, "bitmap %d, %d dpi=%d\n", options.outWidth, options.outHeight, thumbDPI));
        }
        return sb.toString();
    }
    public String getStat2() {
        return "Children:" +
        "\ndirect: " + children.size() +
        "\nexpanded: " + calculateExpandedChildren() +
        "\ntotal: " + calculateTotalChildren();
    }

    public Topic getMainTopic() {
        return main_topic == null ? this : main_topic;
    }

    /**
     * Reads the DPI from the saved vector layout when `vector` is set and from the PNG metadata
     * otherwise; Utils.dpi is the fallback when nothing can be read.
     */
    private int getThumbDPI() {
        int dpi = Utils.dpi;
        String filename = Utils.getFilenameBase(getMainTopic().id, id, Utils.PATH_IMG, false);
        if (vector) {
            VectorDrawableView.ScreenLayout layout = null;
            try {
                layout = VectorDrawableView.loadScreenLayout(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (layout != null)
                dpi = layout.lastDeviceDpi;
        } else
            dpi = Utils.loadPNGMeta(filename, dpi);
        return dpi;
    }

    /**
     * Unlike getThumbDPI, this takes the vector path only when the vector file exists and no
     * bitmap file exists; in every other case it reads the PNG metadata with Utils.dpi as the
     * default.
     */
    public static int getThumbDPI2(final String filenameBase, boolean useVector) {
        int dpi = Utils.dpi;
        if (useVector
        && new File(Utils.getFilenameSuffix(filenameBase, Utils.FILETYPE_VECTOR)).exists()
        && !new File(Utils.getFilenameSuffix(filenameBase, Utils.FILETYPE_BITMAP)).exists()) {
            VectorDrawableView.ScreenLayout layout = null;
            try {
                layout = VectorDrawableView.loadScreenLayout(filenameBase);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (layout != null)
                dpi = layout.lastDeviceDpi;
        } else
            dpi = Utils.loadPNGMeta(filenameBase, dpi);
        return dpi;
    }

    public int[] recalculate_children() {
        return new int[]{0,0};
    }

    /**
     * Finds files in the main mindmap folder that belong to no topic in this tree and moves them
     * into a `_temp` folder under the root path. The result reads "total count (total size) moved
     * count (moved size) tmp-count / json-count".
     */
    public String cleanFiles() {
        final String main = Utils.getFilenameBase(getMainTopic().id, "", Utils.PATH_TOPIC_JSON, false);
        final File dir = new File(main).getParentFile();
        final File[] files = dir.listFiles();
        if (files == null)
            return "no files";
        else {
            final List<String> fileList = new ArrayList<>();
            for (File f : files)
                fileList.add(f.getName());
            // Removes from the list every file that a topic in this subtree owns, so only orphaned
            // files remain.
            iterateFilterOutFiles(fileList);
            // These three index files are kept even though no topic owns them.
            fileList.remove("topics.json");
            fileList.remove("topics_ext.txt");
            fileList.remove("topics_info.txt");

            int nTmp = 0;
            for (String s : fileList)
                if (s.endsWith(".tmp"))
                    nTmp++;
            int nJson = 0;
            for (String s : fileList)
                if (s.startsWith("topics.json"))
                    nJson++;

            final File recycle = new File(Utils.getRootPath(), "_temp");
            recycle.mkdir();
            long tSize = 0;
            long tSize1 = 0;
            // The size in the result covers every file in the folder, including the ones that
            // stay.
            for (final File f : files)
                tSize += f.length();
            for (final String fName : fileList) {
                final File f = new File(dir, fName);
                tSize1 += f.length();
                f.renameTo(new File(recycle, fName));
            }

            return String.format(Utils.LCLFMT, "%d (%s) %d (%s) %d / %d", files.length,
                    Utils.humanReadableByteCount(tSize), fileList.size(),
                    Utils.humanReadableByteCount(tSize1), nTmp, nJson);
        }
    }
    /**
     * Removes, for this topic and all of its descendants, the file names built from the main
     * topic's folder and each type in `filetypes`.
     */
    private void iterateFilterOutFiles(List<String> filesInFolder) {
        final String path = Utils.getFilenameBase(getMainTopic().id, id, Utils.PATH_IMG, false);
        for (final int type : filetypes)
            filesInFolder.remove(new File(Utils.getFilenameSuffix(path, type)).getName());

        for (final Topic child : children)
            child.iterateFilterOutFiles(filesInFolder);
    }

    /**
     * Counts this topic, plus its descendants through expanded topics only. For example, a root
     * with one expanded child that has 3 children and one collapsed child with 4 children gives 1
     * + (1 + 3) + 1 = 6.
     */
    public int calculateExpandedChildren() { // includes children of children
        int value = 1; // itself
        if (exp)
            for (Topic child : children)
                value += child.calculateExpandedChildren();
        return value;
    }

    /**
     * Like calculateExpandedChildren but ignores `exp`, so the same example gives 1 + 4 + 5 = 10.
     */
    public int calculateTotalChildren() { // includes children of children
        int value = 1; // itself
        for (Topic child : children)
            value += child.calculateTotalChildren();
        return value;
    }


    public String getId() {
        return id;
    }

    public void load_thumbs() {
        // The recursion stops at a collapsed topic, so the descendants of collapsed topics are
        // skipped.
        if (!exp)
            return;
        for (Topic child : children)
            child.load_thumbs();
    }
    /**
     * Unless fromDeviceCanvas is set, an already loaded bitmap is kept. Otherwise the bitmap is
     * cleared first, so a missing thumbnail file leaves it null.
     */
    public void loadThumb(boolean fromDeviceCanvas, float screenRatio) {
        if (bitmap != null && !fromDeviceCanvas)
            return;

        bitmap = null;

        // A topic that stands for a separate mindmap keeps its images in a folder named after its
        // own id; every other topic uses the main topic's folder.
        final String filename = Utils.getFilenameBase(externalForward()? id : getMainTopic().id,
                                    id, Utils.PATH_IMG, false);
        final String thumbname = Utils.getFilenameSuffix(filename, Utils.FILETYPE_THUMBNAIL);

        if (!new File(thumbname).exists())
            return;

        try {
            bitmap = BitmapFactory.decodeFile(thumbname);
            thumbDPI = getThumbDPI2(filename, vector);
        } catch (OutOfMemoryError e) {
            // Running out of memory while decoding leaves `bitmap` null instead of crashing.
            System.gc();
        }

        if (fromDeviceCanvas)
            this.rt = screenRatio;

        // In file mode, a topic that stands for a separate mindmap takes its ratio from that
        // mindmap's info file, which overrides the screenRatio set just above.
        if (!Utils.DEBUG_DATA_SOURCE_DB && externalForward()) {
            final HashMap<String, String> info = Mindmap.loadInfo(id);
            this.rt = Mindmap.getFloatParam(info, "thumbratio");
        }
    }

    /**
     * Releases the bitmaps of all descendants but not the topic's own bitmap; collapse relies on
     * this so a collapsed topic keeps its own thumbnail.
     */
    public void unload_thumbs() {
        for (Topic child : children) {
            child.unloadThumb();
            child.unload_thumbs();
        }
    }
    public void unloadThumb() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * The argument is the parent to attach to; calling it on the root with the root itself leaves
     * the root's links unchanged. It then sets the main topic and the starred flag for every
     * descendant.
     */
    public void rebuild_dynamic_info(Topic root) {
        if (this != root) {
            parent = root;
            main_topic = root.main_topic != null ? root.main_topic : root;
        }

        isStarred = FavTopic.isFav(this);

        for (Topic child : children)
            child.rebuild_dynamic_info(this);

    }

    public void expand_collapse() {
        if (exp)
            collapse();
        else
            expand();
        if (Utils.DEBUG_DATA_SOURCE_DB)
            com.dortatix.drawmindmaps.db.Topic.update(this);
    }
    /**
     * In DB mode, children cleared by collapse are loaded back on the first expand. The subtree is
     * then relinked starting from the parent, so the new children get their parent and main topic
     * set.
     */
    public void expand() {
        exp = true;
        if (Utils.DEBUG_DATA_SOURCE_DB && children.size() == 0 && hasChildrenToLoad) {
            com.dortatix.drawmindmaps.db.Topic.loadChildren(this);
            hasChildrenToLoad = false;
            rebuild_dynamic_info(parent == null ? this : parent);
        }
        load_thumbs();
    }
    /**
     * In DB mode, collapsing drops the children from memory and sets hasChildrenToLoad so that
     * expand can load them again.
     */
    private void collapse() {
        exp = false;
        unload_thumbs();
        if (Utils.DEBUG_DATA_SOURCE_DB && children.size() > 0) {
            children.clear();
            hasChildrenToLoad = true;
        }
    }

    public static boolean check_main_topic(String root) {
        // In DB mode the mindmap id is checked in the database; otherwise the check is whether the
        // mindmap's topics JSON file exists.
        return Utils.DEBUG_DATA_SOURCE_DB ? com.dortatix.drawmindmaps.db.Mindmap.check(root) :
                (new File(Utils.getFilenameBase(root, "", Utils.PATH_TOPIC_JSON, false))).exists();
    }
    public static boolean
    check_main_topic(String root, String id) {
        // Loads the whole mindmap and searches its tree; false when the mindmap or its main topic
        // cannot be loaded.
        final Mindmap mindmap = Mindmap.load(root);
        return mindmap!=null && mindmap.main_topic != null ?
                mindmap.main_topic.findById(id) != null : false;
    }

    public void multiplyCoords(final float koeff) {
        // Because positions are stored relative to the parent, scaling every offset scales the
        // whole layout around the root; a factor of 2 turns an offset of (10, -5) into (20, -10).
        x *= koeff;
        y *= koeff;
        for (Topic child: children)
            child.multiplyCoords(koeff);
    }

    //-----------------------------------------------------------------------------------------------------
    // activities

    private void saveCompletedInfo(String filename) {
        // Writes tab-separated key/value lines, for example "parent\tnone" for a topic without a
        // parent; the ratio and DPI are taken from the main topic.
        final List<String> info = new ArrayList<>();
        info.add("deleteTime\t" + Utils.getReverseDate());
        info.add("mainTopic\t" + getMainTopic().id);
        info.add("parent\t" + (parent == null ? "none" : parent.id));
        info.add("thumbratio\t" + getMainTopic().rt);
        info.add("thumbdpi\t" + getMainTopic().thumbDPI);
        Utils.saveStrToFile(filename, Mindmap.strListToString(info));
    }

    public void delete() {
        moveOut("_bin");
    }

    public void cut() {
        moveOut("_clipboard");
    }

    public void moveOut(String folder) { // a general working method to delete a branch out of Mindmap to _bin/_clipboard folder
        // A topic without a parent, the main topic, cannot be moved out.
        if (parent == null)
            return;

        // The files are moved before the topic is detached; `parent` itself stays set, which is
        // what restore later uses to put the topic back.
        moveOutIterative(folder);
        parent.children.remove(this);
        if (Utils.DEBUG_DATA_SOURCE_DB)
            com.dortatix.drawmindmaps.db.Topic.remove(id);
    }

    private void moveOutIterative(String folder) {
        // Children are handled first, depth-first, so every descendant's files leave the mindmap
        // folder along with this topic's files.
        for (int i = 0; i< children.size(); i++)
            children.get(i).moveOutIterative(folder);

        if (externalForward())
            clear_backlink(id);

        // moveFiles creates the folder, so the info file is written after it.
        moveFiles(getMainTopic().id, folder, id, id, OPERATION_MOVE);
        if (folder.equals("_bin"))
            saveCompletedInfo(Utils.getRootPath() + "_bin" + File.separator + id + ".deleted");
        unloadThumb();
    }

    public void paste(Topic parentTopic) {
        moveIn("_clipboard", parentTopic);
    }

    public void restore() {
        // Uses the `parent` field that moveOut left in place, so the topic returns under its
        // former parent.
        moveIn("_bin", parent);
    }

    public void moveIn(String folder, Topic parentTopic) { // a general working method to paste a branch from _bin/_clipboard folder to Mindmap
        // A null target parent does nothing and leaves the files in the source folder.
        if (parentTopic == null)
            return;

        moveInIterative(folder, parentTopic.getMainTopic());
        parentTopic.children.add(this);
        parent = parentTopic;
    }

    private void moveInIterative(String folder, Topic root) {
        // main_topic is set before the recursion and the file move, so getMainTopic in this topic
        // and its descendants already gives the destination mindmap.
        this.main_topic = root;

        for (int i = 0; i< children.size(); i++)
            children.get(i).moveInIterative(folder, root);

        // Restoring from the bin also removes the `.deleted` info file written by
        // moveOutIterative.
        if (folder.equals("_bin")) // restore
            new File(Utils.getRootPath() + "_bin" + File.separator + id + ".deleted").delete();

        moveFiles(folder, getMainTopic().id, id, id, OPERATION_MOVE);
        load_thumbs();
    }

    /**
     * Copies the topic's files into `_bin` under the name id + "_" + bid; with bid "2", topic
     * "abc" is backed up as "abc_2". The topic's own files stay in place.
     */
    public void backup(final String bid) {
        moveFiles(
                getMainTopic().id, "_bin",
                id, id + "_" + bid,
                OPERATION_COPY_OVERWRITE);
    }
    public void restoreBackup(final String bid) {
        moveFiles(
                "_bin", getMainTopic().id,
                id + "_" + bid, id,
                OPERATION_COPY_OVERWRITE);
    }

    /**
     * Handles every type in `filetypes` one by one. A move renames each file. A copy deletes the
     * destination first so the copy replaces it, and copy errors are ignored so the other types
     * are still processed.
     */
    private void moveFiles(String srcFolder, String dstFolder,
                           String srcName, String dstName,
                           final int operation) {
        final String fileFrom = Utils.getFilenameBase(srcFolder, srcName, Utils.PATH_IMG, false);
        final String fileTo = Utils.getFilenameBase(dstFolder, dstName, Utils.PATH_IMG, true);

        for (final int ft : filetypes) {
            final File src = new File(Utils.getFilenameSuffix(fileFrom, ft));
            final File dst = new File(Utils.getFilenameSuffix(fileTo, ft));
            switch (operation) {
                case OPERATION_MOVE: src.renameTo(dst); break;
                case OPERATION_COPY_OVERWRITE:
                    dst.delete();
                    try {
                        Utils.copyFileUsingStream(src, dst);
                    } catch (IOException e) {
                    }
                    break;
            }
        }
    }

    /**
     * Deletes the external-link text file in the folder of the mindmap with the given id.
     */
    public static void clear_backlink(String id) {
        new File(Utils.getFilenameBase(id, "", Utils.PATH_TOPIC_EXT_TXT, false)).delete();
    }

    //-----------------------------------------------------------------------------------------------------
    // delegating

    public void split(float x_pos, float y_pos) {
        // Turns this branch into a separate mindmap that keeps this topic's id, and leaves this
        // topic behind as a link ("yes") to it. The main topic, and a topic that is already a
        // link, cannot be split.
        if (parent == null || externalForward())
            return;

        // Files and favorite records move first: every file in the branch goes from the main
        // folder to a folder named after this topic's id.
        moveFilesIterative(main_topic.id, id);
        FavTopic.updateMainOnMove(main_topic.id, id, childrenIds());

        final Mindmap new_mindmap = new Mindmap();
        final Topic new_main = new_mindmap.main_topic;
        new_main.x = x;
        new_main.y = y;
        new_main.id = id;
        new_main.rt = rt;
        new_main.exp = true;
        // The new main topic stores the old main topic's id as `external`, which makes it
        // externalBack.
        new_main.external = getMainTopic().id;
        new_main.children.addAll(children);
        // Re-registers every nested link topic in the branch against the new mindmap.
        new_main.adjust_external(new_main.id);

        // This overwrites the x and y copied just above with the position given by the caller.
        new_main.x = x_pos;
        new_main.y = y_pos;
        new_main.color = main_topic.color;
        new_main.shape = shape;
        new_mindmap.save(false);

        external = "yes";
        children.clear();
        unload_thumbs();
    }
    /**
     * Collects the ids of this topic and all of its descendants in depth-first order, this topic
     * first.
     */
    private List<String> childrenIds(){
        final List<String> ids = new ArrayList<>();
        childrenIdsIterate(ids);
        return ids;
    }
    private void childrenIdsIterate(final List<String> ids) {
        ids.add(id);
        for (Topic child : children) {
            child.childrenIdsIterate(ids);
        }
    }

    /**
     * The reverse of split: loads the mindmap this link topic stands for, scales its layout by
     * koeff, and takes its children into this tree. It then deletes that mindmap's folder. It does
     * nothing unless the topic is a link ("yes") and the linked mindmap loads.
     */
    public void merge(final float koeff) {
        if (!externalForward())
            return;

        final Mindmap mindmap = Mindmap.load(id);
        final Topic root = mindmap == null ? null : mindmap.main_topic;
        if (root == null)
            return;

        root.multiplyCoords(koeff);
        // Files are moved before the children are adopted, because after the merge getMainTopic
        // for those topics gives the parent mindmap's id.
        root.moveFilesIterative(root.id, main_topic.id);
        FavTopic.updateMainOnMove(root.id, main_topic.id, root.childrenIds());

        children.addAll(root.children);
        // Relinks the adopted children to this topic and to this tree's main topic.
        rebuild_dynamic_info(parent);
        external = "";
        // Once `external` is cleared, only nested link topics re-register, now pointing at this
        // mindmap.
        adjust_external(main_topic.id);
        load_thumbs();
        Utils.deleteDir(new File(Utils.getFilenameBase(id, "", Utils.PATH_TOPIC_JSON, false)).getParentFile());
    }

    /**
     * Walks the whole subtree and records every link topic ("yes") as belonging to exchange_id; in
     * DB mode links are not used, so nothing happens.
     */
    private void adjust_external(String exchange_id) {
        if (Utils.DEBUG_DATA_SOURCE_DB)
            return;

        if (externalForward())
            Mindmap.saveExternalLink(id, exchange_id);
        for (Topic child : children)
            child.adjust_external(exchange_id);
    }

    private void moveFilesIterative(String srcFolder, String dstFolder) {

        moveFiles(srcFolder, dstFolder, id, id, OPERATION_MOVE);

        for (Topic child : children)
            child.moveFilesIterative(srcFolder, dstFolder);

    }

    public boolean externalForward() {
        // Compares exactly; "Yes" or " yes" do not count.
        return external.compareTo("yes") == 0;
    }
    /**
     * True for any non-empty value other than "yes", such as the parent mindmap id that split
     * stores on a new main topic.
     */
    public boolean externalBack() {
        return externalAny() && !externalForward();
    }
    public boolean externalAny() { return external.compareTo("") != 0; }

    /**
     * Depth-first search that returns the first match, checking this topic before its children;
     * null when no topic in the subtree has the id.
     */
    public Topic findById(String id2find) {
        if (id.equals(id2find))
            return this;
        else {
            if (children != null) {
                for (Topic child : children) {
                    final Topic found = child.findById(id2find);
                    if (found != null)
                        return found;
                }
            }
        }
        return null;
    }

    /**
     * Expands this topic and every ancestor up to the root, so a topic found deep in the tree
     * becomes reachable when drawn.
     */
    public void expand_back2root() {
        expand();
        if (parent!=null)
            parent.expand_back2root();
    }

    public void attach(final String mindmap_id, final int baseY) {
        if (externalForward()) { // if this mindmap itself is a delegated mindmap, no second delegation allowed
            return;
        }

        // The baseY argument becomes the child's relative x, with y set to 0.
        final Topic new_topic = new Topic(baseY, 0, this, getMainTopic());
        new_topic.id = mindmap_id;

        // update the registry file in the original mindmap folder, unless we are inside DB mode when no links are used
        if (!Utils.DEBUG_DATA_SOURCE_DB)
            Mindmap.saveExternalLink(new_topic.id, getMainTopic().id);

        new_topic.external ="yes";
        // Passing false with the topic's own ratio means a thumbnail is only read from disk; in
        // file mode the ratio is then replaced by the one in the linked mindmap's info file.
        new_topic.loadThumb(false, new_topic.rt);
        children.add(new_topic);
    }

    /**
     * Rotates each child's offset by the given angle in radians and then recurses, so every level
     * turns around its own parent. For example, a child at (0, 10) with an angle of π/2 has r = 10
     * and an angle of 0, which becomes -π/2 and gives (-10, 0).
     */
    public void rotate(final double angle_cos) {
        if (children.size() == 0)
            return;

        for (Topic child : children) {
            final double r = Math.hypot(child.x, child.y);
            // The arguments are (x, y), so the angle is measured from the y axis; this matches the
            // sin for x and cos for y used below.
            final double a = Math.atan2(child.x, child.y);
            final double a2 = a - angle_cos;
            child.x = (float)(r* Math.sin(a2));
            child.y = (float)(r* Math.cos(a2));
            child.rotate(angle_cos);
        }
    }

    /**
     * Only widens the given rectangle, so the caller must set its start values, for example
     * infinities as placeNewFav does. Descendants of collapsed topics are not included.
     */
    public void getBounds(RectF bounds) {
        final float x = getAbsoluteX();
        final float y = getAbsoluteY();
        if (bounds.left > x) bounds.left = x;
        if (bounds.right < x) bounds.right = x;
        if (bounds.top > y) bounds.top = y;
        if (bounds.bottom < y) bounds.bottom = y;

        if (exp) {
            for (Topic child : children) {
                child.getBounds(bounds);
            }
        }
    }

    public boolean isParent() {
        // True only for a topic that has no parent, which is the root.
        return parent == null;
    }

    public String get_collapsed_text() {
        return String.format(Utils.LCLFMT, "%d", children.size());
    }

    public void getAllChildren(List<Topic> result) {
        result.add(this);
        for (Topic child : children) {
            child.getAllChildren(result);
        }
    }

    /**
     * Uses the cached screen coordinates in tmp_screen_x/y, not the tree position. The margin
     * widens the clip on every side, and points exactly on the widened edge count as outside.
     */
    public boolean isTopicVisible(final RectF clip, float margin) {
        final float x = tmp_screen_x;
        final float y = tmp_screen_y;
        return clip.left-margin < x && clip.top-margin < y
                && x < clip.right+margin && y < clip.bottom+margin;
    }

    /**
     * Counts visible topics through expanded topics only; a collapsed topic counts itself if
     * visible but none of its descendants.
     */
    public int calculateVisibleChildren(final RectF clip, float margin) {
        int value = isTopicVisible(clip, margin) ? 1 : 0;
        if (exp) {
            for (Topic child : children)
                value += child.calculateVisibleChildren(clip, margin);
        }
        return value;
    }

    @Override
    public String toString() {
        return id + " / " + (parent == null ? "no parent" : parent.id);
    }


    public void setColor(int color) {
        this.color = color;
    }

    public void setShape(int shape) {
        this.shape = shape;
    }

    /**
     * Once a check returns true, the checks for the remaining children are skipped by
     * short-circuiting, so func is not called on every topic.
     */
    public boolean checkIterative(@NonNull IterativeCheck func) {
        boolean result = func.check(this);
        for (Topic child: children)
            if (result || child.checkIterative(func))
                result = true;
        return result;
    }
    /**
     * Visits this topic and then its descendants depth-first, with all results going into the same
     * list.
     */
    public void collectIterative(@NonNull IterativeCollect func, List<?> list) {
        //noinspection unchecked
        func.collect(this, list);
        for (Topic child: children)
            child.collectIterative(func, list);
    }

    //--------------------------------------------------------------------------------------------------
    public void syncFavs() {
        // Refreshes the favorite copy of every starred topic in the subtree.
        if (isStarred)
            FavTopic.sync(this);
        for (Topic child: children)
            child.syncFavs();

    }

    public int getColor() {
        // A color of 0 means inherit the main topic's color.
        return color == 0 ? getMainTopic().color : color;
    }

    /**
     * A reduced copy of a topic: its id, its parent's id ("" for the root), and its relative
     * position truncated toward zero, so 12.7 becomes 12.0 and -3.9 becomes -3.0.
     */
    public static class ShortTopic {
        public String id;
        public String parentId;
        public float x;
        public float y;

        public ShortTopic(Topic topic, float scale) {
            id = topic.id;
            x = topic.x;
            y = topic.y;
            x = (int)x;
            y = (int)y;
            parentId = topic.parent != null ? topic.parent.id : "";
        }
    }

    /**
     * The favorites-board copy of a topic. x and y are its place on the board, and mainId/ownId
     * locate the source topic's files and data.
     */
    public static class FavTopic {
        public float x;
        public float y;
        public int shape;
        public int color;
        public String text;
        public String ownId;
        public String mainId;
        public float thumbDPI;
        public float thumbRatio;
        public transient String imgFilename;

        /**
         * A blank entry has an empty ownId; loadListFiles treats that as a broken file.
         */
        public FavTopic() {
            x = 0;
            y = 0;
            ownId = "";
            mainId = "";
            thumbDPI = Utils.dpi;
            thumbRatio = 2;
            shape = 0;
            text = "";
            color = 0;
        }
        public FavTopic(Topic topic) {
            this();
            x = 0;
            y = 0;
            ownId = topic.id;
            // A link topic's images live in its own folder, so its id serves as the mainId.
            mainId = topic.externalForward() ? topic.id : topic.getMainTopic().id;
            thumbDPI = topic.thumbDPI;
            thumbRatio = topic.rt;
            shape = topic.shape;
            text = topic.text;
            color = topic.color;
        }

        /**
         * Keeps the stored board position and refreshes everything else from the topic; topics
         * that are not favorites are ignored.
         */
        static public void sync(final Topic topic) {
            if (Utils.DEBUG_DATA_SOURCE_DB)
                return;

            if (topic != null && isFav(topic)) {
                final FavTopic oldTopic = load(new File(getFilename(topic)));
                final float x0 = oldTopic.x, y0 = oldTopic.y;

                final FavTopic vm = new FavTopic(topic);

                vm.x = x0;
                vm.y = y0;
                vm.save();
            }
        }
        /**
         * Any read or parse error gives a blank FavTopic instead of an exception. loadListFiles
         * relies on the empty ownId of that blank entry to find broken files.
         */
        static private FavTopic load(File file) {
            try {
                final String filename = file.getAbsolutePath();
                BufferedReader br = new BufferedReader(new FileReader(filename));

                FavTopic t;
                try {
                    t = Utils.gson.fromJson(br, FavTopic.class);
                } finally {
                    br.close();
                }

                t.imgFilename = Utils.getFilenameBase(t.mainId, t.ownId, Utils.PATH_IMG, false);
                final HashMap<String, String> info = Mindmap.loadInfo(t.mainId);
                // A color of 0 is resolved to the mindmap color from the main topic's info file.
                if (t.color == 0)
                    t.color = Mindmap.getIntParam(info,"mindmapcolor");
                return t;
            } catch (Exception e) {
                e.printStackTrace();
                return new FavTopic();
            }
        }
        static public void delete(Topic topic) {
            if (isFav(topic))
                new FavTopic(topic).delete();
        }

        /**
         * Deletes the source topic only when it has no children and returns whether it did.
         */
        static public boolean removeSourceTopic(final FavTopic t2merge) {
            if (Utils.DEBUG_DATA_SOURCE_DB) {
                if (com.dortatix.drawmindmaps.db.Topic.childrenExist(t2merge.ownId))
                    return false;
                com.dortatix.drawmindmaps.db.Topic.remove(t2merge.ownId);
                return true;
            }
            else return Mindmap.actionOnTopic(t2merge.mainId, t2merge.ownId, topic -> {
                if (topic.children.size() == 0) {
                    topic.delete();
                    return true;
                } else return false;
            });
        }
        /**
         * Copies shape and color back onto the source topic, but not in file mode when the topic
         * has an external link, which returns false.
         */
        static public boolean updateSourceTopic(final FavTopic t) {
            if (Utils.DEBUG_DATA_SOURCE_DB) {
                com.dortatix.drawmindmaps.db.Topic.updateFromFav(t);
                return true;
            }
            else return Mindmap.actionOnTopic(t.mainId, t.ownId, topic -> {
                if (!topic.externalAny()) {
                    topic.shape = t.shape;
                    topic.color = t.color;
                    return true;
                } else return false;
            });
        }

        public void multiplyCoords(final float koeff) {
            x *= koeff;
            y *= koeff;
        }
        public void save() {
            if (Utils.DEBUG_DATA_SOURCE_DB)
                com.dortatix.drawmindmaps.db.FavTopic.writeDB(this);
            else {
                try {
                    // The JSON file is named after ownId in the `_favs` folder, the same name
                    // isFav and delete look for.
                    final String filename = Utils.getFilenameSuffix(
                            Utils.getFilenameBase("_favs", ownId, Utils.PATH_IMG, true), Utils.FILETYPE_JSON);
                    FileWriter w = new FileWriter(filename);
                    try {
                        Utils.gson.toJson(this, w);
                    } finally {
                        w.close();
                    }
                } catch (IOException e) {
                    Log.e("MyApp", "Error: "+e.getMessage());
                }
            }
        }
        public void delete() {
            if (Utils.DEBUG_DATA_SOURCE_DB)
                com.dortatix.drawmindmaps.db.FavTopic.delete(ownId);
            else {
                final String filename = Utils.getFilenameSuffix(
                        Utils.getFilenameBase("_favs", ownId, Utils.PATH_IMG, true), Utils.FILETYPE_JSON);
                new File(filename).delete();
            }
        }
        static public List<FavTopic> loadList() {
            return Utils.DEBUG_DATA_SOURCE_DB ? com.dortatix.drawmindmaps.db.FavTopic.loadAll() : loadListFiles();
        }
        static public List<FavTopic> loadListFiles() {
            final List<FavTopic> list = new ArrayList<>();

            // Only regular files whose names start with "img_" and end with ".json" are read.
            final FilenameFilter filter = (dir, name) -> new File(dir, name).isFile()
                    && name.startsWith("img_") && name.endsWith(".json");
            File[] files = (new File(Utils.getRootPath() + "_favs")).listFiles(filter);
            if (files == null)
                files = new File[0];
            for (File file : files) {
                FavTopic topic = load(file);
                // Files that failed to load come back with an empty ownId and are deleted here.
                if (!topic.ownId.equals(""))
                    list.add(topic);
                else
                    file.delete();
            }
            return list;
        }
        static public void saveList(List<FavTopic> favs) {
            for (FavTopic f : favs)
                f.save();
        }
        static public boolean isFav(Topic t) {
            return Utils.DEBUG_DATA_SOURCE_DB ? com.dortatix.drawmindmaps.db.FavTopic.exists(t.id) : new File(getFilename(t)).exists();
        }

        @NonNull
        private static String getFilename(Topic t) {
            return Utils.getFilenameSuffix(
                    Utils.getFilenameBase("_favs", t.id, Utils.PATH_IMG, true), Utils.FILETYPE_JSON);
        }

        /**
         * Finds a free board position for this entry, moving out in a spiral from the center of
         * the bounding box of the existing favorites. With no favorites the position is left
         * unchanged.
         */
        public void placeNewFav(float step) {
            final FavTopic[] favs = loadList().toArray(new FavTopic[0]);
            if (favs.length == 0)
                return;

            // get enclosing rect
            final RectF rect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                    Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            for (FavTopic t : favs) {
                if (rect.right < t.x) rect.right = t.x;
                if (rect.bottom < t.y) rect.bottom = t.y;
                if (t.x < rect.left) rect.left = t.x;
                if (t.y < rect.top) rect.top = t.y;
            }
            // get center
            float xc = (rect.left + rect.right) / 2;
            float yc = (rect.top + rect.bottom) / 2;

            // spiral search for free place
            boolean isOverlapped = false;
            // On try n the radius is 0.5 * step * n and the angle grows by 2π/n. With step 10 and
            // the center at (0, 0), the first try is at radius 5 and angle 2π, which is about (0,
            // 5); the second is at radius 10 and angle 3π, which is about (0, -10).
            int count = 1;
            float angle = 0;
            do {
                float r = 0.5f * step * count;
                angle += (float)(2 * Math.PI / count);
                this.x = (float)(xc + r * Math.sin(angle));
                this.y = (float)(yc + r * Math.cos(angle));

                isOverlapped = false;
                // check the place by iterating all favs
                for (FavTopic t : favs) {
                    // A spot counts as taken when any favorite lies within 2 * step of it; the
                    // radius keeps growing until a spot is free.
                    double d = Math.hypot(t.x - this.x, t.y - this.y);
                    if (d < 2 * step) {
                        isOverlapped = true;
                        break;
                    }
                }

                count++;
            } while (isOverlapped);
        }

        /**
         * Points favorites to the new mindmap after split or merge moves their topics' files; only
         * entries whose mainId matches srcMain and whose ownId is in ids are rewritten and saved.
         */
        public static void updateMainOnMove(final String srcMain, final String dstMain, final List<String> ids) {
            for (FavTopic f : loadList()) {
                if (f.mainId.equals(srcMain) && ids.contains(f.ownId)) {
                    f.mainId = dstMain;
                    f.save();
                }
            }
        }

        @Override
        public String toString() {
            return "FavTopic: " +ownId;
        }
    }

}
