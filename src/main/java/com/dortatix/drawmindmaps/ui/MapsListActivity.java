/*
 * Shows the saved mind maps as a grid of thumbnails and returns the chosen map's id to the calling
 * activity. The id travels in the extra "com.dortatix.drawmindmaps.EXTRA_MAIN_ID" with RESULT_OK.
 * A thumbnail click goes through actionLoad to close, and the new-map button sends "new" the same
 * way. onResume reloads the list each time. Backup and restore run only after a write-permission
 * check, under request codes 2 and 5, which onRequestPermissionsResult maps back to runZipTask and
 * restoreBackup. Which menu items appear depends on the "ExtendedFunctions" preference and the
 * debug info level.
 */
package com.dortatix.drawmindmaps.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.auxiliary.CloudSync;
import com.dortatix.drawmindmaps.auxiliary.ConvertToDbTask;
import com.dortatix.drawmindmaps.auxiliary.UnZipTask;
import com.dortatix.drawmindmaps.auxiliary.ZipTask;
import com.dortatix.drawmindmaps.data.Mindmap;
import com.dortatix.drawmindmaps.db.AppDatabase;
import com.dortatix.drawmindmaps.db.Topic;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class MapsListActivity extends AppCompatActivity {

    @BindView(R.id.recyclerView) RecyclerView mRecyclerView;
    @BindView(R.id.pg2) ProgressBar progressBar;

    private SharedPreferences prefs;
    /**
     * Package-private; its column count also sets the grid width below.
     */
    ThumbsAdapter thumbsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mmapslist_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ButterKnife.bind(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // actionLoad is the item-click callback, so a tapped thumbnail closes this screen with
        // that map's id.
        thumbsAdapter = new ThumbsAdapter(this, this::actionLoad, null);
        // The grid takes its column count from the adapter, so the layout and the adapter agree on
        // columns.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, thumbsAdapter.noOfColumns);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(thumbsAdapter);

        // The flag is written only when the key is absent, so an existing value is never
        // overwritten.
        if (!prefs.contains("Help4AlreadyDisplayed")) {
            prefs.edit().putBoolean("Help4AlreadyDisplayed", true).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt on every resume, so maps added or removed while this screen was
        // hidden show up.
        refreshList();
    }

    public void refreshList() {
        List<String> files = Mindmap.getMindmapsList2();
        thumbsAdapter.setDataSet(files);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mmlist_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Backup and restore show only with extended functions on. The maintenance and debug items
        // need debug level 3 or higher, and sync is always hidden.
        int debugLevel = Utils.readDebugInfoLevel(prefs);
        boolean extended_functions = prefs.getBoolean("ExtendedFunctions", false);

        menu.findItem(R.id.action_backup).setVisible(extended_functions);
        menu.findItem(R.id.action_restore_backup).setVisible(extended_functions);
        menu.findItem(R.id.action_convert_to_db).setVisible(debugLevel >= 3);
        menu.findItem(R.id.action_clear_all).setVisible(debugLevel >= 3);
        menu.findItem(R.id.action_clear_files).setVisible(debugLevel >= 3);
        menu.findItem(R.id.clean_files).setVisible(debugLevel >= 3);
        menu.findItem(R.id.action_debug_print).setVisible(debugLevel >= 3);
        menu.findItem(R.id.action_sync).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_sync:
                progressBar.setVisibility(View.VISIBLE);
                // The completion callback is wrapped in runOnUiThread, so the progress bar and
                // toast change on the UI thread whichever thread reports back.
                CloudSync.syncAllMindmaps(this, (msg, debug_info) -> runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }));
                return true;
            case R.id.action_backup:
                actionBackup();
                return true;
            case R.id.action_restore_backup:
                actionRestoreBackup();
                return true;
            case R.id.action_clear_all: {
                new AlertDialog.Builder(this)
                        .setTitle("Warning!")
                        .setMessage("Do you want to clear all mindmaps?")
                        .setPositiveButton("Yes", (dialog, which) -> {
                            // The clear runs on the UI thread, and the list is refreshed right
                            // after so the grid matches the files.
                            UnZipTask.clearFiles(null);
                            refreshList();
                        })
                        .setNegativeButton("No", null)
                        .create().show();
                return true;
            }
            case R.id.action_clear_files: {
                new AlertDialog.Builder(this)
                        .setTitle("Warning!")
                        .setMessage("Do you want to clear unnecessary files?")
                        .setPositiveButton("Yes", (dialog, which) -> {
                            progressBar.setVisibility(View.VISIBLE);
                            // The file cleanup runs in the background. Only the toast and
                            // progress-bar changes are posted back to the UI thread.
                            AsyncTask.execute(() -> {
                                UnZipTask.clearFiles(UnZipTask.infoFiles);
                                runOnUiThread(() -> {
                                    Toast.makeText(this, "complete", Toast.LENGTH_LONG).show();
                                    progressBar.setVisibility(View.GONE);
                                });
                            });
                        })
                        .setNegativeButton("No", null)
                        .create().show();
                return true;
            }
            case R.id.action_convert_to_db: {
                test_action1();
                return true;
            }
            case R.id.action_debug_print: {
                // All topics are loaded on the UI thread and logged under tag "MyApp", one line
                // each, between start and end markers.
                List<Topic> topics = AppDatabase.getAppDatabase().topicDAO().DEBUGloadAll();
                StringBuilder sb = new StringBuilder();
                sb.append("---start---\n");
                for (Topic topic : topics) {
                    sb.append(topic.toString()).append("\n");
                }

                sb.append("---end---\n");
                Log.d("MyApp", sb.toString());
                return true;
            }
            case R.id.clean_files: {
                cleanFiles();
                return true;
            }
            // The Up arrow finishes without calling setResult, so the caller gets the default
            // RESULT_CANCELED.
            case android.R.id.home: {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.btn_new)
    @SuppressWarnings("unused")
    void actionNew() {
        // The literal "new" is returned in place of a map id.
        close("new");
    }

    private void test_action1() {

        new ConvertToDbTask(this, null).execute();
    }

    /**
     * Builds a report and shows it in a dialog. The first line is the file count, then one line
     * per map from its main topic's cleanFiles result. Maps that fail to load are skipped, so 3
     * files with one unreadable give "total: 3" and two report lines. Everything runs on the UI
     * thread.
     */
    private void cleanFiles() {
        // first get a report on files
        List<String> files = Mindmap.getMindmapsListFiles();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Utils.LCLFMT, "total: %d\n", files.size()));

        // cycle over the files
        for (String file : files) {
            Mindmap mm = Mindmap.load(file);
            if (mm == null)
                continue;
            sb.append(String.format("%s\n", mm.main_topic.cleanFiles()));
        }

        new AlertDialog.Builder(this)
                .setTitle("Files info")
                .setMessage(sb.toString())
                .create().show();
    }

    private void close(String file) {
        Intent result = new Intent();
        // The calling activity reads this extra to learn which map to open; the value is a map id
        // or "new".
        result.putExtra("com.dortatix.drawmindmaps.EXTRA_MAIN_ID", file);
        setResult(RESULT_OK, result);
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is cancelled, is treated as a denial. Only
        // the first permission's result is checked. A grant under any request code other than 2 or
        // 5 does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 2: {
                    runZipTask();
                    break;
                }
                case 5: {
                    restoreBackup();
                    break;
                }
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_permission_request_title)
                    .setMessage(R.string.dlg_permission_request_text2)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }
    }

    private void actionBackup() {
        // Request code 2 is the one onRequestPermissionsResult maps back to runZipTask.
        Utils.checkWritePermission(this, 2,
                this::runZipTask);
    }
    private void runZipTask() {
        LinkedHashMap<Integer, String> popup_items2 = new LinkedHashMap<>();
        popup_items2.put(1, "Full archive");
        popup_items2.put(2, "Archive w/o thumbs");

        new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_title_backups)
                .setItems(popup_items2.values().toArray(new String[]{}),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The key, not the index, decides whether thumbnails are included.
                                // Key 1 gives true, and key 2 gives false; for example, which = 1
                                // gives key 2, an archive without thumbs.
                                int key = (int) (popup_items2.keySet().toArray())[which];
                                ZipTask zt = new ZipTask(MapsListActivity.this, key != 2); // 2 is 'Archive w/o thumbs'
                                zt.execute();
                            }
                        }).create().show();
    }

    private void actionRestoreBackup() {
        // Request code 5 is the one onRequestPermissionsResult maps back to restoreBackup.
        Utils.checkWritePermission(this, 5,
                this::restoreBackup);
    }

    private void restoreBackup() {
        // popup with list of available archives;
    {
        LinkedHashMap<File, String> map = new LinkedHashMap<>();

        File folder = new File(Utils.getExternalPath(Utils.PATH_BACKUP_FOLDER));
        // filter *.zip
        File files[] = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".zip");
            }
        });

        // listFiles returns null when the folder is missing or cannot be read, so that case and an
        // empty folder both end with the same toast.
        if (files == null || files.length == 0) {
            Toast.makeText(getBaseContext(), R.string.toast_no_backups, Toast.LENGTH_LONG).show();
            return;
        }

        // sort files by last modified, descending
        Arrays.sort(files, (f1, f2) -> Long.valueOf(f2.lastModified()).compareTo(f1.lastModified()));
        for (File file : files) {
            StringBuilder s = new StringBuilder();
            s.append(file.getName());
            s.append(" - ");
            // Each label reads "name - size", with the size in human-readable units.
            s.append(Utils.humanReadableByteCount(file.length()));
            map.put(file, s.toString());
        }

        new AlertDialog.Builder(this).setTitle(R.string.dlg_title_backups)
                .setItems(map.values().toArray(new String[]{}),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The LinkedHashMap keeps the files in the same order as the
                                // labels shown, so the index picks the matching archive.
                                File file = (File) (map.keySet().toArray())[which];
                                // refreshList is passed so the grid reloads once the archive has
                                // been unpacked.
                                UnZipTask utk = new UnZipTask(MapsListActivity.this, MapsListActivity.this::refreshList);
                                utk.execute(file);
                            }
                        }).create().show();
    }

    }

    /**
     * The adapter hands over the tapped map's id, which becomes the activity result.
     */
    private void actionLoad(String mainID) {
        close(mainID);
    }
}
