/*
 * Renders a mind map into one large PNG without holding the whole image in memory. The background
 * step draws the map tile by tile into a single reused bitmap and saves each tile as a numbered
 * PNG in the temp folder. It then streams those tiles, row by row, into the target file with PNGJ.
 * onPreExecute shows a non-cancelable horizontal progress dialog, and publishProgress feeds it a
 * message and a percent: 0–20 while tiling, 20–100 while stitching. onPostExecute dismisses the
 * dialog, shows the toast, registers the file with the media scanner on success and offers a
 * snackbar to open it.
 */
package com.dortatix.drawmindmaps.auxiliary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.ChunkLoadBehaviour;

import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.data.Topic;
import com.dortatix.drawmindmaps.sketch.NetworkView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * doInBackground runs on a worker thread; toast_msg and export_ok, which it sets, are read by
 * onPostExecute on the UI thread after it returns.
 */
public class ExportPNGTask extends AsyncTask<Void, String, Void> {

    private String filename_tgt_img;
    private Context context;
    private final Topic main_topic;
    private final int drawThumbs;
    private final NetworkView view;
    private ProgressDialog pd;
    private String toast_msg;
    private boolean export_ok;
    /**
     * The view size passed to adjust_bm and used as the clip rectangle for drawTopics; it is not
     * the tile size.
     */
    private int width;
    private int height;
    private NetworkView.RenderNetwork renderNetwork;


    public ExportPNGTask(Context context,
                         NetworkView view,
                         Topic main_topic,
                         String expfile,
                         int drawThumbs,
                         int width,
                         int height,
                         NetworkView.RenderNetwork renderNetwork) {
        this.context = context;
        this.main_topic = main_topic;
        this.filename_tgt_img = expfile;
        this.drawThumbs = drawThumbs;
        this.width = width;
        this.height = height;
        this.renderNetwork = renderNetwork;
        this.view = view;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        toast_msg = "";
        pd = new ProgressDialog(context);
        String msg = context.getResources().getText(R.string.dialog_export_step0).toString();

        pd.setMessage(msg);
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(false);
        pd.setMax(100);
        pd.show();
    }


    @Override
    protected Void doInBackground(Void... voids) {

        long elapsed1, elapsed2;
        // Upper bound for a tile edge in map units; each axis of the map extent is split into
        // ceil(extent / 1000) parts.
        int cols = 1000;

        elapsed1 = 0;
        elapsed2 = 0;

        long startTime = System.currentTimeMillis();
        String internalPath = Utils.getInternalPath(Utils.PATH_TEMP, context) + File.separator;

        int ROWS_PICTURE = 0;
        int COLUMNS_PICTURE = 0;
        int BIG_COLUMNS_SIZE = 0;
        int BIG_ROWS_SIZE = 0;
        int SMALL_COLUMNS_SIZE = 0;
        int SMALL_ROWS_SIZE = 0;

        Bitmap tmpImage;
        Canvas canvas;


        try {
            RectF net_size = new RectF(Float.POSITIVE_INFINITY,
                    Float.POSITIVE_INFINITY,
                    Float.NEGATIVE_INFINITY,
                    Float.NEGATIVE_INFINITY);

            main_topic.getBounds(net_size);
            // For example, a map 2500 units tall gives ROWS_PICTURE = ceil(2.5) = 3 and
            // BIG_ROWS_SIZE = (int)(2500 / 3) = 833, so tiles stay within 1000 pixels a side and
            // all share one size, which the stitch step requires.
            ROWS_PICTURE = (int) Math.ceil((net_size.bottom - net_size.top) / cols);
            COLUMNS_PICTURE = (int) Math.ceil((net_size.right - net_size.left) / cols);
            BIG_ROWS_SIZE = (int) ((net_size.bottom - net_size.top) / ROWS_PICTURE);
            BIG_COLUMNS_SIZE = (int) ((net_size.right - net_size.left) / COLUMNS_PICTURE);
            SMALL_ROWS_SIZE = BIG_ROWS_SIZE;
            SMALL_COLUMNS_SIZE = BIG_COLUMNS_SIZE;

            // One bitmap serves every tile; it is erased after each save instead of being
            // reallocated.
            tmpImage = Bitmap.createBitmap(BIG_COLUMNS_SIZE, BIG_ROWS_SIZE, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(tmpImage);

            // #1.1. RENDER TILES
            for (int row = 0; row < ROWS_PICTURE + 1; row++) {

                for (int col = 0; col < COLUMNS_PICTURE + 1; col++) {
                    String txt = context.getResources().getText(R.string.dialog_export_step1_print).toString();

                    // Maps the tile phase onto 0–20 percent: with 4×4 tiles, row 1 col 2 gives (1
                    // + 2/4) × 20 / 4 = 7.5, which "%.0f" formats as "8".
                    double rrrr =  (double) (row + 0.0 + (0.0 + col)/(double) (COLUMNS_PICTURE + 1)) * 20.0 / (ROWS_PICTURE + 1);

                    publishProgress(String.format(Utils.LCLFMT, "%s: %d/%d", txt, row + 1, ROWS_PICTURE + 1),
                            String.format(Utils.LCLFMT, "%.0f", rrrr));


                    // Painted white first so each tile has an opaque white background rather than
                    // the transparent erase color.
                    canvas.drawColor(Color.WHITE);
                    int left = (int) (net_size.left + SMALL_COLUMNS_SIZE * col - SMALL_COLUMNS_SIZE / 2);
                    int top = (int) (net_size.top + SMALL_ROWS_SIZE * row - SMALL_ROWS_SIZE / 2);
                    // define original point for bitmap
                    float x = NetworkView.adjust_bm(0.0f,
                            left,
                            1.0f,
                            width);
                    float y = NetworkView.adjust_bm(0.0f,
                            top,
                            1.0f,
                            height);

                    NetworkView.drawTopics(canvas, main_topic, x, y, 1.0f, drawThumbs, new RectF(0, 0, width, height),
                            false, false, null, renderNetwork);

                    // render into intermediate file
                    String filename_0 = String.format(Utils.LCLFMT, "%s%03d-%03d.png", internalPath, row, col);
                    FileOutputStream out = new FileOutputStream(filename_0);
                    tmpImage.compress(Bitmap.CompressFormat.PNG, 90, out);

                    out.close();
                    tmpImage.eraseColor(Color.TRANSPARENT);
                }
            }


            // Detaches and frees the tile bitmap before stitching, so its memory is released while
            // the PNG streams are open.
            canvas.setBitmap(null);
            tmpImage.recycle();


            elapsed1 = System.currentTimeMillis() - startTime;
            startTime = System.currentTimeMillis();

            // Tile 0-0 supplies the pixel format and size that every tile must match; the target
            // is (COLUMNS_PICTURE + 1) tiles wide and (ROWS_PICTURE + 1) tiles tall.
            String path = String.format(Utils.LCLFMT, "%s%03d-%03d.png", internalPath, 0, 0);
            PngReader pngr0 = new PngReader(new File(path));
            ImageInfo imgInfo0 = pngr0.imgInfo;
            PngReader[] pngr = new PngReader[COLUMNS_PICTURE + 1];
            ImageInfo imi = new ImageInfo(imgInfo0.cols * (COLUMNS_PICTURE + 1),
                    imgInfo0.rows * (ROWS_PICTURE + 1),
                    imgInfo0.bitDepth, imgInfo0.alpha, imgInfo0.greyscale, imgInfo0.indexed);
            int currentRead = 0;

            String filename_tgt_img = this.filename_tgt_img;
            // The third argument lets the writer overwrite an existing target file.
            PngWriter png_writer = new PngWriter(new File(filename_tgt_img), imi, true);
            // copy PNG metadata
            png_writer.copyChunksFrom(pngr0.getChunksList(), 65);
            pngr0.end();
            ImageLineInt tiledLine = new ImageLineInt(imi);
            ImageLineInt line;

            // Each tile row forms a band: its tiles are opened together and read one scanline at a
            // time, so only one band's readers are open at once.
            for (int row = 0; row < ROWS_PICTURE + 1; row++) {

                // put zeros
                Arrays.fill(tiledLine.getScanline(), 0);

                // open tile-PNG files
                for (int col = 0; col < COLUMNS_PICTURE + 1; col++) {
                    String fname = String.format(Utils.LCLFMT, "%s%03d-%03d.png", internalPath, row, col);
                    pngr[col] = new PngReader(new File(fname));
                    pngr[col].setChunkLoadBehaviour(ChunkLoadBehaviour.LOAD_CHUNK_NEVER);

                    // A tile of another size or format would misalign the copy offsets, so it
                    // aborts the export through the catch below.
                    if (!pngr[col].imgInfo.equals(imgInfo0)) {
                        throw new RuntimeException("different tile ? " + pngr[col].imgInfo);
                    }
                }

                int prev_percent = -1;
                for (int nrow = 0; nrow < imgInfo0.rows; nrow++) {

                    // Progress is checked every 100 scanlines and posted only when the integer
                    // percent changes; band 1 of 4 at half its rows gives (1 + 0.5) / 4 × 0.8 +
                    // 0.2 = 0.5, i.e. 50.
                    if ((nrow + 1) % 100 == 0) {
                        String rst = context.getResources().getText(R.string.dialog_export_step2_stitch).toString();
                        double rrrr =  (double) (row + 0.0 + (0.0 + nrow)/(double) imgInfo0.rows)
                                / (ROWS_PICTURE + 1) * 0.8 + 0.2;
                        int percent = (int)(rrrr * 100.0);

                        if (percent != prev_percent) {
                            publishProgress(String.format(Utils.LCLFMT, "%s: %d/%d", rst, row + 1, ROWS_PICTURE + 1),
                                    String.format(Utils.LCLFMT, "%d", percent));
                            prev_percent = percent;
                        }
                    }


                    // read whole row
                    for (int col = 0; col < COLUMNS_PICTURE + 1; col++) {
                        line = (ImageLineInt) pngr[col].readRow(nrow);
                        // Each tile's scanline lands at col × its length, which places the tiles
                        // side by side in the wide output line.
                        System.arraycopy(line.getScanline(), 0, tiledLine.getScanline(),
                                col * line.getScanline().length, line.getScanline().length);
                    }

                    // write to the target PNG
                    png_writer.writeRow(tiledLine, currentRead++);
                }

                for (int col = 0; col < COLUMNS_PICTURE + 1; col++) {
                    pngr[col].end();
                }
            }

            png_writer.end();
            export_ok = true;

            elapsed2 = System.currentTimeMillis() - startTime;

        } catch (Exception ex1) {
            // On failure export_ok stays false and this message is reused by the toast and the
            // snackbar.
            toast_msg = "Error on export PNG: [" + ex1.getMessage() + "]. ";
        }

        // Runs after success and failure alike, so the tile files are cleared either way.
        Utils.deleteDir(new File(internalPath));

        // The tiling and stitching times in seconds are always appended, so toast_msg is never
        // empty and the toast in onPostExecute is always shown.
        toast_msg += String.format(Utils.LCLFMT, "%d + %d", elapsed1 / 1000, elapsed2 / 1000);

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        // values[0] is the message and values[1] a whole-number percent string, which is why both
        // publishProgress calls format it without decimals.
        pd.setMessage(values[0]);
        pd.setProgress(Integer.parseInt(values[1]));
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        pd.dismiss();
        if (toast_msg.compareTo("") != 0) {
            Toast.makeText(context, toast_msg, Toast.LENGTH_LONG).show();
        }

        if (export_ok) {
            galleryAddPic();
        }


        String snack_msg = export_ok ? "Export complete" : toast_msg;
        Snackbar snackbar = Snackbar.make(view, snack_msg, Snackbar.LENGTH_LONG);
        // On failure the action text is null, so the snackbar shows no button.
        snackbar.setAction(export_ok ? "Open" : null, view1 -> {
            File file = new File(filename_tgt_img);
            Uri apkURI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = context.getPackageName() + ".provider";
                apkURI = FileProvider.getUriForFile(context, authority, file);
            } else {
                apkURI = Uri.fromFile(file);
            }
            // NEW_TASK lets the viewer start even when context is not an Activity; the grant lets it read the uri.
            Intent intent = new Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .setDataAndType(apkURI, "image/*")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "Complete Action using.."));
        });
        snackbar.show();

        super.onPostExecute(aVoid);
    }

    /**
     * Asks the media scanner to index the exported file so gallery apps can list it; it does
     * nothing when no target path was given.
     */
    private void galleryAddPic() {
        if (filename_tgt_img != null) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(filename_tgt_img);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        }
    }
}
