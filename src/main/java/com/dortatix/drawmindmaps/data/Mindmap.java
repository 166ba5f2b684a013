/*
 * Keeps a mind map's document state (the main topic tree, a view offset and a zoom) and moves it
 * between storage and memory. In file mode each map has its own directory holding three files: the
 * topic tree as JSON written through topicGson, a tab-separated info file for map-level settings
 * and sync flags, and an optional external-link text file. When Utils.DEBUG_DATA_SOURCE_DB is set,
 * save and load go to the database Mindmap class instead. loadFiles rebuilds a map by reading the
 * JSON and then overlaying the info and link files, so a map's state is complete only once all of
 * them have been read. Static helpers list map directories newest first, read single info flags,
 * and run an edit on one topic followed by a save.
 */
package com.dortatix.drawmindmaps.data;

import android.util.Log;

import androidx.annotation.NonNull;

import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.auxiliary.CloudSync;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Mindmap {

	/**
	 * Transient, so Gson leaves these out of the JSON. They are stored in the info file instead,
	 * written only when true and read back as false when absent.
	 */
	public transient boolean sync;
    public transient boolean changed;

    
    /**
     * Registering TopicSerializer for Topic means the main_topic field of a serialized Mindmap
     * goes through it, while bm_x, bm_y and zoom are written by Gson's default rules.
     */
    public static final Gson topicGson = new GsonBuilder()
    		.registerTypeAdapter(Topic.class, new TopicSerializer())
    		.create();

	
	public Topic main_topic;
	
	public float bm_x, bm_y, zoom;

	/**
	 * clear sets zoom to 1, the offset to 0,0, a fresh main topic, and both sync flags to false.
	 */
	public Mindmap() {
		clear();
	}
	
    private int getFileSize() {
        return 0;
    }
	
    public static class TopicSerializer implements JsonSerializer<Topic> {
        @Override
        public JsonElement serialize(Topic src, Type typeOfSrc, JsonSerializationContext context) {
            // A plain Gson without the adapter turns the whole subtree into a JSON tree in one
            // pass, so children never come back through this serializer. iterateChildren therefore
            // walks the topic children and the JSON children side by side to prune every level.
            Gson gson = new GsonBuilder().create();

             JsonObject jsonObject = (JsonObject) gson.toJsonTree(src);
             // Nu kan jag iterera igenom childrens, Eventuellt rekuriv om det finns flera level


            iterateChildren(jsonObject, src);   
            return jsonObject;
        }

        // Tar bort fält som har standardvärden, rekursivt för alla barn
        private void iterateChildren(JsonObject jsonObject, Topic topic) {
            if (topic.shape == 0)
                jsonObject.remove("shape");
            // The main topic's color is kept in the info file as mindmapcolor and restored by
            // loadTopicAddParams, so it is dropped from the JSON whatever its value.
            if (topic.color == 0 || topic == topic.getMainTopic())
                jsonObject.remove("color");

            if (topic.vector)
                jsonObject.remove("vector");
            if (topic.exp)
                jsonObject.remove("exp");

            if (topic.external.equals(""))
                jsonObject.remove("external");

            if (topic.text.equals(""))
                jsonObject.remove("text");

            if (topic.children.size() == 0)
                jsonObject.remove("children");

            if (topic.rt == 0)
                jsonObject.remove("rt");

            // When children is empty the array was just removed and this is null, but the loop
            // below then runs zero times and never touches it. Otherwise element i of the array is
            // the JSON form of child i.
            JsonArray jSubArr = jsonObject.getAsJsonArray("children");
            for (int i = 0; i < topic.children.size(); i++) {
                Topic childTopic = topic.children.get(i);

                JsonObject jSub = jSubArr.get(i).getAsJsonObject();
                iterateChildren(jSub, childTopic);
            }

        }
    }

    public String getId() {
		return main_topic.id;
	}
	
	private void writeJSON2(String filename) {
        // try-with-resources closes the writer. An IOException is only logged, so the caller
        // cannot tell that the JSON was not written.
        try (FileWriter file = new FileWriter(filename)) {

            topicGson.toJson(this, file);
        } catch (IOException e) {
            Log.e("MyApp", "Error: " + e.getMessage());
        }
    }
	
	
	/**
	 * Laddar en karta från filen
	 * @param filename
	 * @return Mindmap, eller null om filen inte kunde läsas
	 */
	public static Mindmap readJSON2(String filename) {
        Mindmap mindmap = null;
		try (BufferedReader br = new BufferedReader(new FileReader(filename))) {


            // Any exception, including malformed JSON or a missing file, is printed and leaves
            // mindmap null. Gson also returns null for empty input.
            mindmap = topicGson.fromJson(br, Mindmap.class);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return mindmap;
    }
	
	

	
	public interface PerformActionOnMindmapID {
	    void action(String id);
	}
	
	public static void browseMindmaps(PerformActionOnMindmapID action) {
		// Names passed to the action are directory names, delivered newest first by
		// getMindmapsList.
		File[] filesArray = getMindmapsList();
		for (File f : filesArray)
			action.action(f.getName());
	}	
	
	
	public static boolean isChanged(String id) {
		
		HashMap<String, String> info = loadInfo(id);
		
		// Delat map?
		boolean gdrive = Mindmap.getBoolParam(info, "sync");
		// Only a synced map can count as changed: a map whose info says changed but not sync gives
		// false.
		return gdrive && Mindmap.getBoolParam(info, "changed");
	}

	
	public void saveSmall() {


        if (Utils.DEBUG_DATA_SOURCE_DB) {

            com.dortatix.drawmindmaps.db.Mindmap.writeDB(this,false);

        } else {

            String id = main_topic.id;
            // The info file is written after the JSON, then the sync index, all keyed by the main
            // topic's id.
            String fname = Utils.getFilenameBase(id, "", Utils.PATH_TOPIC_JSON, true);

            writeJSON2(fname);

            String info = "";
            info = getInfoStr();
            saveInfo2(info, id);
            // A synced mindmap keeps its local index, which the sync compares with the remote one.
            if (sync) saveMindmapHash();
        }
	}

    @NotNull
    public String getInfoStr() {
        // Lines are key, tab, value, matching what loadInfo parses. Example: a synced, unchanged
        // map with color 5 gives lines including "mindmapcolor\t5" and "sync\ttrue", with no
        // changed line.
        String info;Topic t = main_topic;
        ArrayList<String> list = new ArrayList<String>();

        list.add("filesize\t" + getFileSize());
        list.add("mindmapcolor" + "\t" + t.color);
        list.add("thumbratio" + "\t" + t.rt);
        list.add("thumbdpi" + "\t" + t.thumbDPI);

        if (sync) list.add("sync\t" + sync);
        if (changed) list.add("changed\t" + changed);

        info = strListToString(list);
        return info;
    }


	public void save(boolean save_thumb) {

		if (Utils.DEBUG_DATA_SOURCE_DB) {

			com.dortatix.drawmindmaps.db.Mindmap.writeDB(this,false);

		} else {

	    	// Coordinates are divided by the screen density before writing and multiplied back
	    	// afterwards, so the file holds density-independent values. With density 2, bm_x 300
	    	// is saved as 150 and is 300 again in memory afterwards. The map stays scaled down
	    	// while saveSmall runs.
	    	adjustDensity(1f/Utils.density);

			saveSmall();

	    	adjustDensity(Utils.density);
	    	
			
			if (!Utils.DEBUG_DATA_SOURCE_DB) {

				// The link file is written only when externalBack returns true and the link is not
				// empty.
				if (main_topic.externalBack())
					saveExternalLink(main_topic.id, main_topic.external);

			}
		}

	}
	
	
	public static Mindmap load(String id)  {

		if (Utils.DEBUG_DATA_SOURCE_DB) {

            // In database mode a new map is always returned, filled in by readBD.
            Mindmap mm = new Mindmap();
            com.dortatix.drawmindmaps.db.Mindmap.readBD(id, mm);

			return mm;

		} else {
			return loadFiles(id);
		}
	}


	public static Mindmap loadFiles(String id)  {

        Mindmap mindmap = readJSON2(Utils.getFilenameBase(id, "", Utils.PATH_TOPIC_JSON, false));

		if (mindmap != null) {

			if (mindmap.main_topic != null) {

				// The JSON tree is overlaid with the link file and the info file. Dynamic info is
				// then rebuilt from the main topic, and the main topic is forced to expanded.
				mindmap.main_topic.external = loadExternalLink(id);
	            mindmap.loadTopicAddParams();

	            mindmap.main_topic.rebuild_dynamic_info(mindmap.main_topic);

	            mindmap.main_topic.exp = true; 
			
			} else {
	            // A file whose JSON had no main_topic still yields a usable map with an empty
	            // topic.
	            mindmap.main_topic = new Topic();
	        }
		}

		return mindmap; // Returnera null om mindmap inte kunde läsas

	}


    public void loadTopicAddParams() {

        Topic t = main_topic;

        HashMap<String, String> info = loadInfo(t.id);
        t.color = getIntParam(info,"mindmapcolor");

        t.thumbDPI = getIntParam(info,"thumbdpi");

        // A missing or unparsable thumbdpi reads as 0, so the device dpi is used instead.
        if (t.thumbDPI == 0)
            t.thumbDPI = Utils.dpi;

        sync = getBoolParam(info,"sync");
        changed = getBoolParam(info, "changed");
    }
	
	public static void saveInfo(String id, HashMap<String, String> info) {
		// Keys come out in HashMap order, which loadInfo does not depend on.
		String info_string = hashMapToString(info);

		saveInfo2(info_string, id);
	}


	private static void  saveInfo2(String info_string, String id) {
		String fname = Utils.getFilenameBase(id, "", Utils.PATH_TOPIC_INFO, true);

		Utils.saveStrToFile(fname, info_string);
	}
	
	public static HashMap<String, String>  loadInfo(String id) {

        HashMap<String, String> info = new HashMap<>();
    	String info_string = Utils.readStrFromFile(Utils.getFilenameBase(id, "", Utils.PATH_TOPIC_INFO, false));

    	// Each line is split on tabs. Lines with fewer than two fields are skipped, fields past
    	// the second are ignored, and a repeated key keeps its last value. Example: "sync\ttrue"
    	// maps sync to "true".
    	String[] lines = info_string.split("\n");


        for (String line : lines) {
            String[] values = line.split("\t");
            if (values.length >= 2)
                info.put(values[0], values[1]);
        }

    	return info;
	}
	
	public static void saveExternalLink(String id, String link) {
    	if (link.compareTo("")!=0)
    		Utils.saveStrToFile(Utils.getFilenameBase(id, "", Utils.PATH_TOPIC_EXT_TXT, true), link);
	}
	
	public static String loadExternalLink(String id) {
    	String str = Utils.readStrFromFile(Utils.getFilenameBase(id, "", Utils.PATH_TOPIC_EXT_TXT, false));
    	// Newlines are stripped so a line break in the file does not become part of the link.
    	str = str.replace("\n", "");
        return str;
	}
	
	
	public static void delete(String id) {
        String filename = Utils.getFilenameBase(id, "", Utils.PATH_TOPIC_JSON, false);


        File file = new File(filename);
        // The whole directory holding the JSON is removed, which takes the info and link files
        // with it. In database mode the database copy is deleted afterwards.
        File directory = file.getParentFile();

        Utils.deleteDir(directory);


        if (Utils.DEBUG_DATA_SOURCE_DB)
            com.dortatix.drawmindmaps.db.Mindmap.delete(id);


	}
	
	public void clear() {
        bm_x = 0;
        bm_y = 0;
        zoom = 1;

        main_topic = new Topic();

        sync = false;
        changed = false;
	}

	
	@NonNull
	static String strListToString(List<String> list) {
        String info;
        StringBuilder builder = new StringBuilder();
        for (String string : list) {
            builder.append(string).append("\n");
        }
        info = builder.toString();
        return info;
    }

	private static String hashMapToString(HashMap<String, String> map) {
        String info;StringBuilder builder = new StringBuilder();
        for (String key : map.keySet()) {
            builder.append(key).append("\t").append(map.get(key)).append("\n");
        }
        info = builder.toString();
        return info;
    }

	public static boolean getBoolParam(HashMap<String, String> p, String s) {
		String sync = p.get(s);
		// Only the exact string "true" counts; a missing key or any other value gives false.
		return (sync != null && sync.equals("true"));
	}


    public static int getIntParam(HashMap<String, String> p, String s) {
        String sync = p.get(s);
        // A missing key passes null, with 0 as the fallback value.
        return Utils.StrToInt(sync, 0);
    }

    public static float getFloatParam(HashMap<String, String> p, String s) {
        String sync = p.get(s);
        return Utils.StrToFloat(sync, 0f);
    }


    private void saveMindmapHash() {
        String id = main_topic.id;
        String filename = Utils.getFilenameBase(id, "", Utils.PATH_MINDMAP_INDEX, false);
        CloudSync.SyncIndexList ml_index = new CloudSync.SyncIndexList();
        ml_index.load(filename);
        // The index built from the current topic tree is written to the map's index file.
        CloudSync.collectMindmapHash(main_topic).save(filename);
    }


    public void adjustDensity(float density) {

		bm_x = bm_x*density;
		bm_y = bm_y*density;

		main_topic.multiplyCoords(density);
	}



    public static boolean allowed2Sync(String id) {
        if (Utils.DEBUG_DATA_SOURCE_DB) {
            return com.dortatix.drawmindmaps.db.Mindmap.getSync(id);
        } else {
            return getBoolParam(loadInfo(id),"sync");
        }
    }


	public boolean getSync() {
		return allowed2Sync(main_topic.id);
	}


    public static void sortFilesByTime(File[] files) {
        // Comparing f2 to f1 sorts by the descending last-modified time of each directory's topics
        // file, so the newest comes first.
        Arrays.sort(files, (f1, f2) -> Long.valueOf(Utils.getTopicsFile(f2).lastModified()).compareTo(Utils.getTopicsFile(f1).lastModified())); 
    }

    public static File[] getMindmapsList() {
        // Keeps directories with a non-empty name that does not start with "_". The length check
        // runs first so substring cannot fail. listFiles returns null when the root cannot be
        // read, and that becomes an empty array.
        File[] filesArray = new File(Utils.getRootPath()).listFiles((d, n) -> new File(d, n).isDirectory() && n.length()>0 && !n.substring(0, 1).equals("_"));

        if (filesArray == null)
            filesArray = new File[0];
        sortFilesByTime(filesArray);
        return filesArray;
    }
    public static List<String> getMindmapsListFiles() {
        return getMindmapsList2(true);
    }
    public static List<String> getMindmapsList2() {
        return getMindmapsList2(false);
    }

    /**
     * ignoreDB forces the directory listing even in database mode. This is how
     * getMindmapsListFiles reads the files, while getMindmapsList2() follows the data source.
     */
    private static List<String> getMindmapsList2(boolean ignoreDB) {

        if (Utils.DEBUG_DATA_SOURCE_DB && !ignoreDB) {

            return com.dortatix.drawmindmaps.db.Mindmap.loadList();


        } else {

            File dir = new File(Utils.getRootPath());

            // Endast kataloger vars namn inte börjar med "_"
            File[] files = dir.listFiles((d, n) -> new File(d, n).isDirectory() && n.length() > 0 && !n.substring(0, 1).equals("_"));


            if (files == null) files = new File[0];

            sortFilesByTime(files);

            List<String> list = new ArrayList<>();


            for (File f : files) {
                list.add(f.getName());
            }

            return list;

        }

    }

    /**
     * Returns false when the map cannot be loaded or has no topic with topicId. Otherwise it
     * returns the action's result and calls saveSmall only when that result is true, so an action
     * that returns false leaves storage untouched.
     */
    public static boolean actionOnTopic(String mindmapId, String topicId, PerformActionOnTopic action) {
        Mindmap mm = load(mindmapId);
        if (mm != null) {
            Topic t = mm.main_topic.findById(topicId);
            if (t != null) {
                boolean result = action.action(t);
                if (result)
                    mm.saveSmall();
                return result ;
            }
        }
        return false;
    }

    interface PerformActionOnTopic {

        boolean action(Topic topic);
    }


    @Override
    public String toString() {
        return "Mindmap: " + main_topic.id;
    }
}
