/*
 * Records an uncaught crash and offers it at the next start. uncaughtException builds a report
 * from the OS release, the device maker and model, the thread name and the stack trace, and writes
 * it as UTF-8 to a private file before handing the crash to the earlier handler.
 * retrieveLastErrorReport reads that file back, deletes it, and shows a dialog whose confirm
 * button shares the text through a plain-text send chooser. The constructor captures whatever
 * default handler is set at that moment, so it must run before this handler is installed as the
 * default.
 */
package com.dortatix.drawmindmaps;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps the report of an uncaught crash in the app's files folder and hands the crash on to the
 * handler that was in place before. At the next start retrieveLastErrorReport offers the report
 * to be sent, and removes it either way.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Resolved inside the app's files folder; openFileOutput writes there and getFilesDir points
     * to the same folder, which is how the writer and the reader meet.
     */
    static final String REPORT_FILE = "stack.trace";

    /**
     * Null when no default handler was set at construction, which the null check before delegating
     * covers.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final Activity app;

    public TopExceptionHandler(Activity app) {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        // Gives a header such as "Android <release>, <maker> <model>", then "Thread main", a blank
        // line and the trace.
        String report = "Android " + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Thread " + t.getName() + "\n\n" + trace;
        // MODE_PRIVATE overwrites the file, so only the latest crash is kept; a failed write is
        // swallowed so that the crash is still passed on below.
        try (FileOutputStream out = app.openFileOutput(REPORT_FILE, Activity.MODE_PRIVATE)) {
            out.write(report.getBytes("UTF-8"));
        } catch (Exception ignored) {}

        // Passing the crash on lets the earlier handler end the process as it would have without
        // this one.
        if (defaultHandler != null) defaultHandler.uncaughtException(t, e);
    }

    public static void retrieveLastErrorReport(final Activity activity) {
        final File file = new File(activity.getFilesDir(), REPORT_FILE);
        if (!file.exists()) return;

        final String report;
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length and filled by one read; Math.max stops a -1
            // end-of-stream result from becoming a negative length.
            byte[] bytes = new byte[(int) file.length()];
            int read = in.read(bytes);
            report = new String(bytes, 0, Math.max(read, 0), "UTF-8");
        } catch (Exception e) {
            // An unreadable report is removed so it is not offered again at every start.
            file.delete();
            return;
        }
        // Deleting before the dialog means cancelling, or never answering, drops the report for
        // good.
        file.delete();

        new AlertDialog.Builder(activity)
                .setTitle(R.string.dlg_title_warning)
                .setMessage(R.string.dlg_crash_report)
                .setPositiveButton(R.string.dlg_btn_confirm, (dialog, which) -> {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " crash report");
                    send.putExtra(Intent.EXTRA_TEXT, report);
                    activity.startActivity(Intent.createChooser(send, null));
                })
                .setNegativeButton(R.string.dlg_btn_cancel, null)
                .show();
    }
}
