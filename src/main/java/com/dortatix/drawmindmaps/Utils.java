/*
 * Collects the app's shared constants and static helpers. File-type suffix codes and location
 * codes are turned into concrete paths by getFilenameSuffix, getFilenameBase, getExternalPath and
 * getInternalPath, all under the root folder that checkMainDir stores in cur_root_dir. Static
 * fields such as cur_root_dir, dpi, density, back_bm and the clipboard topic are process-wide
 * state read by many helpers, and dpi, density, external_dir and internal_dir are never assigned
 * here, so they must hold values before the path and drawing helpers run. Other helpers build
 * color pickers, preference-backed shape buttons, permission and expiry dialogs and square
 * thumbnails, and do small file, gzip, date and number-formatting jobs. A Gson type adapter
 * factory lets list fields accept either a JSON array or a single value.
 */
package com.dortatix.drawmindmaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.dortatix.drawmindmaps.auxiliary.CloudSync;
import com.dortatix.drawmindmaps.data.Mindmap;
import com.dortatix.drawmindmaps.data.Topic;
import com.dortatix.drawmindmaps.ui.MindMapActivity;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;
import com.onegravity.colorpicker.ExtendedColorPickerListener;
import com.onegravity.colorpicker.SetColorPickerListenerEvent;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.xdty.preference.colorpicker.ColorPickerDialog;
import org.xdty.preference.colorpicker.ColorPickerSwatch;



/** Some static variables and service functions.
 */
public class Utils
    {
    public static final String LOG_TAG2 = "MyApp2";
    public static final String LOG_TAG = "MyApp";  //the main tag

    public static final boolean DEBUG_BUILD = false;

    /**
     * File-type codes read by getFilenameSuffix to choose a suffix. FILETYPE_BITMAP has the value
     * 3, the same as PATH_IMG, so when it is passed to getFilenameBase that method builds an img_
     * path, as drawThumb4 and filterMaps2Attach do.
     */
    public static final int FILETYPE_VECTOR=1;
    public static final int FILETYPE_LAYOUT=2;
    public static final int FILETYPE_BITMAP=3;
    public static final int FILETYPE_THUMBNAIL=4;
    public static final int FILETYPE_EMPTY=5; //no type, just a filename
    public static final int FILETYPE_PNGMETA=6;
    public static final int FILETYPE_JSON=7;
    public static final int FILETYPE_SVG=8;
    public static final int FILETYPE_TOPIC=9;

    /**
     * Suffixes appended to a base name. For example, getFilenameSuffix("m", FILETYPE_THUMBNAIL)
     * yields "m_thumb.png" and FILETYPE_PNGMETA yields "m_pngmeta.txt".
     */
    public static final String SUFFIX_VECTOR=".vector";
    public static final String SUFFIX_LAYOUT=".layout";
    public static final String SUFFIX_DEVICE=".device";
    public static final String SUFFIX_DELETED_INFO_FILE =".deleted";
    public static final String SUFFIX_INDEX=".index";
    public static final String SUFFIX_PNGMETA="_pngmeta.txt";
    public static final String SUFFIX_SVG=".svg";
    public static final String SUFFIX_JSON=".json";
    public static final String SUFFIX_BITMAP=".png";
    public static final String SUFFIX_THUMB="_thumb.png";
    public static final String SUFFIX_TOPIC=".topic";
    public static final String PATH_IMG_PREFIX="img_";


    public static final int REQUEST_DRAWING_BOARD = 1;
    public static final int REQUEST_MMAP_LIST = 2;
    public static final int REQUEST_SETTINGS = 3;
    public static final int REQUEST_FAVS = 4;

    /**
     * Intent extra keys, prefixed with the package name so they do not clash with extras from
     * other packages.
     */
    public static final String MMAP_2OPEN = "com.dortatix.drawmindmaps.MMAP_2OPEN";
    public static final String TOPIC_IS_PARENT = "com.dortatix.drawmindmaps.TOPIC_IS_PARENT";
    public static final String TOPIC_IS_EXTERNAL = "com.dortatix.drawmindmaps.TOPIC_IS_EXTERNAL";
    public static final String IMG_FILENAME = "com.dortatix.drawmindmaps.IMG_FILENAME";
    public static final String THUMB_FILENAME = "com.dortatix.drawmindmaps.THUMB_FILENAME";

    public static final String PACKAGE_DRAWMINDMAP = "com.dortatix.drawmindmaps";
    public static final String PACKAGE_VECTORD = "com.dortatix.vectordrawing";
    public static final String PACKAGE_MINDMAPACTIVIIY = ".ui.MindMapActivity";
    public static final String PACKAGE_TESTSINGLEPATHRENDER = "com.dortatix.testsinglepathrender";
    public static final String PACKAGE_MAINACTIVITY = ".MainActivity";

    /**
     * Request codes passed to checkWritePermission and then to ActivityCompat.requestPermissions.
     * Android hands the same code back in the activity's permission-result callback.
     */
    public static final int PERMISSION_REQUEST_EXPORT_PNG = 1;
    public static final int PERMISSION_REQUEST_EXPORT_PDF = 2;
    public static final int PERMISSION_REQUEST_MAINDIR =3;
    public static final int PERMISSION_REQUEST_SETTINGS =4;
    public static final int PERMISSION_REQUEST_BACKUP_MAKE =2;
    public static final int PERMISSION_REQUEST_BACKUP_RESTORE =5;

    public static final String RESULT_CREATE_NEW_MAP="new";

    /**
     * Added to the HSV value channel by adjustBrightness. Through setTopicColor, -0.1 darkens
     * starred or checked topics by a tenth of full brightness.
     */
    public static final float BRIGHTNESS_COEFFICIENT = -0.1f;

    public static final String EXPIRE_DATE_STR = "2019-03-31";

    public static final int DEBUG_LEVEL_1_NOTHING = 1;
    public static final int DEBUG_LEVEL_3_MENUS = 3;
    public static final int DEBUG_LEVEL_5_TEXTS = 5;

    /**
     * Location codes. getFilenameBase handles the per-map files under the root, getExternalPath
     * handles shared storage and getInternalPath handles the cache directory. A method given a
     * code it does not handle returns an empty string.
     */
    public final static int PATH_MAIN = 1;
    public final static int PATH_IMG = 3; //also thumb
    public final static int PATH_TOPIC_JSON = 5;
    public final static int PATH_TOPIC_EXT_TXT = 6;
    public final static int PATH_TOPIC_INFO = 7;

    public final static int PATH_BACKUP = 9;
    public final static int PATH_TEMP = 10;
    public final static int PATH_BACK_IMG = 12;
    public final static int PATH_EXPORT_PNG = 14;
    public final static int PATH_BACKUP_FOLDER = 15;
    public final static int PATH_EXPORT_PDF = 16;
    public final static int PATH_MINDMAP_INDEX = 17;
    public final static int PATH_MINDMAP_DELTA = 18;

    /**
     * Root folder for all map data, set by checkMainDir to external_dir or internal_dir.
     * getRootPath, and through it every per-map path, reads this field, so checkMainDir has to run
     * first.
     */
    public static String cur_root_dir;
    public static String external_dir, internal_dir;

    /**
     * Fixed file names placed inside a map's own folder by getFilenameBase for PATH_TOPIC_JSON,
     * PATH_TOPIC_EXT_TXT and PATH_TOPIC_INFO.
     */
    public static final String FILENAME_TOPICS_JSON = "topics.json";
    public static final String FILENAME_TOPICS_EXT_TXT = "topics_ext.txt";
    public static final String FILENAME_TOPICS_INFO_TXT = "topics_info.txt";

    /**
     * A single shared Gson instance with default settings.
     */
    public static final Gson gson = new Gson();
    public static final Locale LCLFMT = Locale.ENGLISH; //locale-independent formatting


    /**
     * Cached background bitmap. clearBackBitmap recycles it and sets it back to null.
     */
    public static Bitmap back_bm=null;
    public static final String US_ASCII = "ISO-8859-1";
    public static final String FILENAME_DELTA = "delta";
    public static final String SERVICE_FOLDER_BIN = "_bin";
    /**
     * Numeric selectors paired with the folder names. clearBinFolder acts only when given
     * SERVICE_FOLDER_BIN_.
     */
    public static final int SERVICE_FOLDER_BIN_ = 1;
    public static final String SERVICE_FOLDER_CLIPBOARD = "_clipboard";
    public static final int SERVICE_FOLDER_CLIPBOARD_ = 2;
    public static final String SERVICE_FOLDER_COMPLETED = "_completed";
    public static final String SERVICE_FOLDER_FAVS = "_favs";
    public static final String STROKES_MIME_TYPE = "application/vectordrawingsketch-stream";
    /**
     * Resolve to "1.index" and "2.index".
     */
    public static final String index1Filename = "1" + Utils.SUFFIX_INDEX;
    public static final String index2Filename = "2"+ Utils.SUFFIX_INDEX;
    /**
     * Clipboard contents kept in static fields, so they live as long as the process and are shared
     * by every screen.
     */
    public static Topic clipboardTopic = null;
    public static RectF clipboardSelectionRect = null;
    public static final String FAV_DRAWING_NAME = "fav_sketch";
    /**
     * Keys into a topic's info property map. drawThumb4 reads thumbdpi and thumbratio through
     * Mindmap.getIntParam and getFloatParam.
     */
    public static final String TOPIC_INFO_PARAM_FILESIZE = "filesize";
    public static final String TOPIC_INFO_PARAM_DELETETIME = "deleteTime";
    public static final String TOPIC_INFO_PARAM_THUMBDPI = "thumbdpi";
    public static final String TOPIC_INFO_PARAM_THUMBRATIO = "thumbratio";
    public static final String TOPIC_INFO_PARAM_SYNC = "sync";
    public static final String TOPIC_INFO_PARAM_MINDMAPCOLOR = "mindmapcolor";
    public static final String TOPIC_INFO_PARAM_CHANGED = "changed";
    public static final String TOPIC_INFO_PARAM_PARENT = "parent";
    public static final String TOPIC_INFO_PARAM_MAIN_TOPIC = "mainTopic";

    /**
     * Screen dpi and density, never assigned in this class. drawThumb2, convertPtToPixel,
     * convertMmToPixel and reloadShapes scale by them.
     */
    public static int dpi;
    public static float density;
    public static final int COLOR_BLACK = 0xFF000000;
    public static final int COLOR_WHITE = 0xFFFFFFFF;

    /**
     * When true, drawThumb4 reads thumbnail dpi and ratio from the database Topic instead of the
     * Mindmap info file.
     */
    public static boolean DEBUG_DATA_SOURCE_DB = false;

    /**
     * Parses a float and falls back to def when the text is null or unparseable; parse errors are
     * logged. For example, "1.5" gives 1.5 and "abc" gives def.
     */
    public static float StrToFloat(String txt, float def) {
        if (txt == null) return def;
        try {
            return Float.parseFloat(txt);
        } catch (NumberFormatException e) {
            Log.e(Utils.LOG_TAG, "Error: " + e.getMessage());
            return def;
        }
    }

    /**
     * Integer version of StrToFloat. Integer.parseInt does not trim, so " 42" fails and returns
     * def.
     */
    public static int StrToInt(String txt, int def) {
        if (txt == null) return def;
        try {
            return Integer.parseInt(txt);
        } catch (NumberFormatException e) {
            Log.e(Utils.LOG_TAG, "Error: " + e.getMessage());
            return def;
        }
    }

    /**
     * Overwrites the file with str using the platform default charset. The finally block closes
     * the writer even when write fails, and IO errors are only logged.
     */
    public static void saveStrToFile(String filename, String str) {
        try {
            FileWriter myWriter = new FileWriter(filename);
            try {
                myWriter.write(str);
            } finally {
                myWriter.close();
            }
        } catch (IOException e) {
            Log.e(Utils.LOG_TAG, "saveStrToFile error: "+e.getMessage());
        }
    }

    /**
     * Appends str plus a line separator, creating the file if needed. A null filename is ignored,
     * and IO errors are logged rather than thrown.
     */
    public static void appendStrToFile(String filename, String str) {
        PrintWriter out;
        if (filename == null) return;

        try {
            out = new PrintWriter( new BufferedWriter( new FileWriter(filename, true)) );
            out.println(str);
            out.close();
        } catch (IOException e) {
            Log.e(Utils.LOG_TAG, "saveStrToFile "+filename+" error: " + e.getMessage());
        }
    }

    /**
     * Reads a whole file as text. A null name, a missing file or an IO error all yield an empty
     * string.
     */
    public static String readStrFromFile(String filename) {
        File file = null;
        if (filename == null) return "";

        file = new File(filename);
        if (!file.exists()) return "";

        try {
            InputStream is = new FileInputStream(file);
            try {
                // The buffer is sized to the file length when read starts. The loop repeats
                // because read may return fewer bytes than asked, and it stops at end of stream,
                // leaving any unfilled tail as zero bytes.
                byte[] b = new byte[(int)file.length()];
                int offset = 0;
                final int l = b.length;
                int res;

                while (offset < l &&
                        (res = is.read(b, offset, l - offset)) != -1) {
                    offset += res;
                }

                // Decoded with the device default charset, matching the writers above, which use
                // the default encoding.
                return new String(b, Charset.defaultCharset());
            } finally {
                is.close();
            }
        } catch (IOException ioe) {
            Log.e(Utils.LOG_TAG, "readStrFromFile error: "+ioe.getMessage());
            return "";
        }
    }

    /**
     * Stores an integer as plain decimal text next to filename. For example, "a.png" and 96 write
     * "96" to "a.png_pngmeta.txt". The ENGLISH locale keeps the digits ASCII.
     */
    @SuppressWarnings("SameParameterValue")
    public static void savePNGMeta(String filename, int value) {
        String filename2 = Utils.getFilenameSuffix(filename, FILETYPE_PNGMETA);

        Utils.saveStrToFile(filename2, String.format(LCLFMT, "%d", value));
    }
    /**
     * Reads the value written by savePNGMeta. A missing file gives "", and that or any non-numeric
     * content makes Integer.valueOf throw, so def is returned.
     */
    public static int loadPNGMeta(String filename, @SuppressWarnings("SameParameterValue") int def) {
        String filename2 = Utils.getFilenameSuffix(filename, FILETYPE_PNGMETA);
        String s = Utils.readStrFromFile(filename2);

        try {
            def = Integer.valueOf(s);
        } catch (Exception ignored) {}

        return def;
    }

    /**
     * Chooses the data root from the "StorageMemory" preference: "1" means external_dir and any
     * other value means internal_dir. external_dir and internal_dir must already be set.
     */
    public static void checkMainDir(final Activity context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String devsource = prefs.getString("StorageMemory", "0");

        if (devsource.equals("1")) {
            // The folder is created now only if write permission is already granted. Otherwise a
            // dialog asks for it and the action is not run here.
            Utils.checkWritePermission(context, Utils.PERMISSION_REQUEST_MAINDIR, new PerformAction() {
                @Override
                public void action() {
                    new File(Utils.external_dir).mkdirs();
                }
            });
            // The root is switched to external storage even when the permission dialog was shown
            // and the folder may not exist yet.
            cur_root_dir = Utils.external_dir;
        } else
            cur_root_dir = Utils.internal_dir;
    }

    public static void clearBackBitmap(Context context) {
        if (Utils.back_bm != null) {
            Utils.back_bm.recycle();
            Utils.back_bm = null;
        }
        String back_img_filename = Utils.getInternalPath(PATH_BACK_IMG, context);
        // Also removes the cached "back.png" in the cache dir. The delete result is ignored, so a
        // missing file is fine.
        new File(back_img_filename).delete();
    }


    /**
     * Turns a drawable resource into a Bitmap. A BitmapDrawable yields its own bitmap, and a
     * vector drawable is rasterized at its intrinsic size.
     */
    public static Bitmap Drawable2Bitmap(int drawable_id, Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, drawable_id);
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        // Below Lollipop, a drawable that is not a BitmapDrawable makes the method return null. On
        // Lollipop and later, any type other than bitmap or vector throws
        // IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (drawable instanceof VectorDrawableCompat || drawable instanceof VectorDrawable) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } else {
                throw new IllegalArgumentException("unsupported drawable type");
            }
        }

        return bitmap;
    }

    /**
     * Opens the color picker chosen by the "ColorPicker" preference and reports the result through
     * colorSelectedListener.
     */
    @SuppressWarnings("SameParameterValue")
    public static void pickColor(final Context context, final int initialColor, @NonNull final ColorSelectedListener colorSelectedListener, final boolean lighterColors) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Palette colors are inverted only when both the invert preference is on and the theme is
        // dark.
        boolean invertColors = colorsShouldBeInverted(prefs) && Utils.isThemeDark(prefs);
        String colorpicker = prefs.getString("ColorPicker", "0");

        // "1" and "2" open the circle picker, and "2" passes true as its lighterColors flag. The
        // caller's lighterColors argument reaches only the palette picker.
        if (colorpicker.equals("1") || colorpicker.equals("2")) {
            pickColorCircle(context, initialColor, colorSelectedListener, colorpicker.equals("2"));
        } else
            pickColorPalette(context, initialColor, colorSelectedListener, invertColors, lighterColors);
    }

    /**
     * Shows a swatch dialog built from a color-array resource and forwards the chosen swatch to
     * the listener. The context must be an Activity because of the cast used to get its fragment
     * manager.
     */
    static void pickColorPalette(final Context context, final int initialColor, @NonNull final ColorSelectedListener colorSelectedListener, final boolean invertColors, final boolean lighterColors) {
        ColorPickerDialog dialog;
        int[] colors;

        // lighterColors true selects paletteColors; false selects paletteColorsPale.
        colors = context.getResources().getIntArray(lighterColors ? R.array.paletteColors : R.array.paletteColorsPale);

        // Each swatch is inverted with getColor, which XORs the RGB bits and keeps alpha. For
        // example, 0xFF336699 becomes 0xFFCC9966.
        if (invertColors)
            for (int i = 0; i < colors.length; i++)
                colors[i] = getColor(colors[i], true);

        dialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                colors, initialColor, 5, 2,
                true);

        dialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                colorSelectedListener.colorSelected(color);
            }
        });

        dialog.show(((Activity) context).getFragmentManager(), "color_dialog_test");
    }

    /**
     * Shows the circle color picker. Only onDialogClosing reports a color, so the caller gets the
     * final color once, when the dialog closes, and add, change and remove events are ignored.
     */
    static void pickColorCircle(final Context context, final int initialColor, @NonNull final ColorSelectedListener colorSelectedListener, final boolean lighterColors) {
        int initialColor2 = initialColor;

        com.onegravity.colorpicker.ColorPickerDialog dialog = new com.onegravity.colorpicker.ColorPickerDialog(context, initialColor2, lighterColors);

        // show the dialog and attach the listener to it
        SetColorPickerListenerEvent.setListener(dialog.show(), new ExtendedColorPickerListener() {
            @Override
            public void onAdd(int color) {
            }

            @Override
            public void onColorChanged(int color) {
            }

            @Override
            public void onDialogClosing(int color) {
                colorSelectedListener.colorSelected(color);
            }

            @Override
            public void onRemove() {
            }
        });
    }

    /** Change color brightness.
     * @param color
     * @param darkness
     * @return Changed color
     */
    public static int adjustBrightness(int color, float darkness) {
        // Adds darkness to the HSV value channel. For example, a color with value 0.8 and darkness
        // -0.1 ends at 0.7. Color.HSVToColor(float[]) returns an opaque color, so any alpha in the
        // input is dropped.
        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] + darkness;
        int newColor = Color.HSVToColor(hsv);
        String hex1 = String.format("#%06X", (0xFFFFFF & color)  );
        String hex2 = String.format("#%06X", (0xFFFFFF & newColor)  );
        return newColor;
    }

    /**
     * Path of the favourite drawing, e.g. root + "_favs/fav_sketch", with no extension.
     */
    @NonNull
    public static String getFavDrawingName() {
        return getRootPath() +  SERVICE_FOLDER_FAVS + File.separator + FAV_DRAWING_NAME;
    }

    /**
     * Deletes the entries directly inside the root's "_bin" folder. Any other type leaves folder
     * empty and does nothing. A missing or unreadable folder makes listFiles return null, and the
     * method returns.
     */
    public static void clearBinFolder(int type) {
        String folder = "";

        if (type == SERVICE_FOLDER_BIN_) folder = SERVICE_FOLDER_BIN; //subfolder in the root folder

        if (!folder.equals("")) {
            String dir = getRootPath() + folder;
            File f = new File(dir);
            File[] folders = f.listFiles();
            if (folders == null) return;

                if (type == SERVICE_FOLDER_BIN_) {
                    for (File file : folders) {
                        if (file == null) continue;

                        // File.delete removes only files and empty directories, so non-empty
                        // subfolders of _bin stay.
                        file.delete();
                    }
                }
        }
    }

    /**
     * Deletes the entries directly inside the root's "_clipboard" folder, with the same one-level
     * limit and missing-folder behaviour as clearBinFolder.
     */
    public static void clearFolder() {
        String dir = getRootPath() + SERVICE_FOLDER_CLIPBOARD;
        File f = new File(dir);
        File[] folders = f.listFiles();
        if (folders == null) return;

        for (File file : folders)  {
            file.delete();
        }
    }

    /**
     * Lists the ".deleted" info files in the "_bin" folder, matched case-insensitively, newest
     * first. A missing folder yields an empty array instead of null.
     */
    public static File[] printDeleted() {
        String dir = getRootPath() + SERVICE_FOLDER_BIN;
        File f = new File(dir);
        File[] folders = f.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(SUFFIX_DELETED_INFO_FILE);
            }
        });

        if (folders == null) {
            return new File[0];
        }
        // The comparator compares the second file's time to the first, which gives descending
        // lastModified order.
        Arrays.sort(folders, (Object1, Object2) -> Long.valueOf(Object2.lastModified()).compareTo(Object1.lastModified()));
        return folders;
    }

    /**
     * Strips the ".deleted" suffix from the file name. For example, "abc.deleted" gives "abc". The
     * name must end with the suffix, as printDeleted guarantees.
     */
    @NonNull
    public static String getDeletedID(File fav) {
        return fav.getName().substring(0, fav.getName().length() - SUFFIX_DELETED_INFO_FILE.length());
    }

    /**
     * Reads the "DebugInfo2" preference as an integer level. A missing or non-numeric value gives
     * DEBUG_LEVEL_1_NOTHING (1).
     */
    public static int readDebugInfoLevel(SharedPreferences prefs) {
        String DebugInfo2level = prefs.getString("DebugInfo2", "1");
        return Utils.StrToInt(DebugInfo2level, DEBUG_LEVEL_1_NOTHING);
    }

    /**
     * Creates every missing directory above filename. For example, "/a/b/c.txt" ensures "/a/b"
     * exists. A bare name has no parent and is left alone.
     */
    public static void createParentDir(String filename) {
        File file = (new File(filename)).getParentFile();
        if (file == null)
            return;
        if (!file.exists())
            file.mkdirs();
    }

    /**
     * Draws bitmap onto tcanvas, centered on (topicX, topicY) and scaled by z. A null or recycled
     * bitmap draws nothing.
     */
    public static void drawThumb2(float kf, float thumbmapscale, float thumbratio, float thumbdpi, Canvas tcanvas, Bitmap bitmap, float topicX, float topicY) {
        if (bitmap == null) return;
        if (bitmap.isRecycled()) return;

        RectF pos_rf;
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float z = 1.0f;

        // z scales from the thumbnail's stored ratio and dpi to the current ones. For example, kf
        // 1, thumbmapscale 0.5, thumbratio 2, dpi 320 and thumbdpi 160 give 1 × 0.25 × 2 = 0.5. If
        // thumbratio or thumbdpi is zero, z stays 1 and the image is drawn at native size.
        if (thumbratio != 0 && thumbdpi != 0)
            z = (kf) * ( (thumbmapscale) /thumbratio) * (dpi /thumbdpi);

        // The destination rect spans half the scaled size on each side of the center. With z 0.5,
        // a 200×100 bitmap covers 100×50.
        pos_rf = new RectF(topicX-bitmap.getWidth()*z /2, topicY-bitmap.getHeight()*z/2, topicX+bitmap.getWidth()*z/2, topicY+bitmap.getHeight()*z/2);

        tcanvas.drawBitmap(bitmap, src, pos_rf, null);
    }

    /**
     * Renders the image file into a new thumb_size square, centered, and puts the result into the
     * ImageView. A file that cannot be decoded leaves a transparent square.
     */
    public static void drawThumb3(final ImageView preview_placeholder, int thumb_size, float kf, float thumbmapscale, float thumbratio, float thumbdpi, final String imgfilename, final BitmapFactory.Options bitmap_options) {
        Bitmap thumbbitmap = Bitmap.createBitmap(thumb_size, thumb_size, Bitmap.Config.ARGB_8888);

        Canvas tcanvas = new Canvas(thumbbitmap);

        Bitmap bitmap = BitmapFactory.decodeFile(imgfilename);

        drawThumb2(kf, thumbmapscale, thumbratio, thumbdpi, tcanvas, bitmap, thumbbitmap.getWidth() / 2, thumbbitmap.getHeight() / 2);

        // The view update is posted so that it runs on the UI thread, which lets this method be
        // called from a worker thread.
        preview_placeholder.post(new Runnable() {
            @Override
            public void run() {
                preview_placeholder.setImageBitmap(thumbbitmap);
            }
        });

        // The decoded source can be recycled here because its pixels have already been drawn into
        // thumbbitmap.
        if (bitmap != null)
            bitmap.recycle();
    }

    /**
     * Shows a map's stored thumbnail in the list preview, or a plain bgcolor square if none
     * exists.
     */
    public static void drawThumb4(String filename, ImageView li_preview_image, float thumbmapscale, int preview_size, float preview_sz_f, final BitmapFactory.Options bitmap_options, int bgcolor) {
        float thumbdpi, thumbratio;
        final String imgfilename;
        File file;

        // Because FILETYPE_BITMAP equals PATH_IMG, this gives root/<filename>/img_<filename>. The
        // thumbnail is that path plus "_thumb.png".
        imgfilename = Utils.getFilenameBase(filename, filename, FILETYPE_BITMAP, false);
        final String thumbfilename = Utils.getFilenameSuffix(imgfilename, FILETYPE_THUMBNAIL);

        file = new File(thumbfilename);
        if (file.exists()) {
            if (Utils.DEBUG_DATA_SOURCE_DB) {
                com.dortatix.drawmindmaps.db.Topic topic = com.dortatix.drawmindmaps.db.Topic.load(filename);
                // If the database has no record, the current dpi and a ratio of 2 are used.
                thumbdpi = topic != null? topic.dpi: Utils.dpi;
                thumbratio = topic != null? topic.rt: 2;
            } else {
                HashMap<String, String> props = Mindmap.loadInfo(filename);

                thumbdpi = Mindmap.getIntParam(props, TOPIC_INFO_PARAM_THUMBDPI);
                thumbratio = Mindmap.getFloatParam(props, TOPIC_INFO_PARAM_THUMBRATIO);
            }

            drawThumb3(li_preview_image, preview_size, thumbmapscale, thumbratio, preview_sz_f, thumbdpi, thumbfilename, bitmap_options);
        } else {
            // When there is no thumbnail, a preview_size square filled with bgcolor keeps the list
            // row the same size.
            Bitmap empty = Bitmap.createBitmap(preview_size, preview_size, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(empty);
            canvas2.drawColor(bgcolor);

            li_preview_image.setImageBitmap(empty);
        }

        // Wrap-content RelativeLayout params, so the image view is expected inside a
        // RelativeLayout. drawThumb5 uses LinearLayout params for the same job.
        li_preview_image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        li_preview_image.setBackgroundColor(bgcolor);
    }

    /**
     * Like drawThumb4, but title is already the full thumbnail path and the caller supplies the
     * dpi and ratio instead of them being loaded from map info.
     */
    public static void drawThumb5(String title, float thumbdpi, float thumbratio, ImageView li_preview_image, float thumbmapscale, int preview_size, float preview_sz_f, final BitmapFactory.Options bitmap_options, int bgcolor) {
        String thumbfilename = title;

        Bitmap empty = null;
        File file = new File(thumbfilename);
        if (file.exists()) {
            drawThumb3(li_preview_image, preview_size, thumbmapscale, thumbratio, preview_sz_f, thumbdpi, thumbfilename, bitmap_options);
        } else {
            empty = Bitmap.createBitmap(preview_size, preview_size, Bitmap.Config.ARGB_8888);
            Canvas cnv = new Canvas(empty);
            cnv.drawColor(bgcolor);

            li_preview_image.setImageBitmap(empty);
        }

        li_preview_image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        li_preview_image.setBackgroundColor(bgcolor);
    }




    /**
     * Compares today with the date in version_str (yyyy-MM-dd). After that date, a blocking dialog
     * sends the user to the store and finishes the activity. In the last seven days before it, a
     * dismissible warning is shown and a preference flag is set. Earlier than that, the flag is
     * cleared. A parse failure, or any other exception, silently skips every check.
     */
    public static void timeBomb(final MindMapActivity context, final SharedPreferences prefs, String version_str) {
        final Date versionDate;
        boolean expired = true;

        try {
            versionDate=new SimpleDateFormat("yyyy-MM-dd", LCLFMT).parse(version_str);

            final Calendar c = Calendar.getInstance();
            c.setTime(versionDate);
            // Start of the one-week warning window, seven days before the version date.
            c.add(Calendar.DATE, -7);
            final Date expired7DaysBeforeDate = c.getTime();

            Date now = new Date();
            expired = now.after(versionDate);

            if (expired) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.dlg_version_expired)
                        .setMessage(R.string.dlg_version_expired_text)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // Pressing OK opens the store listing and then closes the activity.
                            openMarketLink(context);
                            context.finish();
                        });
                final AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                if (now.after(expired7DaysBeforeDate)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.dlg_version_expired2)
                            .setMessage(R.string.dlg_version_expired_text)
                            .setNegativeButton(R.string.dlg_btn_update, (dialog, which) -> openMarketLink(context))
                            .setPositiveButton(R.string.dlg_btn_close,null);

                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    // This flag is written and cleared here but not read in this method.
                    prefs.edit().putBoolean("ExpireWarningWeekBeforeWasDisplayed", true).apply();
                } else {
                    prefs.edit().remove("ExpireWarningWeekBeforeWasDisplayed").apply();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Opens the store page for this package through a market: URI.
     */
    public static void openMarketLink(Context context) {
        openURL(context, "market://details?id=" + context.getPackageName());
    }

    public static void openFeedbackLink(Context context) {
        openURL(context, "https://feedback.userreport.com/YOUR_USERREPORT_ID/");
    }

    public static void openWebsiteLink(Context context) {
        openURL(context, "https://website.example/");
    }

    /**
     * Opens the URL with ACTION_VIEW. If no app can handle it, the ActivityNotFoundException from
     * startActivity reaches the caller.
     */
    public static void openURL(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Disables all the given buttons at once and returns a callback that re-enables them on
     * positive() and disables them on negative(). This lets an async result gate the buttons.
     */
    @NonNull
    public static ButtonCallbackListener bindButton(final ImageButton... btns) {
        for (ImageButton btn: btns)
            btn.setEnabled(false);

        return new ButtonCallbackListener() {
            @Override
            public void positive() {
                for (ImageButton btn: btns) {
                    btn.setEnabled(true);
                }
            }

            @Override
            public void negative() {
                for (ImageButton btn: btns) {
                    btn.setEnabled(false);
                }
            }
        };
    }

    /**
     * Treats the screen as a tablet when its current width in dp is above tabletectionDp. For
     * example, 1200 px at density 2.0 gives 600 dp, which is not above 600, so the result is
     * false.
     */
    public static boolean checkTablet(Context context, int tabletectionDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels, screenHeight = metrics.heightPixels;

        float ratio = (float)screenWidth / metrics.density;
        return ratio > tabletectionDp;
    }

    /**
     * On tablets the back button is centered; otherwise it sits left of right_btn_id. The button
     * must have RelativeLayout params because they are cast.
     */
    public static void adjustBackBtnSmallScreens(Context context, ImageButton btn_back, int right_btn_id) {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) btn_back.getLayoutParams();
        boolean isTablet = Utils.checkTablet(context, 600);
        if (isTablet) {
            param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else
            param.addRule(RelativeLayout.LEFT_OF, right_btn_id);
        btn_back.setLayoutParams(param);
    }

    /**
     * Removes from items the maps that cannot be attached to root_topic's mind map. A map is
     * removed if it has an external link, if it has no thumbnail, or if it is the current map or
     * any map up its chain of external links.
     */
    public static void filterMaps2Attach(List<String> items, Topic root_topic) {
        // The index moves forward only when nothing was removed, because removal shifts the next
        // item into slot i.
        for (int i=0; i<items.size(); ) {
            String mmap = items.get(i);
            String mmap_exlink = Mindmap.loadExternalLink(mmap);
            String imgfilename = Utils.getFilenameBase(mmap, mmap, FILETYPE_BITMAP, false);
            String thumbfilename = Utils.getFilenameSuffix(imgfilename, FILETYPE_THUMBNAIL);

            // A non-empty external link means the map is already linked elsewhere. A missing
            // thumbnail means it cannot be previewed.
            if( mmap_exlink.compareTo("") != 0
                    || !new File(thumbfilename).exists()
                    ) {
                items.remove(i);
            } else i++;
        }

        // Starting from the main topic, each step removes the current id and then follows its
        // external link. The loop ends when loadExternalLink returns an empty string.
        String id = root_topic.getMainTopic().id;
        do {
            for (int i=0; i<items.size(); ) {
                if (items.get(i).compareTo(id) == 0)
                    items.remove(i);
                else i++;
            }
            id = Mindmap.loadExternalLink(id);
        } while (id.compareTo("") != 0);
    }

    /**
     * Formats only the RGB bits as "#RRGGBB", so alpha is dropped. For example, 0x80FF0000 gives
     * "#FF0000".
     */
    public static String colorToHtml(int c) {
        return String.format(LCLFMT, "#%06X", (0xFFFFFF & c));
    }

    public interface PerformFileActionStr {
        void action(String path, File file);
    }

    public interface PerformActionStr {
        void action(String id, CloudSync.SyncInfo syncInfo);
    }

    public interface PerformAction {
        void action();
    }

    /**
     * Fills ll with five shape buttons whose type and color come from the "ShapeType<k>" and
     * "ShapeColor<k>" preferences. A click reports the slot's current shape to selectShape, and a
     * long press opens a menu to change the shape, change the color or reset the slot.
     */
    public static void reloadShapes(LinearLayout ll, Context context, final SharedPreferences prefs, final int topicdefcolor, final OnSelectShape selectShape) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        ll.removeAllViewsInLayout();
        // Icons are 32 dp with 5 dp padding, converted through the static density.
        int sz = (int)(32*density);
        final int fsz = sz;
        final int pd = (int)(5*density);

        // One Paint is shared by all buttons. This is fine because repaintOneShape sets its color
        // before every draw.
        final Paint fCrclPnt = new Paint(){{setStyle(Paint.Style.FILL); setColor(Color.LTGRAY);}};

        // A topic default color of 0 means a new topic or map, so the "VectorTopicColor"
        // preference (default light gray) is used instead.
        int def_color = topicdefcolor;
        if (def_color == 0) //for new topics/mindmaps
            def_color = prefs.getInt("VectorTopicColor", Color.LTGRAY);

        // Slot k's shape type defaults to k, so untouched slots show circle, square, triangle,
        // inverted triangle and diamond in order.
        for (int i=0; i< 5; i++) {
            final ImageButton ib = new ImageButton(context);
            // Per-iteration final copies are needed because the listeners and lambdas below
            // capture them.
            final int def_color2 = def_color;
            repaintOneShape(prefs, def_color, sz, fCrclPnt, i, ib);

            ib.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ib.setBackgroundColor(Color.TRANSPARENT);
            ib.setPadding(pd,pd,pd,pd);
            final Context context2 = context;

            ll.addView(ib);
            final int k = i;

            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preferences are read at click time, so changes made through the
                    // long-press menu take effect without rebuilding the buttons.
                    int shape_type = prefs.getInt("ShapeType"+String.valueOf(k), k);
                    int shape_color = getShapeColor(prefs, k, def_color2);

                    if (selectShape != null)
                    selectShape.selectShape(shape_type, shape_color);
                }
            });

            ib.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    vibrate(context2);
                    final LinkedHashMap<Integer, String> menu = new LinkedHashMap<>();

                    menu.put(1, "Select shape");
                    menu.put(2, "Select color");
                    menu.put(3, "Reset shape");

                    AlertDialog.Builder builder = new AlertDialog.Builder(context2).setTitle("Setup shape "+String.valueOf(k+1))
                            .setItems(menu.values().toArray(new String[0]), (dialog, which) -> {
                                    String desc = menu.values().toArray()[which].toString();
                                    int id = (int)menu.keySet().toArray()[which];

                                    int shape_color;
                                    switch(id) {
                                        case 1:
                                            final LinkedHashMap<Integer, String> shape_menu = new LinkedHashMap<>();

                                            shape_menu.put(0, "Circle");
                                            shape_menu.put(1, "Square");
                                            shape_menu.put(2, "Triangle");
                                            shape_menu.put(3, "Triangle upside down");
                                            shape_menu.put(4, "Diamond");

                                            AlertDialog.Builder shape_builder = new AlertDialog.Builder(context2).setTitle("Select shape "+String.valueOf(k+1))
                                                .setItems(shape_menu.values().toArray(new String[0]), (dialog1, which1) -> {
                                                        String shape_name = shape_menu.values().toArray()[which1].toString();
                                                        // shape_id is stored as the slot's ShapeType, and
                                                        // the button icon is redrawn at once.
                                                        int shape_id = (int) shape_menu.keySet().toArray()[which1];

                                                        prefs.edit().putInt("ShapeType"+String.valueOf(k), shape_id).apply();

                                                        repaintOneShape(prefs, def_color2, fsz, fCrclPnt, k, ib);
                                            });

                                            final AlertDialog shape_dialog = shape_builder.create();
                                            shape_dialog.show();
                                            break;
                                        case 2:
                                            shape_color = getShapeColor(prefs, k, def_color2);
                                            // Passing false means the palette picker uses the pale
                                            // color array.
                                            pickColor(context2, shape_color, new ColorSelectedListener() {
                                                 @Override //ON CHOOSE COLOR
                                                 public void colorSelected(int color) {
                                                     prefs.edit().putInt("ShapeColor"+String.valueOf(k), color).apply();

                                                     repaintOneShape(prefs, def_color2, fsz, fCrclPnt, k, ib);
                                                 }
                                             }, false);
                                            break;
                                        case 3:
                                            // Reset stores TRANSPARENT, which getShapeColor reads
                                            // as "use the default color", and type 0, which is a
                                            // circle, not the slot's original default k.
                                            prefs.edit().putInt("ShapeColor"+String.valueOf(k), Color.TRANSPARENT).apply();
                                            prefs.edit().putInt("ShapeType"+String.valueOf(k), 0).apply();

                                            repaintOneShape(prefs, def_color2, fsz, fCrclPnt, k, ib);
                                            break;
                                        default:
                                            break;
                                    }
                            });
                    final AlertDialog dialog2 = builder.create();
                    dialog2.show();
                    return true;
                }
            });
            ib.setBackgroundResource(R.drawable.shape_roundrect_small);
        }
    }

    /**
     * Returns slot k's stored color. A missing entry, or a stored TRANSPARENT, gives def_color.
     */
    private static int getShapeColor(SharedPreferences prefs, int k, int def_color) {
        int shape_color = prefs.getInt("ShapeColor"+String.valueOf(k), def_color);
        if (shape_color == Color.TRANSPARENT)
            shape_color = def_color;
        return shape_color;
    }

    /**
     * Redraws slot k's icon into a new sz×sz bitmap and sets it on ib. It returns the color used.
     */
    private static int repaintOneShape(SharedPreferences prefs, int def_color, int sz, Paint fCrclPnt, int k, ImageButton ib) {
        Bitmap bitmap = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int shape_color = getShapeColor(prefs, k, def_color);

        fCrclPnt.setColor(shape_color);

        int shape_type=prefs.getInt("ShapeType"+String.valueOf(k), k);
        float zz = 1.0f;

        // Radius is 3/8 of the icon size, for example 24 px in a 64 px icon, which leaves a margin
        // around the shape.
        draw_shape(canvas, sz /2, sz /2, sz * 3/8, zz, fCrclPnt, shape_type, false);
        ib.setImageBitmap(bitmap);
        def_color = shape_color;
        return def_color;
    }



    /**
     * Current time in milliseconds with the sub-second part cut off. For example, 1234567 ms gives
     * 1234000.
     */
    public static long currentTimeSecs() {
        return (System.currentTimeMillis()/1000) * 1000;
    }

    /**
     * Gzip-compresses data. Any failure returns an empty array instead of throwing.
     */
    public static byte[] compress(byte[] data) {
        byte[] output;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(baos);
            gos.write(data);
            gos.flush();
            // Closing the gzip stream writes the trailer, so the bytes are complete only after
            // close and before toByteArray.
            gos.close();
            output = baos.toByteArray();
            return output;
        } catch (Exception ignored) {
            return new byte[0];
        }
    }

    /**
     * Inflates gzip data in 1 KB chunks. Input that is not gzip, or any other failure, returns an
     * empty array.
     */
    public static byte[] decompress(byte[] compressed) {
        byte[] output;
        int byteRead;
        byte[] buffer;

        try {
            {
                buffer = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
                byteRead = 0;
                while((byteRead = gis.read(buffer)) > 0)
                    baos.write(buffer, 0, byteRead);
                gis.close();
                baos.close();
                output = baos.toByteArray();
            }

            return output;
        } catch (Exception ignored) {
            return new byte[0];
        }
    }



    /** Stores the given key once, if it is not present yet.
     * @param key
     * @param prefs
     */
    public static void saveCurrentVersion(String key, SharedPreferences prefs) {
        // The value is written only when the key is absent, so the key's presence serves as a
        // one-time marker and an existing value is never overwritten.
        if (!prefs.contains(key))
            prefs.edit().putBoolean(key, true).apply();
    }

    /**
     * Returns everything from the first dot. For example, "a.b.png" gives ".b.png". The name must
     * contain a dot, or substring throws.
     */
    public static String getExtention(String flnm) {
        return flnm.substring(flnm.indexOf("."));
    }

    /**
     * Returns the part before the first dot. For example, "a.b.png" gives "a". The name needs a
     * dot, as in getExtention.
     */
    public static String getNameBeforeExtention(String flnm)  {
        return flnm.substring(0, flnm.indexOf("."));
    }

    /**
     * Euclidean distance between two points. Math.hypot avoids overflow in the intermediate
     * squares.
     */
    public static double calculate_distance(double x1, double y1, double x2, double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    public static void deleteDirs(@NonNull File[] folders) {
        for (File folder: folders) {
            deleteDir(folder);
        }
    }

    /**
     * Deletes a folder's direct children and then the folder. Non-empty subfolders cannot be
     * deleted with File.delete, and then the folder remains too. A path that cannot be listed,
     * such as a plain file or a missing path, is left untouched.
     */
    public static void deleteDir(File folder) {
        if (folder.listFiles() == null) return;

        File[] content = folder.listFiles();
        for (File file : content) {
            file.delete();
        }
        folder.delete();
    }

    /**
     * Returns the folder's topics.json if it exists, otherwise the folder itself, so callers must
     * check which one they got.
     */
    public static File getTopicsFile(File folder) {
        String folder2 = folder.getAbsoluteFile()+File.separator+FILENAME_TOPICS_JSON;
        File file = new File(folder2);
        if (file.exists()) folder = file;
        return folder;
    }

    /**
     * Points to pixels at 72 pt per inch. For example, 12 pt at 320 dpi gives about 53.3 px.
     */
    public static float convertPtToPixel(Context context, float f) {
        return f * (float)Utils.dpi / 72;
    }

    /**
     * Millimetres to pixels at 25.4 mm per inch. For example, 10 mm at 320 dpi gives about 126 px.
     */
    public static double convertMmToPixel(Context context, double f) {
        return f * Utils.dpi / 25.4;
    }


    /** Returns data filename with the extension of the given file type.
     * @param filebase
     * @param filetype
     * @return Filename with extension
     */
    public static String getFilenameSuffix(String filebase, int filetype) {
        String ext = "";

        // An unknown type code matches no case, so filebase comes back unchanged.
        switch (filetype) {
            case FILETYPE_BITMAP: ext = SUFFIX_BITMAP; break;
            case FILETYPE_VECTOR: ext = SUFFIX_VECTOR;break;
            case FILETYPE_LAYOUT: ext = SUFFIX_LAYOUT;break;
            case FILETYPE_THUMBNAIL: ext = SUFFIX_THUMB;break;
            case FILETYPE_EMPTY: ext = "";break;
            case FILETYPE_PNGMETA: ext = SUFFIX_PNGMETA;break;
            case FILETYPE_JSON: ext = SUFFIX_JSON;break;
            case FILETYPE_SVG: ext = SUFFIX_SVG;break;
            case FILETYPE_TOPIC: ext = SUFFIX_TOPIC;break;
        }
        return filebase + ext;
    }

    /**
     * Maps a location code to a folder on shared external storage. Export and backup targets are
     * named subfolders of Pictures, Downloads or the storage root, and unknown codes give "".
     */
    public static String getExternalPath(int filetype) {
        String fn = "";

        switch (filetype) {
            case PATH_BACKUP_FOLDER:
                fn = Environment.getExternalStorageDirectory().getAbsolutePath();
                break;
            case PATH_EXPORT_PNG:
                File mydir1 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "draw_mindmap_");
                fn = mydir1.getAbsolutePath();
                break;
            case PATH_EXPORT_PDF:
                File mydir2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "draw_mindmap_");
                fn = mydir2.getAbsolutePath();
                break;

            case PATH_BACKUP:
                File mydir4 = new File(Environment.getExternalStorageDirectory(), "drawmindmaps_backup_");
                fn = mydir4.getAbsolutePath();
                break;
            default: fn = "";
        }
        return fn;
    }


    /**
     * Maps PATH_BACK_IMG to "back.png" in the app cache and PATH_TEMP to the cache directory
     * itself. Any other code gives "".
     */
    public static String getInternalPath(int filetype, Context context) {
        String fn = "";
        File cacheDir = context.getCacheDir();

        switch (filetype) {
            case PATH_BACK_IMG: {
                File file = new File(cacheDir, "back.png");
                fn = file.getAbsolutePath();
                    break;
                }
            case PATH_TEMP: {
                fn = cacheDir.getAbsolutePath();
                break;
            }
            default: fn = "";
        }
        return fn;
    }


    /**
     * Root folder with a trailing separator, so callers can append relative names directly. It
     * depends on checkMainDir having set cur_root_dir.
     */
    public static String getRootPath() {
        return Utils.cur_root_dir +  File.separator;
    }

    /** Returns complete data filename with extension.
     * @param flnm Data filename without extension, maybe with path
     * @param img_filename Image filename without extension
     * @param filetype        Type of file returned
     * @param create
     * @return Complete filename in application folder
     */
    public static String getFilenameBase(String flnm, @NonNull String img_filename, int filetype, boolean create) {
        // Each map has its own folder, root/flnm. For example, flnm "abc" with PATH_TOPIC_JSON
        // gives root/abc/topics.json, and PATH_MINDMAP_INDEX gives root/abc/abc.index.
        if (flnm.compareTo("") == 0) return "";
        File path = new File(getRootPath(), flnm);
        String filename = "";

        switch (filetype) {
            case PATH_IMG:
                // An image path needs a non-empty image name, prefixed with "img_".
                if (img_filename == null || img_filename.compareTo("") == 0) return "";
                filename = Utils.PATH_IMG_PREFIX + img_filename;
                break;
            case PATH_TOPIC_JSON:
                filename = FILENAME_TOPICS_JSON;
                break;
            case PATH_TOPIC_EXT_TXT:
                filename = FILENAME_TOPICS_EXT_TXT;
                break;
            case PATH_TOPIC_INFO:
                filename = FILENAME_TOPICS_INFO_TXT;
                break;
            case PATH_MINDMAP_INDEX:
                filename = flnm + Utils.SUFFIX_INDEX;
                break;
            case PATH_MINDMAP_DELTA:
                filename = FILENAME_DELTA;
                break;
            default:
                return "";
        }
        // With create set, the map folder is made first, and a failed mkdirs returns "" so callers
        // do not try to write into a missing folder.
        if (create && !path.exists())
            if (!path.mkdirs())
                return ""; //could not write
        File file = new File(path, filename);
        return file.getAbsolutePath();
    }

    /**
     * Java heap in use (total minus free), or -1 if querying the runtime throws.
     */
    public static long getUsedMemorySize() {
        long usedMem;
        try {
            Runtime runtime = Runtime.getRuntime();
            usedMem = (runtime.totalMemory() - runtime.freeMemory());
        } catch (Exception e) {
            e.printStackTrace();
            usedMem = -1;
        }
        return usedMem;
    }

    /**
     * Formats a byte count with binary units. For example, 1536 gives "1.5 KiB". Counts under
     * 1024, including negative ones, are shown as plain bytes.
     */
    public static String humanReadableByteCount(long bytes) {
        int unit = 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the whole number of 1024 steps, floor(log(bytes)/log(1024)). For example, 1536
        // gives 1 and 5,000,000 gives 2.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp 1 picks 'K', 2 picks 'M', and so on, with "i" added for the binary prefix.
        String pre = ("KMGTPE").charAt(exp-1) + "i";
        return String.format(LCLFMT, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public interface ColorSelectedListener {
        void colorSelected(int color);
    }

    public interface ButtonCallbackListener {
        void positive();
        void negative();
    }

    /**
     * Vibrates for 100 ms, unless the ringer is silent or the "VibrationOnLongClick" preference
     * (on by default) is off.
     */
    public static void vibrate(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am.getRingerMode()!= AudioManager.RINGER_MODE_SILENT) { //respect silent
            if (prefs.getBoolean("VibrationOnLongClick", true)) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
            }
        }
    }

    /**
     * Chooses a topic's text color, sets it on textpaint if one is given, and returns it.
     */
    public static int setTopicColor(Paint textpaint, Topic topic, int def_textcolor, int vectortopiccolor, int invert_color, int external_topic_color, boolean checked) {
        int textcolor = def_textcolor;

        // A non-zero invert_color replaces the vector color, and a zero vector color falls back to
        // the default text color.
        if (invert_color != 0) {
            vectortopiccolor = invert_color;
        } else if (vectortopiccolor == 0) {
            vectortopiccolor = def_textcolor;
        }

        // External topics override vector topics, which override the default color.
        if (topic.vector) textcolor = vectortopiccolor;
        if (topic.externalAny()) textcolor = external_topic_color;

        // Starred and checked each darken by 0.1, so together they lower brightness by 0.2. Each
        // step also makes the color opaque.
        if (topic.isStarred) {
            textcolor = adjustBrightness(textcolor, BRIGHTNESS_COEFFICIENT);
        }

        if (checked) {
            textcolor = adjustBrightness(textcolor, BRIGHTNESS_COEFFICIENT);
        }

        if (textpaint != null)
            textpaint.setColor(textcolor);
        return textcolor;
    }

    /**
     * The null-topic case gets a larger 1.5 factor; any real topic gets 1.0.
     */
    static float getCircleCoef(Topic topic) {
        return topic == null ? 1.5f : 1.0f;
    }

    /**
     * External topics draw their shape 1.3 times larger.
     */
    public static float getCircleCoef(boolean external) {
            return external ? 1.3f : 1.0f;
    }

    /**
     * Draws shape_type centered at (centerX, centerY) with radius scaled by scaleA and the
     * external factor. For example, radius 10, scaleA 2 and external give 26. Type 0 and any
     * unknown type draw a circle.
     */
    public static void draw_shape(Canvas canvas, float centerX, float centerY, float radius, float scaleA, Paint paint, int shape_type, boolean external) {
        radius *= scaleA;
        radius *= Utils.getCircleCoef(external);

        float x1,x2,y1,y2;
        switch (shape_type) {
            case 1: //square
                // The square's half-side is 0.75 of the radius, so it does not look larger than a
                // circle of the same radius.
                float radius1 =  radius *0.75f;
                canvas.drawRect(new RectF(centerX-radius1, centerY-radius1, centerX+radius1, centerY+radius1), paint);
                break;
            case 2: //triangle
                // Point-up triangle with its base on the bottom edge of the radius box and its
                // apex at the top center.
                x1 = centerX-radius; y1 = centerY+radius; x2 = centerX+radius; y2 = centerY+radius;
                float x3=centerX;
                float y3=centerY-radius;

                Path path5 = new Path();

                path5.moveTo(x1,y1);
                path5.lineTo(x3,y3);
                path5.lineTo(x2,y2);
                path5.close();

                canvas.drawPath(path5, paint);
                break;
            case 3: //triangle upside down
                // Mirror of case 2: base along the top edge and apex at the bottom center.
                x1 = centerX-radius; y1 = centerY-radius;
                x2 = centerX+radius; y2 = centerY-radius;
                x3=centerX;
                y3=centerY+radius;
                Path path6 = new Path();

                path6.moveTo(x1,y1);
                path6.lineTo(x2,y2);
                path6.lineTo(x3,y3);
                path6.close();

                canvas.drawPath(path6, paint);
                break;
            case 4: //diamond
                // Diamond with its four corners one radius from the center along the axes.
                float x = centerX, y=centerY;
                float size1 = radius;
                float size2 = size1;
                Path path = new Path();

                x1 = x; y1 = y-size1;
                x2 = x+size2; y2 = y;
                x3 = x; y3 = y+size1;
                float x4 = x-size2, y4 = y;

                path.moveTo(x1,y1);
                path.lineTo(x2,y2);
                path.lineTo(x3,y3);
                path.lineTo(x4,y4);
                path.close();

                canvas.drawPath(path, paint);
                break;
            default: //circle
                canvas.drawCircle(centerX, centerY, radius, paint);
                break;
        }

    }

    /**
     * Temporary-file name, the given path plus ".tmp".
     */
    public static String get_temp_file(String relativePath) {
        return relativePath + ".tmp";
    }

    /**
     * Timestamp in the "yyyy-MM-dd_HH-mm-ss" pattern, which sorts chronologically as plain text.
     */
    public static String getReverseDate() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", LCLFMT).format(new Date());
    }

    /**
     * Parses a timestamp made by getReverseDate. Text that does not match returns null after the
     * stack trace is printed.
     */
    public static Date extractReverseDate(String reverseDate) {
        SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", LCLFMT);
        Date date = null;
        try {
            date = sdf.parse(reverseDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Runs performAction and returns true only when storage write permission is already granted.
     * Otherwise it shows an explanation whose OK button requests the permission with request_code,
     * and returns false without running the action.
     */
    public static boolean checkWritePermission(final Activity context, final int request_code, @NonNull final PerformAction performAction) {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.dlg_permission_request_title)
                    .setMessage(R.string.dlg_permission_request_text1)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(context,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            request_code);
                                }
                            });
            final AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        } else
        if (performAction != null) {
            performAction.action();
            return true;
        } else
            return true;
    }

    /**
     * Keeps one dated copy per main topic per day beside the JSON file. The copy is skipped when
     * the source is missing or today's copy already exists, and copy errors are only printed.
     */
    public static void backupJSON(String filename, String main_topic_id) {
        File file = new File(filename);
        SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd", LCLFMT);
        // For example, main topic "t1" gives "history_t1_<yyyy-MM-dd>.json" in the same folder.
        File file_b = new File(file.getParentFile(), String.format(LCLFMT, "history_%s_%s.json", main_topic_id, sdf.format(new Date())));

        if (file.exists() && !file_b.exists()) {
            try {
                copyFileUsingStream(file, file_b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies source to dest in 1 KB chunks, overwriting dest. IO errors reach the caller, and both
     * streams are closed in finally.
     */
    public static void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            if (is != null)
                is.close();
            if (os != null)
                os.close();
        }
    }

    /**
     * Default name for a new drawing, built from the current time to the second. Two drawings
     * created in the same second get the same name.
     */
    public static String generateNewDrawingName() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", LCLFMT).format(new Date());
    }

    /**
     * Asks the media scanner to index the exported image so it appears in gallery apps.
     */
    public static void galleryAddPic(Context context, String image_filename) {
        Intent gall_intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File export_image_file = new File(image_filename);
        Uri contentUri = Uri.fromFile(export_image_file);
        gall_intent.setData(contentUri);
        context.sendBroadcast(gall_intent);
    }

    public static boolean colorsShouldBeInverted(SharedPreferences prefs) {
        return prefs.getBoolean("InvertColorsDarkTheme", false);
    }

    /**
     * Any "AppTheme" value other than "0" counts as dark.
     */
    public static boolean isThemeDark(SharedPreferences prefs) {
        String apptheme = prefs.getString("AppTheme", "0");
        return !apptheme.equals("0");
    }

    /**
     * With inv set, flips the RGB bits and keeps alpha. For example, 0xFFFFFFFF becomes
     * 0xFF000000.
     */
    public static int getColor(int dcol, boolean inv) {
        int col = dcol;
        if (inv)
            col = dcol ^ 0xFFFFFF;
        return col;
    }


    public static class Hash {
    }

    /**
     * Gson exclusion rule that skips only a field named "firstName" declared in Topic; no class is
     * skipped.
     */
    private static class TestExclStrat implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaringClass() == Topic.class && f.getName().equals("firstName");
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }

    /**
     * Gson factory for List types that reads either a JSON array or a single bare value into a
     * list. For example, ["a","b"] gives [a, b] and "a" gives [a]. Writing always emits an array.
     */
    public static final class AlwaysListTypeAdapterFactory<E> implements TypeAdapterFactory {

        private AlwaysListTypeAdapterFactory() {}

        @Override
        public <EE> TypeAdapter<EE> create(Gson gson, TypeToken<EE> type) {
            // Returning null for non-list types lets Gson try its other factories.
            if (!List.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            // The element adapter comes from the list's type argument, or Object for a raw List.
            TypeAdapter<?> elementTypeAdapter
                    = gson.getAdapter(TypeToken.get(resolveTypeArgument(type.getType())));
            // nullSafe() turns a JSON null into a null list on read and writes a null list as
            // null, so the adapter below never sees null.
            @SuppressWarnings({"unchecked", "rawtypes"})
            TypeAdapter<EE> alwaysListTypeAdapter
                    = (TypeAdapter<EE>)(new AlwaysListTypeAdapter<>(elementTypeAdapter).nullSafe());
            return alwaysListTypeAdapter;
        }

        private static Type resolveTypeArgument(Type type) {
            if (!(type instanceof ParameterizedType)) {
                return Object.class;
            }
            ParameterizedType parameterizedType = (ParameterizedType)type;
            // The first type argument, for example String in List<String>.
            return parameterizedType.getActualTypeArguments()[0];
        }

        private static final class AlwaysListTypeAdapter<E> extends TypeAdapter<List<E>> {

            private final TypeAdapter<E> elementTypeAdapter;

            private AlwaysListTypeAdapter(TypeAdapter<E> elementTypeAdapter) {
                this.elementTypeAdapter = elementTypeAdapter;
            }

            @Override
            public void write(JsonWriter out, List<E> value) throws IOException {
                // Always writes an array, even for a one-element list.
                out.beginArray();
                for (E element : value) {
                    elementTypeAdapter.write(out, element);
                }
                out.endArray();
            }

            @Override
            public List<E> read(JsonReader in) throws IOException {
                // A fresh list per read; a scalar or object value becomes its single element.
                List<E> list = new ArrayList<>();
                switch (in.peek()) {
                    case BEGIN_ARRAY: {
                        in.beginArray();
                        while (in.hasNext()) {
                            list.add(elementTypeAdapter.read(in));
                        }
                        in.endArray();
                        break;
                    }
                    case BEGIN_OBJECT:
                    case STRING:
                    case NUMBER:
                    case BOOLEAN: {
                        list.add(elementTypeAdapter.read(in));
                        break;
                    }
                    // Unreachable because nullSafe() consumes JSON null before this adapter runs.
                    case NULL: {
                        throw new AssertionError("Must never happen: isFav if the type adapter "
                                + "configured with .nullSafe()");
                    }
                    // A name or closing token where a value was expected means the JSON is
                    // malformed.
                    case NAME:
                    case END_ARRAY:
                    case END_OBJECT:
                    case END_DOCUMENT: {
                        throw new MalformedJsonException("Unexpected token: " + in.peek());
                    }
                    default: {
                        throw new AssertionError("Must never happen: " + in.peek());
                    }
                }
                return list;
            }
        }
    }

    /**
     * Parses txt as an int and returns 0 when parsing fails for any reason, including null.
     */
    @SuppressWarnings("unused")
    public static int IntToStr(String txt) {
        try {
            return Integer.valueOf(txt);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns a view id that is never 0 and never above 0x00FFFFFF, going back to 1 after the top.
     * This keeps it clear of resource-generated ids.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            // The compare-and-set retries until no other thread changed the counter in between, so
            // concurrent callers get distinct ids.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
    /**
     * Starts at 1 so the first id handed out is 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Formats value so that the digits before and after the point total about desired_matissa_len.
     * For example, 250 with 5 gives "250.00", 0.05 with 3 gives "0.0500", and 123456 with 3 gives
     * "123456". 0 and 1 print with no decimals.
     */
    public static String printFloat(double value, int desired_matissa_len) {
        String fr;
        double num=value;
        int precision = getPrecision(num);

        // If the integer part alone already has at least the wanted digits, no decimals are
        // printed.
        if (num==0 || num == 1) desired_matissa_len=0;
        else if (precision <= desired_matissa_len)
            desired_matissa_len -= precision;
        else
            desired_matissa_len = 0;

        String format = "%." + desired_matissa_len + "f";
        fr = String.format(LCLFMT, format, num);
        return fr;
    }

    /**
     * Counts integer digits for values above 1, and for values in (0, 1] counts negatively by
     * leading zeros. Zero and negatives give 0. For example, 250 gives 3, 0.05 gives -1 and 1
     * gives 1. An exact power of ten above 1, such as 100, gives one less than its digit count
     * (2), because the loop stops on equality.
     */
    static int getPrecision(double value) {
        int precision = 0;

        if (value > 1) {
            double test = 1;

            while (value-test > 0) {
                test *= 10;
                precision ++;
            }
        } else if (value > 0) {
            double test = 1;

            while (value-test < 0) {
                // Each step divides test by ten using the float 0.1f, so test drifts slightly from
                // exact powers of ten.
                test *= 0.1f;
                precision --;
            }
            // Adds one back after the count of decimal steps. For example, 0.05 needs two steps to
            // drop below it, giving -2 + 1 = -1.
            precision ++;
        }
        return precision;
    }

    /**
     * Called by the shape buttons from reloadShapes with the slot's current type and color.
     */
    public interface OnSelectShape {
        void selectShape(int shape_type, int shape_color);
    }

    /**
     * Writes data to filename, replacing any existing content. The stream is closed in finally,
     * and IO errors are only printed.
     */
    public static void saveBytes(String filename, byte[] data) {
        try {
            FileOutputStream fos = new FileOutputStream(filename);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the package manager knows packagename; a NameNotFoundException means it is not
     * installed.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return false;
    }

    /**
     * Returns a new PointF with s's coordinates, so the copy can change without affecting s.
     */
    public static PointF copyPointF(PointF s) {
        PointF d = new PointF();
        d.x = s.x;d.y = s.y;
        return d;
    }

    /**
     * Readable name for an integer event action code, for logging. Codes not listed give
     * "unknown".
     */
    public static String eventActionToString(int a) {
        switch (a) {
                case 10: return "hover exit";
                case 9: return "hover enter";
                case 7: return "hover move";
                case 1: return "up";
                case 0: return "down";
                case 2: return "move";
                case 6: return "pointer up";
                case 3: return "cancel";
                default: return "unknown";
        }
    }

}
