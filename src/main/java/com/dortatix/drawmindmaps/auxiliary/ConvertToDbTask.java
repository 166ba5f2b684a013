package com.dortatix.drawmindmaps.auxiliary;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.data.Mindmap;
import com.dortatix.drawmindmaps.data.Topic;
import com.dortatix.drawmindmaps.db.AppDatabase;
import com.dortatix.drawmindmaps.db.FavTopic;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Rebuilds the database from the mindmap and favourite-topic files while showing a progress
 * dialog; the tables are emptied before any file is read.
 */
public class ConvertToDbTask extends AsyncTask<Void, Integer, Void> {

    private final Utils.PerformAction performAction;

    /**
     * Held weakly so the task does not keep the context alive; when the context is gone, the
     * dialog and toast are skipped.
     */
    private WeakReference<Context> contextRef;
    private ProgressDialog pd;

    public ConvertToDbTask(Context context, Utils.PerformAction performAction){
        this.contextRef = new WeakReference<>(context);
        this.performAction = performAction;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        Context context = contextRef.get();
        if( context != null) {
            pd = new ProgressDialog(context);
            pd.setTitle("Convert to DB");
            pd.setMessage("Converting");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIndeterminate(false);
            pd.show();
        }
    }


    @Override
    protected Void doInBackground(Void... voids) {
        // Clearing first makes the result a replacement of the database contents, not a merge.
        AppDatabase.getAppDatabase().clearAllTables();

        List<String> mindmapsListFiles = Mindmap.getMindmapsListFiles();

        int counter = 0;
        // Progress is sent as (total, done) so the dialog's maximum is set before any step; 5
        // files give 5/0, then 5/1 up to 5/5.
        Integer[] progress = {mindmapsListFiles.size(),0};
        publishProgress(progress);

        for (String path : mindmapsListFiles) {
            Mindmap map = Mindmap.loadFiles(path);
            if (map != null) {
                Log.d("MyApp", map.toString());
                // Fully qualified because the imported Mindmap is the file-based class.
                com.dortatix.drawmindmaps.db.Mindmap.writeDB(map, true);
            } else {
                Log.d("MyApp", "Error on loading: " + path);
            }

            // Counted even when loading failed, so the bar still reaches the total.
            Integer[] progress2 = {mindmapsListFiles.size(), ++counter};
            publishProgress(progress2);
        }


        List<Topic.FavTopic> list = Topic.FavTopic.loadListFiles();
        for(Topic.FavTopic topic : list){
            Log.d("MyApp", topic.toString());
            FavTopic.writeDB(topic);
        }

        UnZipTask.clearFiles(UnZipTask.infoFiles);
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values){
        super.onProgressUpdate(values);
        if(pd != null) {
            if (values.length > 0)
                pd.setMax(values[0]);
            if (values.length > 1)
                pd.setProgress(values[1]);
        }
    }

    @Override
    protected void onPostExecute(Void v){
        super.onPostExecute(v);

        Log.d("MyApp","Convert File to DB" + " completed!");
        Context context = contextRef.get();
        if(context != null) {
            Toast.makeText(context, "Convert File to DB" + " completed!", Toast.LENGTH_LONG).show();
        }

        if(performAction != null){
            // Runs before the dialog is dismissed.
            performAction.action();
        }
        if(pd != null){
            pd.dismiss();
        }
    }

}
