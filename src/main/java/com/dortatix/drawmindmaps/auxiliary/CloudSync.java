/*
 * Synchronizes mind maps between local storage and a remote file store reached through DBHelper,
 * using Kryo-serialized, compressed index lists of MD5 hashes on two levels. syncAllMindmaps
 * connects, checks and writes a remote lock file, reads the remote main index "2.index" and
 * compares it with a local list of per-mindmap index hashes; each mindmap that differs then has
 * its own "<id>.index" compared against hashes of its layout and vector files and a JSON topic
 * entry. preProcessing tags every entry with a comparison and a decision, the RxJava pipelines
 * carry them out and write outcomes back into the same entries, and postProcessing chooses what is
 * kept in the saved index and the delta list. DeltaItem lists record local additions and
 * deletions, so an entry found on only one side can be either pushed or removed. Static fields
 * hold the in-progress flag, the counters in syncInfo and the log paths for all of these calls.
 */
package com.dortatix.drawmindmaps.auxiliary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.dortatix.drawingsketch.VectorDrawableView;
import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.data.Mindmap;
import com.dortatix.drawmindmaps.data.Topic;
import com.dortatix.drawmindmaps.db.Delta;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Most state lives in static fields, so all instances and all sync runs in the process share the
 * same flag, counters and log file; an instance only carries the Context needed to connect and to
 * read preferences.
 */
public class CloudSync {
    public static final String MIME_TYPE = "application/octet-stream";
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1111;
    /**
     * Name of the remote marker file: syncAllMindmaps records it with zero bytes before touching
     * any index and deletes it as the last step, and checkFile refuses to start while a recent
     * copy exists.
     */
    public static final String SYNC_LOCK_FILE = "lock";
    /**
     * Measured in seconds, because checkFile divides the millisecond difference by 1000 before
     * comparing; a lock older than this is treated as abandoned.
     */
    public static final int SYNC_TIMEOUT = 300;
    /**
     * Set in syncAllMindmaps before the pipeline starts and cleared in reportEndSync (and by
     * debugClearLock); a second call while it is true returns at once without touching the remote
     * store.
     */
    public static boolean syncInProgress = false;
    /**
     * Stays null until syncAllMindmaps assigns a new timestamped path, so log only has a target
     * file once a sync has been started.
     */
    public static String SYNC_SHORT_LOG;
    /**
     * Built once when the class loads from the public Downloads folder and the device model, so
     * every run on a device appends to the same file, unlike the per-run short log.
     */
    public static final String SYNC_LONG_LOG = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/ddmm/" + Build.MODEL + "_" + "sync_long.log";
    private final Context context;
    /**
     * One shared instance is reset at each sync start and handed to every callback, so a caller
     * keeping the reference sees later runs overwrite it.
     */
    private static SyncInfo syncInfo = new SyncInfo();


    /**
     * Counters filled by processInstructions during a run, plus an error flag set only by
     * reportEndSync.
     */
    public static class SyncInfo {
        int downloaded;
        int uploaded;
        public boolean error;
        /**
         * Clears only the two counters; error keeps its old value until reportEndSync overwrites
         * it at the end of the next run.
         */
        void reset()
        {downloaded = 0; uploaded = 0;}
        /**
         * Example: downloaded 2 and uploaded 1 gives "updated 2 + 1"; downloaded 0 and uploaded 3
         * gives "uploaded 3"; both zero gives "no changes".
         */
        String print()
        {
            if (downloaded != 0 && uploaded != 0)
                return "updated " + downloaded + " + " + uploaded;
            else if (downloaded != 0)
                return "downloaded " + downloaded;
            else if (uploaded != 0)
                return "uploaded " + uploaded;
            else
                return "no changes";
        }
        /**
         * Reports true only for downloads (which also count local deletions); uploads and remote
         * deletions alone leave it false.
         */
        boolean changed()
        {
            if (downloaded != 0) return true;
            else return false;
        }
        /**
         * Incremented for downloaded topics and files and for local deletions, whether or not the
         * entry's processing succeeded.
         */
        void down(){downloaded++;}
        /**
         * Incremented for successful uploads and successful remote deletions.
         */
        public void up() {uploaded++;}
    }

    /**
     * The return value of delete is ignored, so a missing file is not an error here.
     */
    public static void resetLog(String filename) {
        File logFile = new File(filename);
        logFile.delete();
    }

    /**
     * Writes each message both to the Android log under the tag "MyApp" and to the current run's
     * short log file.
     */
    private static void log(String df) {
        Log.i("MyApp", df);
        Utils.appendStrToFile(SYNC_SHORT_LOG, df);
    }
    /**
     * Only the long log gets these lines, which processing uses for a start and an end marker of
     * each run.
     */
    private static void log2(String df)
    {
        Utils.appendStrToFile(SYNC_LONG_LOG, df);
    }

    /**
     * The whole log file content is read into memory and placed on the clipboard as one plain-text
     * clip, then a toast confirms it.
     */
    public static void copyLogToClipboard(Context context, String filename) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", Utils.readStrFromFile(filename));
        clipboard.setPrimaryClip(clip);
        Toast toast = Toast.makeText(context, "copied", Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Single end point for both outcomes of syncAllMindmaps; an empty errorMessage means success,
     * and the message must not be null because equals is called on it.
     */
    private static void reportEndSync(Utils.PerformActionStr callback, String errorMessage) {
        // The flag is stored in the shared syncInfo before the callback runs, so the callback can
        // read it from the object it receives.
        syncInfo.error = !errorMessage.equals("");
        if (!syncInfo.error)
            callback.action("Sync completed\n" + syncInfo.print(), syncInfo);
        else {
            callback.action("Message on sync\n" + errorMessage + "\n" + syncInfo.print(), syncInfo);
            CloudSync.log(errorMessage);
        }
        CloudSync.log("---- Sync completed ---- " + Utils.getReverseDate());
        // Logs the local per-mindmap indexes again after the sync so they can be compared with the
        // dump written at the start.
        DEBUGsaveIndex2();
        CloudSync.log2("sync compl " + Utils.getReverseDate() + "\n" + syncInfo.print());
        // Cleared last, after callbacks and logging, so a new sync cannot begin while this one is
        // still reporting.
        syncInProgress = false;
    }

    /**
     * Each sync creates its own instance only to carry the Context used by firstSequence and
     * getDeviceID.
     */
    public CloudSync(Context context) {
        this.context = context;
    }

    /**
     * One recorded local change to a file or mindmap; lists of these are stored per mindmap, or at
     * the root for the id "", and are read by preProcessing to decide what to do with entries
     * present on only one side.
     */
    public static class DeltaItem {
        public DeltaItem() {
        }

        /**
         * Name matched by find through substring search, so a short id can match several longer
         * file names.
         */
        public String filename;
        /**
         * Action code: add stores 3 and delete stores 4, and toString prints them as "added" and
         * "deleted"; any other value prints as "unknown".
         */
        public int action;
        public String object;

        public DeltaItem(String filename, int action) {
            this.filename = filename;
            this.action = action;
        }

        /**
         * True when find returns a match, so it carries the same substring rule.
         */
        public static boolean contains(List<DeltaItem> deltaList, String filename)
        {
            return (find(deltaList, filename) != null);
        }

        /**
         * Returns the first item whose filename occurs anywhere inside the given filename, or null
         * if none does; the list must not be null.
         */
        public static DeltaItem find(List<DeltaItem> deltaList, String filename) {
            for (DeltaItem item : deltaList) {
                // Example: an item with filename "m1" matches a query for "m1.index" because the
                // query contains "m1"; the reverse check is not made.
                if (filename.contains(item.filename))
                    return item;
            }
            return null;
        }

        Date time;

        /**
         * Persists the list either through Delta or as a Kryo file, depending on
         * Utils.DEBUG_DATA_SOURCE_DB; the id "" selects the root delta list used for the main
         * index.
         */
        public static void save(List<DeltaItem> deltaList, String mindmap_id) {
            // A null or empty list is stored by removing the existing record rather than writing
            // an empty list, so load later finds nothing and returns an empty list.
            if ((deltaList == null) || (deltaList.size() == 0)) {
                clear(mindmap_id);
                return;
            }

            if (Utils.DEBUG_DATA_SOURCE_DB) {
                Delta.saveList(deltaList, mindmap_id);
            }
            else {
                String targetName;
                // The root list goes to a fixed "delta" file under the root path; each mindmap
                // gets its own file derived from its id.
                if (mindmap_id.equals(""))
                    targetName = Utils.getRootPath() + "delta";
                else
                    targetName = Utils.getFilenameBase(mindmap_id, "", Utils.PATH_MINDMAP_DELTA, false);
                try {
                    Kryo kryo = new Kryo();
                    // Registration order gives Kryo its class ids, so it must stay the same as in
                    // load or earlier files read back wrongly.
                    kryo.register(DeltaItem.class);
                    kryo.register(ArrayList.class);
                    kryo.setReferences(false);
                    // Mode "rw" opens the file without truncating it; the sync code calls clear
                    // first, which deletes the file, so the new list is not followed by leftover
                    // bytes from a longer older one.
                    RandomAccessFile rf = new RandomAccessFile(targetName, "rw");
                    try {
                        Output output = new Output(new FileOutputStream(rf.getFD()));
                        kryo.writeObject(output, deltaList);
                        output.close();
                    } finally {
                        rf.close();
                    }
                } catch (IOException e) {
                    // An IOException ends the save without reaching the caller; the delta list on
                    // disk then keeps its previous state or is absent.
                    e.toString();
                }
            }
        }

        /**
         * Returns an empty list when nothing has been stored, never null on the file path; the
         * database path returns whatever Delta.loadList gives.
         */
        public static List<DeltaItem> load(String mindmap_id) {
            List<DeltaItem> deltaList = new ArrayList<>();

            if (Utils.DEBUG_DATA_SOURCE_DB) {
                deltaList = Delta.loadList(mindmap_id);
            }
            else
            {
                String targetName;
                if (mindmap_id.equals(""))
                    targetName = Utils.getRootPath() + "delta";
                else
                    targetName = Utils.getFilenameBase(mindmap_id, "", Utils.PATH_MINDMAP_DELTA, false);
                // A missing file means no recorded changes, so the empty list is returned without
                // creating Kryo.
                if (!new File(targetName).exists())
                    return deltaList;
                try {
                    Kryo kryo = new Kryo();
                    kryo.register(DeltaItem.class);
                    kryo.register(ArrayList.class);
                    kryo.setReferences(false);
                    Input input = new Input(new FileInputStream(targetName));
                    try {
                        // Reads the raw ArrayList written by save; the element type is not checked
                        // here, so the file must hold DeltaItem objects.
                        deltaList = kryo.readObject(input, ArrayList.class);
                    } finally {
                        input.close();
                    }
                } catch (Exception e) {
                    e.toString();
                }
            }
            return deltaList;
        }

        /**
         * Removes the root delta record first, then every mindmap's record through browseMindmaps,
         * which calls clear with each mindmap id.
         */
        public static void clearAll()
        {
            clear("");
            Mindmap.browseMindmaps(DeltaItem::clear);
        }

        /**
         * Returns true at the first mindmap for which Mindmap.isChanged reports a change; with no
         * mindmaps it returns false.
         */
        public static boolean checkAnyChange()
        {
            File[] mindmapFiles = Mindmap.getMindmapsList();
            for (File file : mindmapFiles) {
                if (Mindmap.isChanged(file.getName()))
                    return true;
            }
            return false;
        }

        /**
         * Deletes the stored list for one id, or the root list for ""; deleting a file that does
         * not exist is not an error.
         */
        public static void clear(String mindmap_id) {
            if (Utils.DEBUG_DATA_SOURCE_DB) {
                Delta.removeAll(mindmap_id);
            } else {
                String targetName;
                if (mindmap_id.equals(""))
                    targetName = Utils.getRootPath() + "delta";
                else
                    targetName = Utils.getFilenameBase(mindmap_id, "", Utils.PATH_MINDMAP_DELTA, false);
                File file = new File(targetName);
                file.delete();
            }
        }

        /**
         * Only the first item with an exactly equal filename is removed, then a new item with
         * action 3 is appended, so the latest action wins and moves to the end.
         */
        public static void add(List<DeltaItem> deltaList, String filename) {
            for (DeltaItem item: deltaList) {
                if (item.filename.equals(filename)) {
                    // The loop stops right after removing, which keeps the for-each from
                    // continuing over a modified list and throwing
                    // ConcurrentModificationException.
                    deltaList.remove(item);
                    break;
                }
            }
            deltaList.add(new DeltaItem(filename, 3));
        }

        /**
         * Same replace-and-append rule as add, but the new item carries action 4.
         */
        public static void delete(List<DeltaItem> deltaList, String filename) {
            for (DeltaItem item: deltaList) {
                if (item.filename.equals(filename)) {
                    deltaList.remove(item);
                    break;
                }
            }
            deltaList.add(new DeltaItem(filename, 4));
        }

        /**
         * One toString line per item, each ending in a newline; an empty list gives "".
         */
        public static String printOut(List<DeltaItem> deltaList)
        {
            StringBuilder sb = new StringBuilder();
            for (DeltaItem item: deltaList)
                sb.append(item.toString()).append("\n");
            return sb.toString();
        }

        /**
         * Example: action 4, object null and filename "m1" print as "deleted null / m1".
         */
        @Override
        public String toString() {
            String actionName;
            switch(action)
            {
                case 3:
                    actionName = "added";
                    break;
                case 4:
                    actionName = "deleted";
                    break;
                default:
                    actionName = "unknown " + action;
                    break;
            }
            return actionName + " " + object + " / " + filename;
        }
    }

    /**
     * Entry point for a full sync run: prepares logs, guards against overlap, builds one
     * Completable chain and reports the result through reportEndSync, which is the only path that
     * clears syncInProgress for a started run.
     */
    @SuppressLint("CheckResult")
    public static void syncAllMindmaps(Context context, Utils.PerformActionStr callback) {
        // The file name includes the time down to the second (yy-MM-dd_HH-mm-ss), so each run
        // writes a separate short log; it is assigned even when the run is then refused.
        CloudSync.SYNC_SHORT_LOG = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/ddmm/" + Build.MODEL + "_" + new SimpleDateFormat("yy-MM-dd_HH-mm-ss").format(new Date()) + ".log";
        // Creates the Downloads subfolder before the first log write, since appending needs the
        // parent directory to exist.
        new File(CloudSync.SYNC_SHORT_LOG).getParentFile().mkdirs();
        // Dumps the current local mindmap indexes into the new short log before any remote call.
        CloudSync.DEBUGsaveIndex2();

        String deviceName = Build.BRAND + " " + Build.MODEL;
        deviceName += " " + Utils.getReverseDate();
        log("---- syncAllMindmaps ---- " + deviceName);
        log2("sync start " + deviceName);

        // An overlapping call reports through the callback and returns without resetting syncInfo
        // or calling reportEndSync, so the running sync keeps its flag.
        if (syncInProgress) {
            log("syncInProgress --> exit");
            callback.action("syncInProgress --> exit", syncInfo);
            return;
        }
        syncInProgress = true;
        // Counters start at zero for this run; processInstructions increments them while entries
        // are processed.
        syncInfo.reset();

        CloudSync cloudSync = new CloudSync(context);

        // Steps run strictly in sequence through andThen: connect, check the lock, record an empty
        // lock, read the remote main index, compare and sync every mindmap, delete the lock; any
        // error skips all later steps.
        final Completable c = cloudSync
                // connect to the storage
                .firstSequence()
                // check if LOCK file is in place, if no proceed
                .andThen(cloudSync.checkFile(CloudSync.SYNC_LOCK_FILE))
                // if it does not exist - create it
                .andThen(DBHelper.recordFile(CloudSync.SYNC_LOCK_FILE, new byte[0]))
                // load main index file
                .andThen(DBHelper.readFile("2.index"))
                // process main index file
                .flatMapCompletable(indexRemote -> cloudSync.mainIndexComparison(null, indexRemote, context))
                // remove LOCK file if everything is alright
                .andThen(DBHelper.deleteFile(CloudSync.SYNC_LOCK_FILE))

                // run on IO thread
                .subscribeOn(Schedulers.io())
                ;

        // No observeOn is applied, so reportEndSync runs on whichever thread finishes the chain;
        // when a step fails after the lock was recorded, the lock stays remote and checkFile
        // rejects further runs until it is older than SYNC_TIMEOUT.
        c.subscribe(
                () -> reportEndSync(callback, ""),
                e -> reportEndSync(callback, "Error on sync: " + e.toString())
        );
    }

    /**
     * Connects synchronously inside Completable.create; an exception thrown by silentConnect is
     * turned into onError by RxJava, which stops the chain before the lock check.
     */
    private Completable firstSequence() {
        return Completable.create(emitter -> {

            // connect to the storage
            DBHelper.silentConnect(context);
            emitter.onComplete();

        });
    }

    // this LOCK file is used for synchronization. If there is no lock file on server - sync starts
    private Completable checkFile(String filename) {
        // Completes when the lock is missing or stale and errors when a recent lock exists, so the
        // caller's andThen only continues in the first two cases.
        return Completable.create(emitter -> {
            DBHelper.checkFile(filename)
                    .subscribeOn(Schedulers.io())
                    .subscribe(updTime -> {
                        Date now = new Date();
                        // Age in whole seconds; example: a lock updated 420000 ms ago gives 420,
                        // which exceeds 300 and counts as stale, while 120000 ms gives 120 and is
                        // rejected.
                        long lockAge = (now.getTime() - updTime.getTime()) / 1000;

                        log("file [" + filename + "] found " + lockAge + "s _ " + new SimpleDateFormat("yy-MM-dd_HH-mm-ss").format(updTime));
                        if (lockAge > SYNC_TIMEOUT) {
                            log("lock file was not removed in meaningful time, it means something went wrong, therefore clearing remote files and starting over uploading files");
                            // A stale lock clears every remote file first and completes only after
                            // removeAllFiles does; the following steps then run against an emptied
                            // store.
                            DBHelper.removeAllFiles()
                                .subscribe(emitter::onComplete, emitter::onError)
                                ;
                        } else {
                            // The error message carries the age and the limit so the final report
                            // shows how long to wait.
                            emitter.onError(new Exception("File [" + filename + "] is too young " + lockAge + "s < " + SYNC_TIMEOUT + "s"));
                        }
                    }, ex -> {
                        // Any error from DBHelper.checkFile, not only absence, is taken as "not
                        // found" and lets the sync proceed.
                        log("file [" + filename + "] not found");
                        emitter.onComplete();
                    })
            ;
        });
    }

    /**
     * The stream is always closed in finally, even when write throws, so the caller hands over
     * ownership of os.
     */
    private void writeStream(OutputStream os, byte[] data) throws IOException {
        try {
            os.write(data);
        }
        finally {
            if (os != null) {
                os.close();
            }
        }
    }

    void sample2()
    {
        byte[] b2 = {45, 46, 47};
    }

    /**
     * One entry of an index: a file name, its MD5 hash and a time are stored; the transient fields
     * hold per-run comparison results and data for processing and are never written by Kryo.
     */
    public static class SyncIndexFile
    {
        /**
         * MessageDigest with MD5 yields 16-byte hashes; every hash helper below returns an empty
         * array instead when hashing fails.
         */
        public static final String ALGORITHM = "MD5";
        /**
         * Outcome of preProcessing for an entry; CHANGED and DELETED are set on remote entries,
         * ADDED on entries present only locally, SAME when names and hashes agree.
         */
        public static final int COMPARISON_SAME = 1;
        public static final int COMPARISON_CHANGED = 2;
        public static final int COMPARISON_ADDED = 3;
        public static final int COMPARISON_DELETED = 4;

        /**
         * What the pipelines do with the entry; entries with COMPARISON_SAME keep the default 0,
         * which matches none of these.
         */
        public static final int DECISION_UPLOAD = 1;
        public static final int DECISION_DOWNLOAD_CHANGED = 2;
        public static final int DECISION_DOWNLOAD_ADDED = 3;
        public static final int DECISION_DELETE_LOCAL = 4;
        public static final int DECISION_DELETE_REMOTE = 5;

        /**
         * Set by the processing steps and read by postProcessing to decide which entries stay in
         * the index and which delta items survive.
         */
        public static final int PROCESSING_SUCCESS = 1;
        public static final int PROCESSING_ERROR_NETWORK = 2;
        public static final int PROCESSING_ERROR_PROC = 3;
        public static final int PROCESSING_EMPTY = 4;

        /**
         * Kryo's default field serializer skips transient fields, so comparison, decision and
         * processing start at 0 for every entry read from bytes.
         */
        public transient int comparison; // result of comparing this file with the local one
        public transient int decision;   // how to process this file in according with comparison
        public transient int processing; // result of processing attempt of this file

        /**
         * Only filename, hash and time are written to index bytes; the defaults keep a freshly
         * built entry from holding null in the hashed fields.
         */
        String filename = "";
        byte[] hash = new byte[0];
        long time;
        /**
         * True when the entry describes in-memory contents (the topic JSON) rather than a file on
         * disk; the upload step then sends contents instead of reading a file.
         */
        public transient boolean virtual;
        public transient String contents;
        /**
         * Byte length for file entries, character count for virtual ones; preProcessing copies it
         * from the local entry when hashes differ.
         */
        public transient long size;
        /**
         * Parsed from the downloaded topic JSON by downloadTopics; targetTopic and targetParent
         * are resolved from it and used by findParents and processInstructions.
         */
        public transient Topic.ShortTopic shortTopic;
        public transient Topic targetTopic;
        public transient Topic targetParent;

        /**
         * Kryo creates instances through this no-argument constructor when reading an index.
         */
        SyncIndexFile() {}

        /**
         * Builds an entry from a file on disk and appends it when list is not null; a missing file
         * gives null and adds nothing.
         */
        static SyncIndexFile createOnFile(List<SyncIndexFile> list, String filename, long time) {
            File file = new File(filename);
            if (file.exists()) {
                SyncIndexFile item = new SyncIndexFile();
                item.filename = file.getName();
                // A positive time wins over the file date; example: time -1, as passed by
                // syncMindmap's error path, falls back to lastModified.
                if (time > 0) item.time = time;
                else item.time = file.lastModified();
                item.hash = calcFileHash(filename);
                item.size = file.length();
                item.virtual = false;
                if (list != null) list.add(item);
                return item;
            }
            return null;
        }

        /**
         * Builds a virtual entry from a string without touching the disk; only the last path
         * segment of filename is kept as the entry name, and list must not be null.
         */
        static void createOnString(List<SyncIndexFile> list, String filename, String contents, long time) {
            File file = new File(filename);
            SyncIndexFile item = new SyncIndexFile();
            item.filename = file.getName();
            item.time = time;
            item.hash = calcStrHash(contents);
            // Uses the character count; with ISO-8859-1 used for hashing and uploading, this
            // equals the byte count sent.
            item.size = contents.length();
            item.virtual = true;
            item.contents = contents;
            list.add(item);
        }

        /**
         * Copies content details so the remote entry describes the local version that is about to
         * be uploaded; filename and size are not copied.
         */
        private static void copy(SyncIndexFile target, SyncIndexFile source) {
            target.hash = source.hash;
            target.time = source.time;
            target.virtual = source.virtual;
            target.contents = source.contents;
            target.time = source.time;
        }

        /**
         * Streams the file in 1024-byte chunks so large files are not loaded whole; a missing or
         * unreadable file yields an empty hash.
         */
        static byte[] calcFileHash(String filename) {
            byte[] result;
            try {
                MessageDigest md = MessageDigest.getInstance(ALGORITHM);
                FileInputStream fis = new FileInputStream(filename);
                try {
                    byte[] dataBytes = new byte[1024];
                    int nread;
                    while ((nread = fis.read(dataBytes)) != -1) {
                        md.update(dataBytes, 0, nread);
                    }
                } finally {
                    fis.close();
                }
                result = md.digest();
            } catch (Exception e) {
                result = new byte[0];
            }
            return result;
        }

        /**
         * Encodes with ISO-8859-1, the same charset used when a virtual entry is uploaded, so the
         * remote file's bytes match this hash.
         */
        static byte[] calcStrHash(String str) {
            byte[] result;
            try {
                MessageDigest md = MessageDigest.getInstance(ALGORITHM);
                result = md.digest(str.getBytes("ISO-8859-1"));
            } catch (Exception e) {
                result = new byte[0];
            }
            return result;
        }

        /**
         * Hashes a byte array in one update; used for index lists, whose bytes come from getHash
         * or getBytes.
         */
        static byte[] calcBytesHash(byte[] bytes) {
            byte[] result;
            try {
                MessageDigest md = MessageDigest.getInstance(ALGORITHM);
                md.update(bytes);
                result = md.digest();
            } catch (Exception e) {
                result = new byte[0];
            }
            return result;
        }

        /**
         * Example: byte 0x0A becomes 10 + 256 = 266, whose hex "10a" loses its first digit to give
         * "0a"; negative bytes are masked first, so 0xFF gives "ff".
         */
        public static String bytesToString(byte[] hashArray) {
            StringBuilder sb = new StringBuilder();
            for (byte b : hashArray) {
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        }

        /**
         * Drops the last six characters of any name; example: "m1.topic" and "m1.index" both give
         * "m1", and a name shorter than six characters makes substring throw.
         */
        private String getTopicID() {
            final int leght_of_suffix = 6; // ".topic"
            return filename.substring(0, filename.length() - leght_of_suffix);
        }

        /**
         * Example layout: "Cha - Upload - Success - 10:15:30.250 - m1.topic - <hex hash>", one
         * line per entry in index dumps.
         */
        public String toString() {
            return resultToString() + " - " + decisionToString() + " - " + processingToString() + " - " + timeToString() + " - " + filename + " - " + hashToString();
        }

        /**
         * Shows only the time of day in UTC with milliseconds; the date part of time is not
         * printed.
         */
        private String timeToString() {
            Date d = new Date(time);
            DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.format(d);
        }

        private String hashToString() {
            return bytesToString(this.hash);
        }

        /**
         * Three-letter code for the comparison; 0, as on an entry not yet compared, prints "Unk".
         */
        private String resultToString() {
            String result;
            switch (comparison) {
                case COMPARISON_SAME:
                    result = "Sam";
                    break;
                case COMPARISON_CHANGED:
                    result = "Cha";
                    break;
                case COMPARISON_ADDED:
                    result = "Add";
                    break;
                case COMPARISON_DELETED:
                    result = "Del";
                    break;
                default:
                    result = "Unk";
            }
            return result;
        }

        /**
         * Six-letter code for the decision; entries marked SAME keep decision 0 and print
         * "Unknow".
         */
        private String decisionToString() {
            String result;
            switch (decision) {
                case DECISION_UPLOAD:
                    result = "Upload";
                    break;
                case DECISION_DOWNLOAD_CHANGED:
                    result = "DwnCha";
                    break;
                case DECISION_DOWNLOAD_ADDED:
                    result = "DwnAdd";
                    break;
                case DECISION_DELETE_LOCAL:
                    result = "DelLcl";
                    break;
                case DECISION_DELETE_REMOTE:
                    result = "DelRmt";
                    break;
                default:
                    result = "Unknow";
                    break;
            }
            return result;
        }

        /**
         * Seven-character code for the processing result; "Empty  " is padded to keep columns
         * aligned, and 0 prints "Unknown".
         */
        private String processingToString() {
            String result;
            switch (processing) {
                case PROCESSING_SUCCESS:
                    result = "Success";
                    break;
                case PROCESSING_ERROR_NETWORK:
                    result = "ErrNtwk";
                    break;
                case PROCESSING_ERROR_PROC:
                    result = "ErrProc";
                    break;
                case PROCESSING_EMPTY:
                    result = "Empty  ";
                    break;
                default:
                    result = "Unknown";
            }
            return result;
        }

        /**
         * Used by sortFiles for ordering by name.
         */
        public String getFilename() { return this.filename; }
    }

    /**
     * A list of SyncIndexFile entries serialized as a header followed by compressed Kryo bytes;
     * the same type holds a remote index, a local index and the merged result after preProcessing.
     */
    public static class SyncIndexList {
        /**
         * Not written by getBytes, which serializes only files; the version stored in the bytes
         * comes from the header string there.
         */
        String version = "0001";
        List<SyncIndexFile> files = new ArrayList<>();

        /**
         * Sorting by name makes getHash and getBytes independent of the order in which entries
         * were collected.
         */
        void sortFiles()
        {
            Collections.sort(files, (a, b) -> a.getFilename().compareTo(b.getFilename()));
        }

        /**
         * Concatenates each entry's name and hash bytes in list order and hashes the result;
         * example: "a.topic" with a 16-byte hash contributes 7 + 16 = 23 bytes, so order must be
         * fixed by sortFiles first.
         */
        byte[] getHash() {
            int totalLength = 0;
            try {
                for (int i = 0; i < files.size(); i++)
                    totalLength += files.get(i).filename.length() + files.get(i).hash.length;
                byte[] hashArray = new byte[totalLength];
                int startOffset = 0;
                for (int i = 0; i < this.files.size(); i++) {
                    byte[] filenameBytes = files.get(i).filename.getBytes("ISO-8859-1");
                    // The copy length is the character count; ISO-8859-1 encodes one byte per
                    // character, so it equals the encoded length.
                    System.arraycopy(filenameBytes, 0, hashArray, startOffset, files.get(i).filename.length());
                    System.arraycopy(files.get(i).hash, 0, hashArray, startOffset + files.get(i).filename.length(), files.get(i).hash.length);
                    startOffset += files.get(i).filename.length() + files.get(i).hash.length;
                }
                // Any exception while building the buffer returns an empty array, which no valid
                // 16-byte MD5 result can equal.
                return SyncIndexFile.calcBytesHash(hashArray);
            } catch (Exception e) {
                return new byte[0];
            }
        }

        /**
         * Fills this list from the remote bytes, then merges indexLocal into it so every entry
         * carries a comparison and a decision; indexLocal is emptied of matched entries and its
         * remaining ones are moved here, so it must not be reused afterwards.
         */
        public void preProcessing(byte[] indexRemote, List<DeltaItem> deltaList, SyncIndexList indexLocal) {
            try {
                // A null or too-short array throws inside loadBytes; the error is logged and files
                // stays empty, so every local entry is treated as present only locally.
                loadBytes(indexRemote);
            } catch (Exception e) {
                CloudSync.log("error on load indexRemote " + e.toString());
            }

            CloudSync.log("+ compare indexes +");
            CloudSync.log("--- indexRemote ---");
            CloudSync.log(this.toString());
            CloudSync.log("--- indexLocal ---");
            CloudSync.log(indexLocal.toString());

            // index1 - remote, index2 - local
            for (SyncIndexFile fileRemote : files) {
                // search this file in our own list
                boolean fileFound = false;
                // The loop stops at the first local entry with the same name, so only one local
                // match per remote entry is used.
                for (int j = 0; (j < indexLocal.files.size()) && !fileFound; j++) {
                    SyncIndexFile fileLocal = indexLocal.files.get(j);
                    if (fileRemote.filename.equals(fileLocal.filename)) {
                        // found the same file name
                        fileFound = true;
                        // here we compare hashes - if they are equal - no actions required, otherwise download or upload
                        if (Arrays.equals(fileRemote.hash, fileLocal.hash))
                            fileRemote.comparison = CloudSync.SyncIndexFile.COMPARISON_SAME;
                        else {// files are the different!
                            // With differing hashes the newer time wins and a tie goes to the
                            // remote side; example: local 1000 and remote 1000 give
                            // DOWNLOAD_CHANGED, local 2000 and remote 1000 give UPLOAD.
                            fileRemote.comparison = CloudSync.SyncIndexFile.COMPARISON_CHANGED;
                            // use size value from the local index
                            fileRemote.size = fileLocal.size;

                            // if remote file is younger - download it! otherwise - upload!
                            if (fileLocal.time <= fileRemote.time)
                                fileRemote.decision = CloudSync.SyncIndexFile.DECISION_DOWNLOAD_CHANGED;
                            else {
                                // in that case we have to upload our file to storage
                                fileRemote.decision = CloudSync.SyncIndexFile.DECISION_UPLOAD;
                                // also we set file details hash and time in order after proper uploading to update them in index before merging
                                CloudSync.SyncIndexFile.copy(fileRemote, fileLocal);
                            }
                        }
                        // this file is already processed - remove it from indexLocal
                        indexLocal.files.remove(j);
                    }
                }
                // A remote-only entry is removed remotely when the delta list mentions it and
                // fetched otherwise.
                if (!fileFound) {
                    // our local file did not found the same file on server
                    // if it is in delta list - remove it from remote storage
                    // if it is not - then it should be downloaded, because it might be
                    // uploaded from another device
                    fileRemote.comparison = CloudSync.SyncIndexFile.COMPARISON_DELETED;
                    // Uses DeltaItem.find's substring match, so a delta item "m1" also covers
                    // "m1.index".
                    if (DeltaItem.contains(deltaList, fileRemote.filename))
                        fileRemote.decision = CloudSync.SyncIndexFile.DECISION_DELETE_REMOTE;
                    else
                        fileRemote.decision = CloudSync.SyncIndexFile.DECISION_DOWNLOAD_ADDED;
                }
            }
            // add all the rest files from indexLocal to indexRemote
            for (SyncIndexFile fileLocal : indexLocal.files)
            {
                // Local-only entries are uploaded when the delta list records them, otherwise they
                // are deleted locally.
                fileLocal.comparison = CloudSync.SyncIndexFile.COMPARISON_ADDED;
                // if that file is in delta list - then we should upload it to remote storage and
                // add it to remote indexRemote after uploading
                // if that file is not in delta list - then we should remove it from our local storage
                // and not add it to remote indexRemote
                if (DeltaItem.contains(deltaList, fileLocal.filename))
                    fileLocal.decision = CloudSync.SyncIndexFile.DECISION_UPLOAD;
                else
                    fileLocal.decision = CloudSync.SyncIndexFile.DECISION_DELETE_LOCAL;
                // The local entry object itself moves into this list, keeping its size, virtual
                // flag and contents for the upload step.
                files.add(fileLocal);
            }
            // if remote index is empty - upload everything
            if ((indexRemote == null) || (indexRemote.length == 0)) {
                // Overrides every decision made above; example: an empty remote index and a
                // local-only "m1.index" not in the delta list would be DELETE_LOCAL, but here it
                // becomes UPLOAD.
                CloudSync.log("Special case - upload everything");
                for (SyncIndexFile file: files)
                    file.decision = SyncIndexFile.DECISION_UPLOAD;
            }

            CloudSync.log("--- comparison result ---");
            CloudSync.log(this.toString());

            // auxiliary cleanup - remove files to download which have an empty hash
            for (int i = 0; i < files.size(); ) {
                // The index i only advances when nothing is removed, so the entry shifted into
                // slot i after a removal is still checked.
                SyncIndexFile file = files.get(i);
                if ((file.decision == CloudSync.SyncIndexFile.DECISION_DOWNLOAD_ADDED ||
                        file.decision == CloudSync.SyncIndexFile.DECISION_DOWNLOAD_CHANGED) &&
                        (file.hash.length == 0))
                    files.remove(i);
                else
                    i++;
            }
        }

        /**
         * Drops entries that must not be written to the saved index, rebuilds the delta list and
         * reports whether every entry compared SAME; an empty list counts as identical.
         */
        private boolean postProcessing(List<DeltaItem> deltaList) {
            // collect results of all sync operations and remove processed entries from index
            // entries which encountered network errors stay in delta list, all others are dropped from it
            // returns true if all entries were identical on both sides
            List<DeltaItem> deltaListFinal = new ArrayList<>();
            // Computed over every entry before any removal, so a dropped entry still marks the
            // indexes as different.
            boolean identicalIndexes = true;
            for (int i = 0; i < files.size();) {
                boolean remove = false;
                if (files.get(i).comparison != CloudSync.SyncIndexFile.COMPARISON_SAME)
                    identicalIndexes = false;
                // Network failures keep their delta item so the next sync makes the same decision
                // again; a failed upload is also taken out of the index so it is not recorded as
                // present remotely.
                if (files.get(i).processing == SyncIndexFile.PROCESSING_ERROR_NETWORK) {
                    // if network error occurred - keep it in delta list
                    DeltaItem deltaItem = DeltaItem.find(deltaList, files.get(i).filename);
                    // find may return null when the entry was never in the delta list; then
                    // nothing is kept for it.
                    if (deltaItem != null) deltaListFinal.add(deltaItem);

                    // remove all files which failed to be uploaded
                    if (files.get(i).decision == SyncIndexFile.DECISION_UPLOAD)
                        remove = true;
                }
                // if any other error occurred (not network) - drop file from index, so every sync it will try to process it anew
                if ((files.get(i).decision == CloudSync.SyncIndexFile.DECISION_DOWNLOAD_ADDED || files.get(i).decision == CloudSync.SyncIndexFile.DECISION_DOWNLOAD_CHANGED) && (files.get(i).processing == CloudSync.SyncIndexFile.PROCESSING_EMPTY || files.get(i).processing == CloudSync.SyncIndexFile.PROCESSING_ERROR_PROC))
                    remove = true;

                // remove from index, because removed locally
                if (files.get(i).decision == CloudSync.SyncIndexFile.DECISION_DELETE_LOCAL)
                    remove = true;

                // remove from index, because removed remotely
                if (files.get(i).decision == CloudSync.SyncIndexFile.DECISION_DELETE_REMOTE && files.get(i).processing == CloudSync.SyncIndexFile.PROCESSING_SUCCESS)
                    remove = true;
                // i only advances when the entry stays, as in the cleanup loop of preProcessing.
                if (remove) files.remove(i);
                else i++;
            }
            // The caller's list object is updated in place, because saveMindmapIndex and
            // saveMainIndex store the same reference right after this call.
            deltaList.clear();
            deltaList.addAll(deltaListFinal);
            return identicalIndexes;
        }

        /**
         * One line per entry, in list order, as used in the log dumps.
         */
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for(SyncIndexFile file : files)
                builder.append(file.toString()).append("\n");
            return builder.toString();
        }

        /**
         * Writes getBytes to a local file; an IOException is logged and the file may be missing or
         * partial.
         */
        public void save(String filename) {
            try {
                byte[] indexBytes = this.getBytes();
                FileOutputStream fileOutputStream = new FileOutputStream(filename);
                try {
                    fileOutputStream.write(indexBytes);
                } finally {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                CloudSync.log(e.toString());
            }
        }

        /**
         * Layout: the 14 ASCII bytes "SyncIndex_0001" followed by Utils.compress of the Kryo bytes
         * of files; any failure returns an empty array.
         */
        public byte[] getBytes() {
            try {
                Kryo kryo = new Kryo();
                kryo.register(SyncIndexFile.class);
                kryo.register(ArrayList.class);
                // Registration order sets Kryo class ids and must match loadBytes, or indexes
                // written by other devices decode wrongly.
                kryo.register(byte[].class);
                kryo.setReferences(false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Output output = new Output(baos);
                // Only the files list is written; transient fields of each entry are skipped by
                // Kryo.
                kryo.writeObject(output, files);
                output.close();
                byte[] objectData = baos.toByteArray();
                byte[] compressedData = Utils.compress(objectData);
                byte[] bytesVersion = "SyncIndex_0001".getBytes("ISO-8859-1");
                byte[] hashArray = new byte[bytesVersion.length + compressedData.length];
                System.arraycopy(bytesVersion, 0, hashArray, 0, bytesVersion.length);
                System.arraycopy(compressedData, 0, hashArray, bytesVersion.length, compressedData.length);
                return hashArray;
            } catch (Exception e) {
                return new byte[0];
            }
        }

        /**
         * Reads the whole file into memory and decodes it; any error, including a missing file,
         * leaves files as it was before.
         */
        public void load(String filename) {
            try {
                RandomAccessFile f = new RandomAccessFile(filename, "r");
                byte[] indexBytes;
                try {
                    // The length is cast to int, so the file must be smaller than 2 GB for the
                    // array to be allocated.
                    indexBytes = new byte[(int) f.length()];
                    f.readFully(indexBytes);
                } finally {
                    f.close();
                }
                loadBytes(indexBytes);
            } catch (Exception ex) {
                ex.toString();
            }
        }

        /**
         * Inverse of getBytes: skips the header, decompresses the rest and replaces files with the
         * decoded list; errors propagate to the caller.
         */
        private void loadBytes(byte[] indexBytes) throws UnsupportedEncodingException
        {
            Kryo kryo = new Kryo();
            kryo.register(SyncIndexFile.class);
            kryo.register(ArrayList.class);
            kryo.register(byte[].class);
            kryo.setReferences(false);
            // 14 bytes of header "SyncIndex_0001"
            String headerStr = new String(Arrays.copyOfRange(indexBytes, 0, 14), "ISO-8859-1");
            // The slice starts after the 14-byte header; with fewer than 14 bytes copyOfRange
            // throws, which preProcessing catches.
            byte[] compressed = Arrays.copyOfRange(indexBytes, 14, indexBytes.length);
            byte[] data = Utils.decompress(compressed);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            Input input = new Input(bais);
            // Replaces the list rather than merging, so any entries added before loading are
            // dropped.
            files = kryo.readObject(input, ArrayList.class);
            input.close();
        }
    }

    /**
     * Builds the local index for one mindmap: for each topic, entries for its layout and vector
     * files when they exist and a virtual JSON entry for its position, sorted by name; a missing
     * mindmap gives an empty index.
     */
    public static SyncIndexList collectMindmapHash(Topic mindmap) {
        SyncIndexList result = new SyncIndexList();

        boolean mindmapExists;
        // Existence is checked against the database or the topics JSON file, following the same
        // Utils.DEBUG_DATA_SOURCE_DB switch as the delta lists.
        if (Utils.DEBUG_DATA_SOURCE_DB)
            mindmapExists = com.dortatix.drawmindmaps.db.Mindmap.check(mindmap.id);
        else {
            String filename = Utils.getFilenameBase(mindmap.id, "", Utils.PATH_TOPIC_JSON, false);
            mindmapExists = new File(filename).exists();
        }

        if (mindmapExists) {
            // collectIterative passes result.files as the list argument, so entries from every
            // topic land in one list.
            mindmap.getMainTopic().collectIterative((topic, list) -> {
                // File paths come from the root topic's id and this topic's id, so every topic of
                // one mindmap shares the same base folder.
                String rootId = topic.getMainTopic().id;
                String filenameMset = Utils.getFilenameBase(rootId, topic.id, Utils.PATH_IMG, false);
                // topic.modified is passed as time, so file entries carry the topic's time unless
                // it is 0 or below, when the file date is used instead.
                CloudSync.SyncIndexFile.createOnFile(list, Utils.getFilenameSuffix(filenameMset, Utils.FILETYPE_LAYOUT), topic.modified);
                CloudSync.SyncIndexFile.createOnFile(list, Utils.getFilenameSuffix(filenameMset, Utils.FILETYPE_VECTOR), topic.modified);
                Topic.ShortTopic shortTopic = new Topic.ShortTopic(topic, 1.0f / Utils.density); // to compensate local density
                String posFilename = Utils.getFilenameSuffix(filenameMset, Utils.FILETYPE_TOPIC); // topic position is synced like a file
                // The JSON text becomes both the hashed content and the upload body; example: with
                // Utils.density 2.0 the ShortTopic is built with the factor 0.5.
                CloudSync.SyncIndexFile.createOnString(list, posFilename, Utils.gson.toJson(shortTopic), topic.modified);
            }, result.files);
        }
        // Sorting makes getHash reproducible no matter how the topics were walked.
        result.sortFiles();
        return result;
    }

    /**
     * Compares the local main index (one entry per mindmap index) with the remote one, processes
     * each entry through processMindmap and saves the merged result with saveMainIndex.
     */
    private Completable mainIndexComparison(byte[] bytesLocal, byte[] bytesRemote, Context context)
    {
        // process comparison of indexes first time to figure out differences and common files, which were changed
        // since last synchronization
        // produce list of actions uploads, downloads, removes
        return Completable.create(emitter -> {
            // Entries built by collectIndexes1And2 keep time 0, so a changed entry becomes
            // DOWNLOAD_CHANGED unless the remote time is negative; in processMindmap UPLOAD and
            // both download decisions end in the same two-way syncMindmap.
            SyncIndexList indexLocal = new SyncIndexList();
            byte[] hashLocal = collectIndexes1And2(indexLocal);

            // The root delta list (id "") holds changes at mindmap level, such as added or deleted
            // mindmaps.
            List<DeltaItem> deltaList = CloudSync.DeltaItem.load("");
            SyncIndexList indexRemote = new SyncIndexList();
            // indexLocal is consumed by preProcessing and not used again; all further work uses
            // indexRemote.
            indexRemote.preProcessing(bytesRemote, deltaList, indexLocal);

            // flatMapSingle subscribes to every processMindmap at once, so mindmaps may finish in
            // any order; toList waits for all of them before the main index is saved.
            Single.fromCallable(() -> indexRemote.files)
                .subscribeOn(Schedulers.io())
                .flatMapObservable(Observable::fromIterable)
                .flatMapSingle(entry -> processMindmap(entry, context))
                .toList()

                .flatMapCompletable(list -> saveMainIndex(list, deltaList))

                .subscribe(emitter::onComplete, emitter::onError);
        });
    }

    /**
     * Handles one main-index entry and always emits a SyncIndexFile: the entry itself for SAME,
     * deletions and excluded mindmaps, or a new entry from syncMindmap carrying that mindmap's
     * index hash.
     */
    private Single<SyncIndexFile> processMindmap(SyncIndexFile entry, Context context) {
        return Single.create(emitter -> {

            // Identical index hashes mean the mindmap needs no work; the entry passes through
            // unchanged.
            if (entry.comparison == CloudSync.SyncIndexFile.COMPARISON_SAME) {
                emitter.onSuccess(entry);
            }
            else {
                // Cuts the six-character suffix from the entry name to get the mindmap id.
                String mindmapID = entry.getTopicID();
                switch (entry.decision) {
                    // Deletes the whole local mindmap; postProcessing later drops this entry from
                    // the main index regardless of processing.
                    case CloudSync.SyncIndexFile.DECISION_DELETE_LOCAL:
                        CloudSync.log("deleting local mindmap " + mindmapID);
                        // delete locally
                        Mindmap.delete(mindmapID);
                        emitter.onSuccess(entry);
                        break;
                    // Deletes the mindmap's remote index file; on failure processing stays 0, so
                    // postProcessing keeps the entry and its delta item is dropped.
                    case CloudSync.SyncIndexFile.DECISION_DELETE_REMOTE:
                        CloudSync.log("deleting remote mindmap " + mindmapID);
                        // delete remotely: the mindmap's own index, "<id>.index"
                        String remoteDeleteFilename = mindmapID + ".index";
                        DBHelper.deleteFile(remoteDeleteFilename)
                                .subscribeOn(Schedulers.io())
                                .subscribe(() -> {
                                    entry.processing = CloudSync.SyncIndexFile.PROCESSING_SUCCESS;
                                    emitter.onSuccess(entry);
                                }, throwable -> {
                                    // nothing to do, add it to entries, so it will be processed further correctly
                                    emitter.onSuccess(entry);
                                })
                        ;
                        break;
                    // Covers UPLOAD, DOWNLOAD_CHANGED and DOWNLOAD_ADDED; all three run the full
                    // per-mindmap sync.
                    default:

                        Mindmap mindmap = Mindmap.load(mindmapID);
                        // A missing mindmap, or one whose main topic id differs, is replaced by a
                        // new empty one with this id and sync enabled, so remote content can be
                        // downloaded into it.
                        if (mindmap == null || mindmap.main_topic == null || !mindmap.main_topic.id.equals(mindmapID)) {
                            mindmap = new Mindmap();
                            mindmap.main_topic.id = mindmapID;
                            mindmap.sync = true;
                            CloudSync.log("mindmap is created " + mindmapID);
                        } else {
                            // A mindmap with sync turned off keeps its main-index entry unchanged
                            // and emits it so the list stays complete.
                            if (!mindmap.sync) {
                                CloudSync.log("topic is not allowed for sync");
                                // skip mindmaps which are excluded from sync
                                emitter.onSuccess(entry);
                                return;
                            } else
                                CloudSync.log("mindmap exists " + mindmapID);

                        }

                        // The emitted item replaces this entry in the list handed to
                        // saveMainIndex; errors from syncMindmap fail the whole main-index
                        // pipeline.
                        syncMindmap(mindmap, context)
                                .subscribe(emitter::onSuccess, emitter::onError);
                }
            }
        });
    }

    /**
     * Syncs one mindmap: reads its remote index, compares it with the local file hashes, downloads
     * topics, links parents, executes each decision in a fixed order and saves the result, then
     * emits an entry for the main index.
     */
    @SuppressLint("CheckResult")
    private Single<SyncIndexFile> syncMindmap(@NonNull Mindmap mindmap, Context context) {
        return Single.create(emitter -> {
            final Topic mainTopic = mindmap.main_topic;
            String indexName = mainTopic.id + ".index";

            // An error reading the remote index goes straight to onError, which fails
            // processMindmap and with it the whole run.
            DBHelper.readFile(indexName)
                    .subscribeOn(Schedulers.io())
                    .subscribe((byte[] indexRemote) -> {
                            // get list of local files and compare
                            String filenameLocalIndex = Utils.getFilenameBase(mindmap.getId(), "", Utils.PATH_MINDMAP_INDEX, false);
                            // Local hashes are collected after the remote index arrives, so they
                            // reflect the files as they are at that moment.
                            SyncIndexList indexLocal = collectMindmapHash(mainTopic);
                            // Per-mindmap delta list, used by preProcessing and rewritten by
                            // saveMindmapIndex.
                            List<DeltaItem> deltaList = DeltaItem.load(mindmap.getId());

                            SyncIndexList indexRemoteObj = new SyncIndexList();
                            // indexLocal is consumed here; indexRemoteObj.files now holds every
                            // entry with its decision.
                            indexRemoteObj.preProcessing(indexRemote, deltaList, indexLocal);

                            String filenameMindmapBase = Utils.getFilenameBase(mainTopic.id, "", Utils.PATH_TOPIC_JSON, true);
                            // The folder is the part of the topics JSON path before "topics.json";
                            // it must end with a separator because fileInDir joins it with names
                            // by plain concatenation.
                            String mindmapDir = filenameMindmapBase.substring(0, filenameMindmapBase.indexOf("topics.json"));

                        // The steps need this order: all topic downloads finish (toList) before
                        // findParents can look up parents among new topics, and the sorted list
                        // puts topics first so parents exist before files are attached.
                        Single.fromCallable(() -> indexRemoteObj.files)
                                .subscribeOn(Schedulers.io())
                                .flatMapObservable(Observable::fromIterable)
                                .flatMapSingle(entry -> CloudSync.this.downloadTopics(entry, mainTopic))
                                .toList()
                                .flatMapObservable(Observable::fromIterable)
                                .flatMapSingle(entry -> findParents(entry, indexRemoteObj.files))
                                .toSortedList((file1, file2) -> sortIndexesBeforeSync(file1, file2))
                                .flatMapObservable(list -> Observable.fromIterable(list))
                                .flatMapSingle(entry -> processInstructions(context, mindmapDir, entry, mainTopic, CloudSync.this))
                                .toList()
                                .flatMapCompletable(list -> saveMindmapIndex(indexName, indexRemoteObj, mindmap, deltaList))

                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(() -> {
                                    // On success the local index file is read back and its getHash
                                    // becomes this mindmap's hash in the main index.
                                    log("mindmap " + mainTopic.id + " synced");
                                    // this hash values will be used while sending
                                    SyncIndexList indexLocalFinal = new SyncIndexList();
                                    indexLocalFinal.load(filenameLocalIndex);
                                    SyncIndexFile dataSyncIndexFile = new SyncIndexFile();
                                    // The returned entry has comparison 0, not SAME, so
                                    // postProcessing in saveMainIndex finds a difference and the
                                    // main index is rewritten after any mindmap sync.
                                    dataSyncIndexFile.hash = indexLocalFinal.getHash();
                                    dataSyncIndexFile.filename = new File(filenameLocalIndex).getName();
                                    emitter.onSuccess(dataSyncIndexFile);
                                    },
                                    throwable -> {
                                        // Errors inside the per-mindmap pipeline do not fail the
                                        // run: an entry is still emitted, hashed from
                                        // indexRemoteObj as it stands after the partial
                                        // processing.
                                        log("error on mindmap " + mainTopic.id + " : " + throwable.toString());
                                        // time -1 makes createOnFile take the file date; when the
                                        // local index file does not exist a blank entry is used
                                        // instead.
                                        SyncIndexFile entry = SyncIndexFile.createOnFile(null, filenameLocalIndex, -1);
                                        if (entry == null) entry = new SyncIndexFile();
                                        entry.hash = indexRemoteObj.getHash();
                                        entry.filename = new File(filenameLocalIndex).getName();
                                        emitter.onSuccess(entry);
                                    })

                        ;


                    }, emitter::onError);
        });
    }

    /**
     * Orders entries before processing: .topic entries before all others, then DELETE_LOCAL before
     * other decisions, then by file name.
     */
    private int sortIndexesBeforeSync(SyncIndexFile file1, SyncIndexFile file2)
    {
        // step 1
        // priorities:
        // 1 - topics
        // 2 - images
        // first process all topics and only after that process images
        int result = 0;
        // Step one compares kinds; example: "x.vec" against "a.topic" returns 1, putting the topic
        // first.
        boolean topic1 = file1.filename.endsWith(".topic");
        boolean topic2 = file2.filename.endsWith(".topic");

        if (topic1 == topic2)
            result = 0;
        else if (file1.filename.endsWith(".topic"))
            result = -1;
        else
            result = 1;

        // Only entries of the same kind reach step two.
        if (result != 0)  return result;

        // step 2
        // priorities

        // 1 - DECISION_DELETE_LOCAL
        // 2 - other options

        boolean delLcl1 = (file1.decision == CloudSync.SyncIndexFile.DECISION_DELETE_LOCAL);
        // Example: two topics, "b.topic" with DELETE_LOCAL and "a.topic" with UPLOAD, give -1 for
        // the delete, so deletions run before other topic changes.
        boolean delLcl2 = (file2.decision == CloudSync.SyncIndexFile.DECISION_DELETE_LOCAL);

        if (delLcl1 == delLcl2)
            result = 0;
        else if (file1.decision == CloudSync.SyncIndexFile.DECISION_DELETE_LOCAL)
            result = -1;
        else
            result = 1;
        if (result != 0)  return result;

        // Final tie-break by name keeps the order deterministic.
        result = file1.filename.compareTo(file2.filename);
        return result;
    }

    /**
     * For download decisions on .topic entries, fetches the JSON and prepares targetTopic and
     * targetParent; every other entry passes through, and every path emits the entry so toList
     * always completes.
     */
    private Single<CloudSync.SyncIndexFile> downloadTopics(CloudSync.SyncIndexFile entry, Topic userData) {
        return Single.create(emitter -> {
            switch (entry.decision) {
                case CloudSync.SyncIndexFile.DECISION_DOWNLOAD_ADDED:
                case CloudSync.SyncIndexFile.DECISION_DOWNLOAD_CHANGED:
                    if (entry.filename.endsWith(".topic")) {
                        DBHelper.readFile(entry.filename)
                                .subscribeOn(Schedulers.io())
                                .subscribe((byte[] bytes) -> {
                                        try {
                                            if (bytes != null && bytes.length != 0) {
                                                // ISO-8859-1 mirrors the charset used when the JSON
                                                // was hashed and uploaded.
                                                entry.contents = new String(bytes, "ISO-8859-1");
                                                log("download topic processing file " + entry.filename + " contents [" + entry.contents + "]");
                                                // Gson may return null for unparsable or empty JSON;
                                                // that case only logs, leaving targetTopic null.
                                                entry.shortTopic = Utils.gson.fromJson(entry.contents, Topic.ShortTopic.class);
                                                if (entry.shortTopic != null) {
                                                    switch (entry.decision) {
                                                        case CloudSync.SyncIndexFile.DECISION_DOWNLOAD_CHANGED:
                                                            // A changed topic is looked up in the existing tree;
                                                            // both lookups may return null when the id is
                                                            // unknown locally.
                                                            entry.targetTopic = userData.findById(entry.shortTopic.id);
                                                            entry.targetParent = userData.findById(entry.shortTopic.parentId);
                                                            break;
                                                        case CloudSync.SyncIndexFile.DECISION_DOWNLOAD_ADDED:
                                                            // A new topic gets only its id and position here; it
                                                            // is linked into the tree later in
                                                            // processInstructions.
                                                            entry.targetTopic = new Topic();
                                                            entry.targetTopic.id = entry.shortTopic.id;
                                                            entry.targetParent = userData.findById(entry.shortTopic.parentId);
                                                            break;
                                                    }
                                                    // Only position, time and rt are taken from the
                                                    // downloaded data; other topic fields stay as they
                                                    // are.
                                                    if (entry.targetTopic != null) {
                                                        entry.targetTopic.modified = entry.time;
                                                        entry.targetTopic.x = entry.shortTopic.x;
                                                        entry.targetTopic.y = entry.shortTopic.y;
                                                        entry.targetTopic.rt = 2.0f;
                                                    }
                                                } else {
                                                    log("download topic parse error " + entry.filename);
                                                }
                                                // Marked a success even when parsing gave null;
                                                // processInstructions later sees the missing
                                                // targetTopic and sets PROCESSING_ERROR_PROC.
                                                entry.processing = CloudSync.SyncIndexFile.PROCESSING_SUCCESS;
                                                emitter.onSuccess(entry);
                                            } else {
                                                // An empty download gets PROCESSING_EMPTY, which
                                                // postProcessing removes from the index so the next
                                                // sync tries again.
                                                log("download topic empty " + entry.filename);
                                                // special case - empty file. It will be dropped from the index,
                                                // so in the future it will try to perform this action one more time
                                                entry.processing = CloudSync.SyncIndexFile.PROCESSING_EMPTY;
                                                emitter.onSuccess(entry);
                                            }
                                        } catch (Exception ex2) {
                                            // Decoding errors get PROCESSING_ERROR_PROC, which
                                            // also drops the entry from the index for a retry.
                                            log("download topic processing error 2 [" + entry.filename + "] - " + ex2.toString());
                                            // processing error - it will be dropped from the index and tried again next time
                                            entry.processing = CloudSync.SyncIndexFile.PROCESSING_ERROR_PROC;
                                            emitter.onSuccess(entry);
                                        }
                                    }, ex -> {
                                        log("download topic download error 1 [" + entry.filename + "] - " + ex.toString());
                                        // A failed read gets PROCESSING_ERROR_NETWORK, which keeps
                                        // the delta item in postProcessing.
                                        entry.processing = CloudSync.SyncIndexFile.PROCESSING_ERROR_NETWORK;
                                        emitter.onSuccess(entry);
                                    })
                        ;
                    }
                    else
                        emitter.onSuccess(entry);
                    break;
                default:
                    // bypass topics and other operations
                    emitter.onSuccess(entry);
                    break;
            }
        });
    }

    /**
     * For new topics whose parent was not found locally, searches the other entries for a
     * downloaded topic whose id equals the parent id and links to the first one found.
     */
    private static Single<CloudSync.SyncIndexFile>findParents(CloudSync.SyncIndexFile entry, List<CloudSync.SyncIndexFile> entries) {
        return Single.create(emitter -> {
            // new topics whose parent is not found locally get their parent among the other downloaded topics
            if (entry.decision == CloudSync.SyncIndexFile.DECISION_DOWNLOAD_ADDED) {
                // Only one level is resolved: the parent must be a topic created in this run's
                // downloadTopics step.
                if (entry.filename.endsWith(".topic") && entry.targetParent == null && entry.shortTopic != null) {
                    for (CloudSync.SyncIndexFile fileIndex5Parent : entries) {
                        if (fileIndex5Parent.targetTopic == null)
                            continue;

                        // Entries without a targetTopic are skipped above, so only created or
                        // found topics can become parents.
                        if (fileIndex5Parent.targetTopic.id.equals(entry.shortTopic.parentId)) {
                            entry.targetParent = fileIndex5Parent.targetTopic;
                            emitter.onSuccess(entry);
                            return;
                        }
                    }
                }
            }
            emitter.onSuccess(entry);
        });
    }

    /**
     * Executes one entry's decision and always emits a message, never an error, so one failing
     * file does not stop the others; outcomes are stored in entry.processing.
     */
    private static Single<Object> processInstructions(Context context, String mindmapDir, CloudSync.SyncIndexFile entry, Topic userData, CloudSync cloudSync) {
        return Single.create(emitter -> {
            switch (entry.decision) {
                case CloudSync.SyncIndexFile.DECISION_DOWNLOAD_ADDED:
                case CloudSync.SyncIndexFile.DECISION_DOWNLOAD_CHANGED:
                    if (entry.filename.endsWith(".topic")) {
                        try {
                            log("processing 2 topic file " + entry.filename);
                            // Both parsed data and a target topic are needed; otherwise the entry
                            // is marked as a processing error.
                            if (entry.shortTopic != null && entry.targetTopic != null) {
                                if (entry.targetParent != null) {
                                    // we cannot parent topic before its parent will be processed, so
                                    // assign our topic to its parent here. Topics are sorted to be processed
                                    // before other files.
                                    // it will cause new topics will be added to the end of list of parent children
                                    if ((entry.targetTopic.parent == null) || !entry.shortTopic.parentId.equals(entry.targetTopic.parent.id)) {
                                        // Relinks only when the topic has no parent or a different
                                        // one, so topics already in place keep their position
                                        // among siblings.
                                        log("relink topic " + entry.shortTopic.id + " to new parent " + entry.shortTopic.parentId);
                                        entry.targetTopic.relink(entry.targetParent);
                                        // main_topic is taken from the parent's root so a moved
                                        // topic refers to the same mindmap.
                                        entry.targetTopic.main_topic = entry.targetParent.getMainTopic();
                                    }
                                    entry.processing = CloudSync.SyncIndexFile.PROCESSING_SUCCESS;
                                } else {
                                    // A parentless topic is accepted only when it is the mindmap's
                                    // main topic; then only its position and time are copied onto
                                    // userData.
                                    if (entry.targetTopic.id.equals(userData.id)) {
                                        userData.x = entry.targetTopic.x;
                                        userData.y = entry.targetTopic.y;
                                        userData.modified = entry.targetTopic.modified;
                                    } else {
                                        // if there is no local parent - and this is not our main topic on this side - something went wrong
                                        entry.processing = CloudSync.SyncIndexFile.PROCESSING_ERROR_PROC;
                                        // Parentless non-main topics are marked
                                        // PROCESSING_ERROR_PROC, so postProcessing drops them from
                                        // the index for a retry.
                                        log("error lost topic - " + entry.filename);
                                    }
                                }
                            } else {
                                // something went wrong
                                entry.processing = CloudSync.SyncIndexFile.PROCESSING_ERROR_PROC;
                                log("error no target topic " + entry.filename);
                            }
                            String msg = "topic processed " + entry.filename;
                            // syncInfo.down runs after this log for every topic reaching here,
                            // including the error cases above.
                            log(msg);
                            // increment downloads counter
                            syncInfo.down();
                            emitter.onSuccess(msg);
                        } catch (Exception ex4) {
                            String msg = "error processing topic " + entry.filename + " - " + ex4.toString();
                            log(msg);
                            // Exceptions in the topic branch are recorded as network errors, so
                            // the delta item is kept.
                            entry.processing = CloudSync.SyncIndexFile.PROCESSING_ERROR_NETWORK;
                            emitter.onSuccess(msg);
                        }
                    } else {

                        // download file
                        DBHelper.readFile(entry.filename)
                                .subscribeOn(Schedulers.io())
                                .subscribe((byte[] bytes) -> {
                                            // Downloads the file and writes it into the mindmap
                                            // folder through fileInDir, which rejects names that
                                            // resolve outside that folder.
                                            try {
                                                if (bytes != null && bytes.length != 0) {
                                                    // save file to storage
                                                    FileOutputStream fos = new FileOutputStream(fileInDir(mindmapDir, entry.filename));
                                                    try {
                                                        fos.write(bytes);
                                                    } finally {
                                                        fos.close();
                                                    }
                                                    // The topic id is cut from the file name, so names
                                                    // must follow the layout filenameToTopicID expects.
                                                    String topicID = CloudSync.filenameToTopicID(entry.filename);
                                                    Topic topic = userData.findById(topicID);
                                                    String msg = "";
                                                    if (topic != null) {
                                                        msg = "generateTopicThumb - " + entry.filename;
                                                        // Regenerates thumbnails for the new file and drops
                                                        // the cached one, so the topic shows the downloaded
                                                        // content; modified is set to the entry time.
                                                        CloudSync.generateTopicThumb(context, userData.id, topic.id);
                                                        topic.unloadThumb();
                                                        topic.modified = entry.time;
                                                    } else {
                                                        msg = "generateTopicThumb error - " + topicID;
                                                    }
                                                    log(msg);
                                                    // increment downloads counter
                                                    syncInfo.down();
                                                    entry.processing = CloudSync.SyncIndexFile.PROCESSING_SUCCESS;
                                                    emitter.onSuccess(msg);
                                                } else {
                                                    String msg = "bytes3 empty file " + entry.filename;
                                                    log(msg);
                                                    // Empty content is not written to disk;
                                                    // PROCESSING_EMPTY removes the entry from the index
                                                    // for a retry.
                                                    entry.processing = CloudSync.SyncIndexFile.PROCESSING_EMPTY;
                                                    emitter.onSuccess(msg);
                                                }
                                            } catch (Exception ex3) {
                                                String msg = "download error2 " + entry.filename + " - " + ex3.toString();
                                                log(msg);
                                                // Write or thumbnail errors count as processing
                                                // errors and are dropped from the index.
                                                entry.processing = CloudSync.SyncIndexFile.PROCESSING_ERROR_PROC;
                                                emitter.onSuccess(msg);
                                            }
                                        }
                                        , ex -> {
                                            String msg = "download error " + entry.filename + " - " + ex.toString();
                                            log(msg);
                                            // Read failures keep the delta item for the next run.
                                            entry.processing = CloudSync.SyncIndexFile.PROCESSING_ERROR_NETWORK;
                                            emitter.onSuccess(msg);
                                        })
                        ;
                    }
                    break;
                // Uploads either a virtual entry's JSON text or the whole local file read into
                // memory.
                case CloudSync.SyncIndexFile.DECISION_UPLOAD:
                    try {
                        byte[] bytes;
                        // Virtual entries are encoded with ISO-8859-1 so the uploaded bytes match
                        // the hash from calcStrHash.
                        if (entry.virtual)
                            bytes = entry.contents.getBytes("ISO-8859-1");
                        else {
                            // Reading through fileInDir keeps the path within the mindmap folder;
                            // an invalid name throws and is handled below.
                            RandomAccessFile f = new RandomAccessFile(fileInDir(mindmapDir, entry.filename), "r");
                            try {
                                bytes = new byte[(int) f.length()];
                                f.readFully(bytes);
                            } finally {
                                f.close();
                            }
                        }

                        // upload file
                        DBHelper.recordFile(entry.filename, bytes)
                                .subscribeOn(Schedulers.io())
                                .subscribe(() -> {
                                    // Only a completed record counts as an upload in syncInfo.
                                    String msg = "upload complete " + entry.filename;
                                    log(msg);
                                    // increment uploads counter
                                    syncInfo.up();
                                    entry.processing = CloudSync.SyncIndexFile.PROCESSING_SUCCESS;
                                    emitter.onSuccess(msg);
                                }, ex1 -> {
                                    String msg = "upload error " + entry.filename + " - " + ex1.toString();
                                    log(msg);
                                    // A failed upload is a network error; postProcessing then
                                    // removes the entry from the index and keeps its delta item.
                                    entry.processing = CloudSync.SyncIndexFile.PROCESSING_ERROR_NETWORK;
                                    emitter.onSuccess(msg);
                                })
                        ;
                    } catch (Exception ex2) {
                        String msg = "upload error2 " + ex2.toString();
                        log(msg);
                        // Read or encoding failures before the upload are also recorded as network
                        // errors.
                        entry.processing = CloudSync.SyncIndexFile.PROCESSING_ERROR_NETWORK;
                        emitter.onSuccess(msg);
                    }
                    break;
                // Deletes locally; processing is not set, since postProcessing removes every
                // DELETE_LOCAL entry from the index.
                case CloudSync.SyncIndexFile.DECISION_DELETE_LOCAL:
                    String msg;
                    // Topic entries delete the topic from the tree; other entries delete the file
                    // from the folder.
                    if (entry.filename.endsWith(".topic")) {
                        Topic topic = userData.findById(CloudSync.filenameToTopicID(entry.filename));
                        if (topic != null) {
                            topic.delete();
                            msg = "delete local complete - topic";
                        } else {
                            msg = "delete local error - topic";
                        }
                    }
                    else {
                        // delete local file
                        boolean deleteResult;
                        try {
                            // A name that resolves outside the folder throws IOException and
                            // counts as a failed deletion.
                            File deleteFile = fileInDir(mindmapDir, entry.filename);
                            deleteResult = deleteFile.delete();
                        } catch (IOException e) {
                            deleteResult = false;
                        }
                        msg = "delete local complete - file";
                        if (!deleteResult)
                            msg = "delete local error - file";
                    }
                    // The result message gets the file name appended in all cases; the counter
                    // below is raised even when deletion failed.
                    msg += " - " + entry.filename;
                    log(msg);
                    // increment downloads counter
                    syncInfo.down();
                    // add it to entries, so it will be processed further correctly
                    emitter.onSuccess(msg);
                    break;
                // Deletes the remote file; only success lets postProcessing drop the entry from
                // the index.
                case CloudSync.SyncIndexFile.DECISION_DELETE_REMOTE:
                    // delete remote file
                    DBHelper.deleteFile(entry.filename)
                            .subscribeOn(Schedulers.io())
                            .subscribe(() -> {
                                String msg2 = "delete complete - " + entry.filename;
                                log(msg2);
                                // increment uploads counter
                                syncInfo.up();
                                entry.processing = CloudSync.SyncIndexFile.PROCESSING_SUCCESS;
                                emitter.onSuccess(msg2);
                            }, ex1 -> {
                                String msg3 = "delete error - " + entry.filename + " -r " + ex1.toString();
                                log(msg3);
                                // Failures keep the entry in the index and its delta item for the
                                // next run.
                                entry.processing = CloudSync.SyncIndexFile.PROCESSING_ERROR_NETWORK;
                                emitter.onSuccess(msg3);
                            })
                    ;
                    break;
                // Entries without a matching decision, such as SAME ones with decision 0, are
                // acknowledged without action.
                default:
                    emitter.onSuccess("unknown element");
                    break;
            }
        });
    }

    /**
     * Applies postProcessing, stores the resulting delta list, and when anything differed saves
     * the mindmap and uploads the new remote index; the upload's outcome becomes this
     * Completable's outcome.
     */
    private Completable saveMindmapIndex(String indexName, SyncIndexList indexRemoteObj, Mindmap mindmap, List<DeltaItem> deltaList) {
        return Completable.create(emitter -> {
            log("index " + mindmap.getId() + " before postprocessing\n" + indexRemoteObj.toString());
            log("deltaList " + mindmap.getId() + " before postprocessing \n" + DeltaItem.printOut(deltaList));
            // This call changes both indexRemoteObj.files and deltaList in place.
            boolean identicalIndexes = indexRemoteObj.postProcessing(deltaList);
            // Clearing first removes the old delta file, because save opens it without truncating.
            DeltaItem.clear(mindmap.getId());
            DeltaItem.save(deltaList, mindmap.getId());
            log("index " + mindmap.getId() + " after postprocessing\n" + indexRemoteObj.toString());
            log("deltaList " + mindmap.getId() + " after postprocessing \n" + DeltaItem.printOut(deltaList));
            // Nothing is saved or uploaded when every entry compared SAME.
            if (!identicalIndexes) {
                mindmap.changed = false; // all changes should be here
                log("saving mindmap " + mindmap.getId());
                mindmap.saveSmall();
                // Sorting keeps the uploaded index in the same name order as local indexes, so
                // their getHash results can match.
                indexRemoteObj.sortFiles();
                DBHelper.recordFile(indexName, indexRemoteObj.getBytes())
                        .subscribeOn(Schedulers.io())
                        .subscribe(emitter::onComplete, emitter::onError);
            } else {
                log(" mindmap " + mindmap.getId() + " no changes");
                emitter.onComplete();
            }
        });
    }

    /**
     * Same steps as saveMindmapIndex for the main index: postProcessing, rewrite of the root delta
     * list, and upload of "2.index" only when something differed.
     */
    private Completable saveMainIndex(List<SyncIndexFile> list, List<DeltaItem> deltaList) {
        return Completable.create(emitter -> {
            SyncIndexList indexResult = new SyncIndexList();
            // The list holds the entries emitted by processMindmap, partly the original entries
            // and partly new ones from syncMindmap.
            indexResult.files.addAll(list);
            log("index2 before postprocessing\n" + indexResult.toString());
            // Entries from syncMindmap have comparison 0, so any synced mindmap makes this false
            // and forces the upload.
            boolean identicalIndexes = indexResult.postProcessing(deltaList);
            DeltaItem.clear("");
            DeltaItem.save(deltaList, "");
            log("index2 after postprocessing\n" + indexResult.toString());
            if (!identicalIndexes) {
                log("saving index2");
                DBHelper.recordFile("2.index", indexResult.getBytes())
                        .subscribeOn(Schedulers.io())
                        .subscribe(emitter::onComplete, emitter::onError)
                ;
            }
            else {
                log("no changes in main index");
                emitter.onComplete();
            }
        });
    }

    /**
     * Fills index2Obj with one entry per syncable mindmap that has a local index file, named after
     * that file and hashed from its contents, and returns the MD5 of the serialized list.
     */
    private static byte[] collectIndexes1And2(SyncIndexList index2Obj) {
        File[] mindmapFiles = Mindmap.getMindmapsList();
        // Sorting by name gives a stable entry order for the list.
        Arrays.sort(mindmapFiles, (a, b) -> a.getName().compareTo(b.getName()));

        for (File file : mindmapFiles) {
            // Mindmaps for which allowed2Sync is false get no entry, so they are invisible to the
            // main-index comparison.
            if (!Mindmap.allowed2Sync(file.getName()))
                continue;
            String filename = Utils.getFilenameBase(file.getName(), "", Utils.PATH_MINDMAP_INDEX, false);
            if (new File(filename).exists()) {
                SyncIndexList indexSmall = new SyncIndexList();
                indexSmall.load(filename);
                SyncIndexFile entry = new SyncIndexFile();
                entry.hash = indexSmall.getHash(); // concatenated hash of the mindmap index
                entry.filename = new File(filename).getName();
                index2Obj.files.add(entry);

            }
        }
        // Returns a hash of the serialized bytes; an empty getBytes result still gets hashed.
        byte[] index2Hash = CloudSync.SyncIndexFile.calcBytesHash(index2Obj.getBytes());

        return index2Hash;
    }

    /**
     * Writes a log dump of every syncable mindmap: its freshly collected index, its getHash and
     * the JSON of each topic entry.
     */
    public static void DEBUGsaveIndex2()
    {
        CloudSync.log("--- DEBUG print out current local indexes start --- " + Utils.getReverseDate());
        File[] mindmapFiles = Mindmap.getMindmapsList();
        Arrays.sort(mindmapFiles, (a, b) -> a.getName().compareTo(b.getName()));
        for (File file : mindmapFiles) {
            if (!Mindmap.allowed2Sync(file.getName()))
                continue;
            // Mindmaps that fail to load are skipped without a log line.
            Mindmap mindmap = Mindmap.load(file.getName());
            if (mindmap != null) {
                String filenameMindmap = Utils.getFilenameBase(mindmap.getId(), "", Utils.PATH_MINDMAP_INDEX, false);
                CloudSync.log("   --- mindmap " + mindmap.getId() + " ---");
                SyncIndexList indexLocal = CloudSync.collectMindmapHash(mindmap.main_topic);
                CloudSync.log("   index3 hash [" + CloudSync.SyncIndexFile.bytesToString(indexLocal.getHash()) + "]");
                CloudSync.log("   index3");
                CloudSync.log(indexLocal.toString());

                // Only .topic entries have contents, since they are the virtual ones built by
                // createOnString.
                for (SyncIndexFile entry: indexLocal.files)
                {
                    if (entry.filename.endsWith(".topic"))
                        if (entry.filename.endsWith(".topic")) {
                            CloudSync.log("   ... " + entry.filename);
                            CloudSync.log("       " + entry.contents);
                        }
                }
            }
        }
        CloudSync.log("--- DEBUG print out current local indexes finish ---");
    }

    /**
     * Walks every topic of objTopic and regenerates thumbnails for each topic's image path under
     * the root id; a null topic does nothing.
     */
    public static void generateMindmapPicsBatch(Context context, Topic objTopic) {
        if (objTopic == null) return;
        objTopic.checkIterative(entry -> {
            String filenameAll = Utils.getFilenameBase(objTopic.id, entry.id, Utils.PATH_IMG, false);
            VectorDrawableView.batchGenerateThumbs(context, filenameAll);
            return false;
        });
    }

    /**
     * Regenerates thumbnails for one topic's image path inside one mindmap.
     */
    public static void generateTopicThumb(Context context, String mindmapID, String viewID) {
        String filenameAll = Utils.getFilenameBase(mindmapID, viewID, Utils.PATH_IMG, false);
        VectorDrawableView.batchGenerateThumbs(context, filenameAll);
    }

    /**
     * Clears all local delta lists immediately, then connects and removes every remote file; the
     * result goes to the callback on the main thread.
     */
    @SuppressLint("CheckResult")
    public static void debugClearRemote(Context context, Utils.PerformActionStr callback) {
        CloudSync cloudSync = new CloudSync(context);

        // This runs synchronously before the remote removal, so local deltas are gone even if the
        // remote call later fails.
        CloudSync.DeltaItem.clearAll();

        final Completable c = cloudSync
                // connect to the storage
                .firstSequence()
                .andThen(DBHelper.removeAllFiles())
                .subscribeOn(Schedulers.io()) // run on IO thread
                .observeOn(AndroidSchedulers.mainThread())
                ;
        c.subscribe(() -> {
            CloudSync.log("debugClearRemote");
            callback.action("debugClearRemote", syncInfo);
        }, throwable -> {
            String text = "error debugClearRemote " + throwable.toString();
            CloudSync.log(text);
            callback.action(text, syncInfo);
        });
    }

    /**
     * Clears all local delta lists, then connects and deletes the remote "lock" file, reporting on
     * the main thread.
     */
    @SuppressLint("CheckResult")
    public static void debugClearLock(Context context, Utils.PerformActionStr callback) {
        CloudSync cloudSync = new CloudSync(context);

        CloudSync.DeltaItem.clearAll();

        final Completable c = cloudSync
                // connect to the storage
                .firstSequence()
                .andThen(DBHelper.deleteFile("lock"))
                .subscribeOn(Schedulers.io()) // run on IO thread
                .observeOn(AndroidSchedulers.mainThread())
                ;
        c.subscribe(() -> {
            CloudSync.log("debugClearLock");
            callback.action("debugClearLock", syncInfo);
        }, throwable -> {
            String text = "error debugClearLock " + throwable.toString();
            CloudSync.log(text);
            callback.action(text, syncInfo);
        });
        // Runs right after subscribe returns, before the asynchronous deletion has finished.
        syncInProgress = false;
    }

    /**
     * Connects, lists remote file names and reports them sorted, together with the delta list from
     * Delta.DEBUGloadList, on the main thread.
     */
    @SuppressLint("CheckResult")
    public static void debugListRemoteFiles(Activity activity, Utils.PerformActionStr callback) {
        CloudSync cloudSync = new CloudSync(activity);

        cloudSync
                // connect to the storage
                .firstSequence()
                .andThen(DBHelper.findFiles())
                .subscribeOn(Schedulers.io()) // run on IO thread
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((result) -> {
            List<DeltaItem> list = Delta.DEBUGloadList();
            StringBuilder filesList = new StringBuilder();
            filesList.append("deltalist\n");
            filesList.append(DeltaItem.printOut(list));
            filesList.append("files\n");
            // Sorts the received list in place, so it must be modifiable.
            Collections.sort(result, String::compareTo);
            for(String file : result) {
                filesList.append(file).append("\n");
            }
            String msg = "debugListRemoteFiles\n" + filesList.toString();
            CloudSync.log(msg);
            callback.action(msg, syncInfo);
        }, throwable -> {
            String text = "error debugListRemoteFiles " + throwable.toString();
            CloudSync.log(text);
            callback.action(text, syncInfo);
        });
    }

    /**
     * Resolves dir + name to a canonical file and throws IOException unless it lies strictly
     * inside dir; example: with dir "/m/", "a.png" passes while "../x" resolves to "/x" and is
     * rejected.
     */
    private static File fileInDir(String dir, String name) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(dir + name).getCanonicalFile();
        // Appending the separator keeps a sibling such as "/m2/a" from passing for base "/m", and
        // rejects the base folder itself.
        if (!target.getPath().startsWith(base.getPath() + File.separator))
            throw new IOException("invalid file name " + name);
        return target;
    }

    /**
     * Returns the characters from index 4 up to the first dot; example: "abcdT1.png" gives "T1",
     * and a first dot before index 4 makes substring throw.
     */
    private static String filenameToTopicID(String filename) {
        return filename
                .substring(
                        4,
                        filename.indexOf(".")
                )
                ;
    }

    /**
     * Returns a per-install id stored under "DEVICEID" in default preferences, creating a random
     * UUID on first use.
     */
    private String getDeviceID()
    {
        SharedPreferences user_settings = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceID = user_settings.getString("DEVICEID", "");
        // An empty stored value means none was saved yet; apply writes asynchronously, and the new
        // id is returned at once.
        if (deviceID.equals("")) {
            deviceID = UUID.randomUUID().toString();
            user_settings.edit().putString("DEVICEID", deviceID).apply();
        }
        return deviceID;
    }

    /**
     * Delegates to DeltaItem.checkAnyChange, which asks every mindmap whether it is changed.
     */
    private boolean localChangesExist()
    {
        return CloudSync.DeltaItem.checkAnyChange();
    }
}
