/*
 * Writes a zip backup named by date into the external backup folder in the background, then
 * removes older backups so that only five remain. addFolderFiles and addSingleFile first collect
 * files into listAllTopicsFiles, chosen by fullArchive and DEBUG_DATA_SOURCE_DB. In DB mode the
 * mindmap metadata and favourites are also serialized from the database straight into the archive
 * through putFile. Progress uses STEP1 to set the maximum and message and STEP2 to set the
 * position. Errors build up in toast_msg, which onPostExecute shows after closing the dialog.
 */
package com.dortatix.drawmindmaps.auxiliary;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.data.Topic;
import com.dortatix.drawmindmaps.db.FavTopic;
import com.dortatix.drawmindmaps.db.Mindmap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

public class ZipTask extends AsyncTask<Void, String, Void> {
	private ProgressDialog pd;
	/**
	 * Filled completely before the zip is opened; its size becomes the progress maximum.
	 */
	private ArrayList<File> listAllTopicsFiles;
	private Context mContext;
	private String toast_msg;
	String typeStatus;
	private boolean fullArchive;

	private static final String STEP1 = "step1";
	private static final String STEP2 = "step2";

	public ZipTask(Context context, boolean full) {
        mContext = context;
		fullArchive = full;
    }

    protected void onPreExecute() {
        super.onPreExecute();
		toast_msg = "";
		pd = new ProgressDialog(mContext);
        pd.setTitle(mContext.getResources().getText(R.string.dialog_backup).toString());
        pd.setMessage(mContext.getString(R.string.dlg_backup_1));
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(true);
        pd.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            int BUFFER = 1024;
			listAllTopicsFiles = new ArrayList<>();
			if (Utils.DEBUG_DATA_SOURCE_DB) {
				for (String sMindmap : Mindmap.loadList()) {
					File folder = new File(Utils.getRootPath(), sMindmap);
					addFolderFiles(folder);
				}
				// In DB mode only the favourite sketch's .vector and .layout files are copied from
				// disk; favourite metadata comes from FavTopic.loadAll below.
				final String favPath = Utils.getRootPath() + "_favs" + File.separator + "fav_sketch";
				addSingleFile(new File(favPath + ".vector"));
				addSingleFile(new File(favPath + ".layout"));
			} else {
				File[] listFiles = com.dortatix.drawmindmaps.data.Mindmap.getMindmapsList();
				for (File folder : listFiles)
					addFolderFiles(folder);
				addFolderFiles(new File(Utils.getRootPath() + "_favs"));
			}
            // externalPath works as a filename prefix, and the same prefix later finds old backups
            // for trimming.
            String externalPath = Utils.getExternalPath(Utils.PATH_BACKUP);
            String rootPath = Utils.getRootPath();
            String outFilename = externalPath + Utils.getReverseDate() + ".zip" ;
			// The maximum counts only collected files, not the entries putFile writes from the
			// database.
			publishProgress(STEP1, String.valueOf(listAllTopicsFiles.size()) ,outFilename);
			long t = System.currentTimeMillis();
			try (FileOutputStream dest = new FileOutputStream(outFilename);
				 ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
				byte data[] = new byte[BUFFER];
				if (Utils.DEBUG_DATA_SOURCE_DB) {
					for (String mindmapId : Mindmap.loadList()) {
						com.dortatix.drawmindmaps.data.Mindmap mindmap = new com.dortatix.drawmindmaps.data.Mindmap();
						Mindmap.readBD(mindmapId, mindmap);
                        // Each mindmap writes topics.json and topics_info.txt, and writes
                        // topics_ext.txt only when external is non-empty; these are the names
                        // infoFiles in UnZipTask recognizes.
                        putFile(mindmap.getId() + File.separator + "topics.json", com.dortatix.drawmindmaps.data.Mindmap.topicGson.toJson(mindmap), out);
						putFile(mindmap.getId() + File.separator + "topics_info.txt", mindmap.getInfoStr(), out);
						if (mindmap.main_topic.external.compareTo("") != 0)
							putFile(mindmap.getId() + File.separator + "topics_ext.txt", mindmap.main_topic.external, out);
					}
					for (Topic.FavTopic fav : FavTopic.loadAll())
						putFile("_favs" + File.separator + "img_" + fav.ownId + ".json", Utils.gson.toJson(fav), out);
				}
				int counter = 0;
				// Files are written in reverse of collection order, while counter still counts up
				// from 0 for the progress bar.
				for (int i = listAllTopicsFiles.size() - 1; i >= 0; --i) {
					File file = listAllTopicsFiles.get(i);
					publishProgress(STEP2, String.format(Utils.LCLFMT, "%d", counter++));
					String filename = file.getAbsolutePath();
					// Removing the root prefix makes entry names relative, and restore resolves
					// them against the same root; files outside the root keep their absolute path.
					if (filename.indexOf(rootPath) == 0)
						filename = filename.substring(rootPath.length());
					// The trailing separator makes the entry read as a directory on restore, and
					// no data is written for it.
					if (file.isDirectory())
						filename += File.separator;
					ZipEntry entry = new ZipEntry(filename);
                    entry.setTime(file.lastModified());
					out.putNextEntry(entry);
					if (!file.isDirectory()) {
						try (FileInputStream fi = new FileInputStream(file);
							 BufferedInputStream origin = new BufferedInputStream(fi, BUFFER)) {
							int count;
							while ((count = origin.read(data, 0, BUFFER)) != -1) {
								out.write(data, 0, count);
							}
						}
					}
				}
				out.close();
			} catch (Exception e) {
				// The partial archive is deleted, but the completion message below is still
				// appended to the error.
				new File(outFilename).delete();
				toast_msg = "Error backup: " ;
				toast_msg += '[' + e.getMessage() + "]. ";
			}

			t = System.currentTimeMillis() - t;
			toast_msg += String.format(Utils.LCLFMT, "%s \"%s\" %s %d %s.",
					mContext.getResources().getText(R.string.toast_backup_p1).toString(),
					outFilename,
					mContext.getResources().getText(R.string.toast_backup_p2).toString(),
					t/1000, mContext.getResources().getText(R.string.toast_backup_p3).toString());

            File folderBackups = new File(externalPath);
			// Selects siblings whose full path starts with the backup prefix, which includes the
			// file just written.
			FilenameFilter resultFilter = (dir, name) -> new File(dir, name).getAbsolutePath().startsWith(externalPath);
			File[] folderFiles = folderBackups.getParentFile().listFiles(resultFilter);
			if (folderFiles == null)
				throw new Exception("List of files is inaccessable. Is the external storage mounted? Do you have permissions for read and write?");
			// newest backups first
			Arrays.sort(folderFiles, (f1, f2) -> {
                long t1 = f2.lastModified();
                long t2 = f1.lastModified();
                // For f1 at 200 and f2 at 100, t1 is 100 and t2 is 200, so the result is -1 and
                // the newer f1 sorts first.
                return t1 < t2 ? -1 : t1 == t2 ? 0 : 1 ;
            });
			for (int i = 0; i < folderFiles.length; i++) {
				Log.d("MyApp", "file " + folderFiles[i].getName() + " - " + folderFiles[i].lastModified());
			}
            final int filesToStoreInBackupFolder = 5;
			// Indices 0 to 4 survive; with seven backups, indices 5 and 6 are deleted.
			for (int i = filesToStoreInBackupFolder; i < folderFiles.length; i++) {
				folderFiles[i].delete();
			}
		} catch (Exception e) {
			toast_msg = "Error on backup: " ;
			toast_msg += '[' + e.getMessage() + "]. ";
		}

        return null;
    }

	/**
	 * The entry is left open; the next putNextEntry or close finishes it. Text is encoded as UTF-8
	 * before it is copied.
	 */
	private void putFile(String outFilename, @NotNull String data, ZipOutputStream out) throws IOException {
		int BUFFER = 1024;

		byte dataBuffer[] = new byte[BUFFER];
		ZipEntry entry = new ZipEntry(outFilename);
		out.putNextEntry(entry);
		byte[] bytesdata = data.getBytes("UTF-8");
		ByteArrayInputStream ii = new ByteArrayInputStream(bytesdata);
		int count;
		while ((count = ii.read(dataBuffer, 0, BUFFER)) != -1)
			out.write(dataBuffer, 0, count);
		ii.close();
	}

	private void addSingleFile(File file) {
		if (file.exists())
			listAllTopicsFiles.add(file);
	}

	/**
	 * With full and DB mode, info files are skipped because the database supplies them; without
	 * full, only sketches are taken in DB mode, and sketches plus info files otherwise; with full
	 * and no DB mode the filter is null and every entry is taken. listFiles returns only direct
	 * children, so a subfolder is added as an entry but its contents are not.
	 */
	private void addFolderFiles(File folder) {
		FilenameFilter filter = null;
		if (fullArchive && Utils.DEBUG_DATA_SOURCE_DB)
			filter = (dir, name) -> !isInfoFile(name);
		else if (!fullArchive)
			filter = (dir, name) ->
					Utils.DEBUG_DATA_SOURCE_DB ? isSketchFile(name)
							: isSketchFile(name) || isInfoFile(name);
		File[] files = folder.listFiles(filter);
		if (files != null) {
			com.dortatix.drawmindmaps.data.Mindmap.sortFilesByTime(files);
			listAllTopicsFiles.addAll(Arrays.asList(files));
		}
	}

	private boolean isSketchFile(String name) {
		return name.toLowerCase().endsWith(".layout") || name.toLowerCase().endsWith(".vector");
	}

	/**
	 * Only the img_ test ignores case; the three fixed names must match exactly.
	 */
	private boolean isInfoFile(String name) {
		return  name.equals("topics.json") || name.equals("topics_ext.txt") || name.equals("topics_info.txt") ||
				name.toLowerCase().startsWith("img_") && name.toLowerCase().endsWith(".json");
	}

    protected void onProgressUpdate(String... data) {
        super.onProgressUpdate(data);
		String cmd = data[0];
		int val = Utils.StrToInt(data[1],0);
		// Unlike in UnZipTask, STEP1 does not reset the progress position to 0.
		if (cmd.equals(STEP1)) {
			pd.setMessage(data[2]);
			pd.setIndeterminate(false);
			pd.setMax(val);
		} else if (cmd.equals(STEP2))
			pd.setProgress(val);
    }

    protected void onPostExecute(Void result) {
		pd.dismiss();
		if (toast_msg.compareTo("") != 0)
			Toast.makeText(mContext, toast_msg, Toast.LENGTH_LONG).show();
        super.onPostExecute(result);
    }
}
