/*
 * Restores a backup zip in the background behind a non-cancelable progress dialog. The dialog gets
 * two kinds of updates: STEP1 resets the bar with a new maximum and message, and STEP2 moves its
 * position. doInBackground counts the archive entries, deletes the current data with
 * clearFiles(null), and extracts each entry under the root path. It then queues every topic of the
 * listed mindmaps that has a layout file but no thumbnail, and generates the missing thumbnails.
 * Errors build up in toast_msg, which onPostExecute shows before it either starts ConvertToDbTask
 * or runs the callback.
 */
package com.dortatix.drawmindmaps.auxiliary;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dortatix.drawingsketch.VectorDrawableView;
import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.db.AppDatabase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnZipTask extends AsyncTask<File, String, Void> {

	private static final int BUFFER_SIZE = 4096;

	private ProgressDialog pd;
	private Context mContext;
	private String toast_msg;
	private final Utils.PerformAction performAction;

	private static final String STEP1 = "step1";
	private static final String STEP2 = "step2";

	public UnZipTask(Context context, Utils.PerformAction performAction) {
        mContext = context;
		this.performAction = performAction;
    }

    protected void onPreExecute() {
        super.onPreExecute();
		toast_msg = "";
		pd = new ProgressDialog(mContext);
        pd.setTitle(mContext.getString(R.string.dlg_restore_backup));
        pd.setMessage(mContext.getString(R.string.dlg_restore_backup_loading));
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(true);
        pd.show();
    }

    @Override
    protected Void doInBackground(File... files) {
		// Only the first argument is used, so callers must pass at least one file.
		File inputFile = files[0];
		ZipFile zipFile;
		int size;
		try {
			// The archive is opened only to count its entries for the progress maximum; on failure
			// the restore still runs, with a maximum of 0 and the error placed first in the toast.
			zipFile = new ZipFile(inputFile);
			size = zipFile.size();
			zipFile.close();
		} catch (IOException e) {
			toast_msg = "Error counting backup files: " ;
			toast_msg += '[' + e.getMessage() + "]. ";
			size = 0;
		}
		// Existing data is removed before extraction, so a restore replaces data instead of
		// merging it; the null filter also clears the database in DB mode.
		clearFiles(null);

		publishProgress(STEP1, String.format(Utils.LCLFMT, "%d", size) ,inputFile.getName());

		try {
			File folder = new File(Utils.getRootPath());
			long t = System.currentTimeMillis();
			try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(inputFile))) {
				ZipEntry zipEntry;
				int counter = 0;
				while ((zipEntry = zipInputStream.getNextEntry()) != null) {
					publishProgress(STEP2, String.format(Utils.LCLFMT, "%d", counter++));
					String name = zipEntry.getName();
					// skip entries that would end up outside the restore folder
					if (!new File(folder, name).getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
						continue;
					if (zipEntry.isDirectory()) {
						// A directory entry gets the entry's timestamp whether or not the folder
						// already existed, since mkdirs returns the File either way.
						mkdirs(folder, name).setLastModified(zipEntry.getTime());
					} else {
						// Parent folders are created before writing, because an archive may hold a
						// file without a separate entry for its directory.
						String dir = dirpart(name);
						if (dir != null)
							mkdirs(folder, dir);
						extractFile(zipInputStream, folder, name, zipEntry.getTime());
					}
				}
			} catch (IOException e) {
				// A read error stops extraction at that entry, but the thumbnail passes below
				// still run over whatever was already written.
				e.printStackTrace();
				toast_msg = "Error restore backup: ";
				toast_msg += '[' + e.getMessage() + "]. ";
			}

			List<String> collector = new ArrayList<>();
			List<String> listFiles = com.dortatix.drawmindmaps.data.Mindmap.getMindmapsListFiles();
			publishProgress(STEP1, String.valueOf(listFiles.size()), "Collecting topics...");
			int i = 0;
			for (String filepart : listFiles) {
				com.dortatix.drawmindmaps.data.Mindmap mindmap = com.dortatix.drawmindmaps.data.Mindmap.loadFiles(filepart);
				if (mindmap != null && mindmap.main_topic != null) {
					final String idMain = mindmap.main_topic.id;
					// The callback receives each topic and the collector; it queues a base path
					// only when the layout exists and the thumbnail does not, so existing
					// thumbnails are not regenerated.
					mindmap.main_topic.collectIterative((t1, list) -> {
						String basemain_topic_id = Utils.getFilenameBase(idMain, t1.id, Utils.PATH_IMG, false);
						if (new File(Utils.getFilenameSuffix(basemain_topic_id, Utils.FILETYPE_LAYOUT)).exists()
								&& !new File(Utils.getFilenameSuffix(basemain_topic_id, Utils.FILETYPE_THUMBNAIL)).exists()) {
							list.add(basemain_topic_id);
						}
					}, collector);
				}
				publishProgress(STEP2, String.valueOf(++i));
			}

			publishProgress(STEP1, String.format(Utils.LCLFMT, "%d", collector.size()), "Generating thumbnails...");
			i = 0;
			for (String basePath : collector) {
				VectorDrawableView.batchGenerateThumbs(mContext, basePath);
				publishProgress(STEP2, String.format(Utils.LCLFMT, "%d", ++i));
			}

			// Elapsed time is reported in whole seconds by integer division, for example 2500 ms
			// gives 2.
			t = System.currentTimeMillis() - t;
			toast_msg += String.format(Utils.LCLFMT, "%s \"%s\" %s %d %s.",
					mContext.getResources().getText(R.string.toast_backup_p1).toString(),
					inputFile,
					mContext.getResources().getText(R.string.toast_backup_p2).toString(),
					t/1000, mContext.getResources().getText(R.string.toast_backup_p3).toString());
		} catch (Exception e) {
			// An unexpected failure replaces toast_msg, dropping any earlier messages.
			toast_msg = "Error on restore backup: " ;
			toast_msg += '[' + e.getMessage() + "]. ";
		}

        return null;
    }

    protected void onProgressUpdate(String... data) {
        super.onProgressUpdate(data);
		String cmd = data[0];
		int val = Utils.StrToInt(data[1],0);
		// Every STEP1 call passes three values, so data[2] is present here.
		if (cmd.equals(STEP1)) {
            pd.setIndeterminate(false);
            pd.setProgress(0);
			pd.setMax(val);
            pd.setMessage(data[2]);
        } else if (cmd.equals(STEP2))
			pd.setProgress(val);
    }

    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
		pd.dismiss();
		if (toast_msg.compareTo("") != 0) {
			Toast.makeText(mContext, toast_msg, Toast.LENGTH_LONG).show();
		}

		// In DB mode the callback is handed to ConvertToDbTask instead of running here.
		if (Utils.DEBUG_DATA_SOURCE_DB)
			new ConvertToDbTask(mContext, performAction).execute();
		else if (performAction != null)
			performAction.action();
    }

	/**
	 * Because && binds tighter than ||, the last test matches any .json file whose path contains
	 * "_fav".
	 */
	public static FileFilter infoFiles = pathname -> {
		String name = pathname.getName();
		return name.equals("topics.json") || name.equals("topics_info.txt") || name.equals("topics_ext.txt")
				|| pathname.getAbsolutePath().contains("_fav") && name.endsWith(".json");
	};

	/**
	 * The filter picks what to delete: directories pass so that deletion recurses into them, while
	 * thumbnails, vectors, layouts, svg files and img_ png or pngmeta files are kept; a directory
	 * that still holds kept files fails to delete and is only logged.
	 */
	public FileFilter ff1 = pathname -> {
		if (pathname.isDirectory())
			return true;
		String name = pathname.getName();
		return !(name.endsWith("_thumb.png") || name.endsWith(".vector") || name.endsWith(".layout") || name.endsWith(".svg")
				|| name.startsWith("img_") && name.endsWith("_pngmeta.txt") || name.startsWith("img_") && name.endsWith(".png"));
	};

	/**
	 * The database is cleared only for a null filter in DB mode, while _bin and _clipboard are
	 * always emptied whatever filter is given.
	 */
	public static void clearFiles(FileFilter filter) {
		if (Utils.DEBUG_DATA_SOURCE_DB && filter == null)
			AppDatabase.clearDB();
		File[] listFiles = com.dortatix.drawmindmaps.data.Mindmap.getMindmapsList();
		for (File folder : listFiles)
			delete(folder, filter);
		delete(new File(Utils.getRootPath() + "_favs"), filter);

		delete(new File(Utils.getRootPath() + "_bin"), null);
		delete(new File(Utils.getRootPath() + "_clipboard"), null);
    }

	/**
	 * Deletion is depth-first, so children go before their parent and File.delete can remove the
	 * then-empty folder; the top-level f is deleted even when the filter would reject it.
	 */
	private static void delete(File f, FileFilter filter) {
		if (f.isDirectory()) {
			for (File c : f.listFiles(filter))
				delete(c, filter);
		}
		if (!f.delete()) {
			Log.d("MyApp", "Error delete files: [" + f + "]. ");
		}
	}

	/**
	 * read returns -1 at the end of the current entry, not of the whole archive, so only this
	 * entry is copied.
	 */
	private void extractFile(ZipInputStream in, File outdir, String name, long dt) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(outdir, name)))) {
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
		// The timestamp is set after the stream closes, so the write cannot overwrite it.
		new File(outdir, name).setLastModified(dt);
	}

	private File mkdirs(File outdir,String path) {
		File d = new File(outdir, path);
		if( !d.exists() )
			d.mkdirs();
		return d;
	}

	/**
	 * For example "a/b/c.png" gives "a/b", and a top-level "x.png" gives null.
	 */
	private String dirpart(String name) {
		int s = name.lastIndexOf(File.separatorChar);
		return s == -1 ? null : name.substring(0, s);
	}

}
