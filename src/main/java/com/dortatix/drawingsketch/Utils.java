/*
 * Static helpers for the drawing app: parsing strings to numbers with fallbacks, converting points
 * and millimetres to pixels by screen density, building file names, copying files and registering
 * them with the gallery, reading preferences, formatting colours and numbers, and intersecting
 * line segments. Most methods keep no state. The clipboard stroke list, the selection rectangle,
 * density and dpi are static fields shared by every caller; density and dpi hold 0 until something
 * assigns them.
 */
package com.dortatix.drawingsketch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils 
{
    public static final String LOG_TAG = "MyApp";

    /**
     * Callback pair for a dialog's positive and negative buttons; the caller decides which one to
     * invoke.
     */
    public interface ButtonCallbackListener
    {
        abstract void positive();
        abstract void negative();
    }

    /**
     * Levels read from the DebugInfo2 preference by readDebugInfoLevel; level 1 is also its
     * fallback.
     */
    public static final int DEBUG_LEVEL_1_NOTHING = 1;
    public static final int DEBUG_LEVEL_3_MENUS = 3;
    public static final int DEBUG_LEVEL_5_TEXTS = 5;

    public static final String SUFFIX_VECTOR = ".vector";
    public static final String SUFFIX_INDEX = ".index";
    public static final String SUFFIX_SVG = ".svg";
    public static final String SUFFIX_BITMAP = ".png";
    public static final String SUFFIX_LAYOUT = ".layout";
    public static final String SUFFIX_THUMB = "_thumb.png";
    public static final String SUFFIX_TOPIC = ".topic";

    /**
     * Codes passed to getFilenameSuffix; 6 and 7 have no suffix there, so they leave the name
     * unchanged.
     */
    public static final int FILETYPE_VECTOR = 1;
    public static final int FILETYPE_LAYOUT = 2;
    public static final int FILETYPE_BITMAP = 3;
    public static final int FILETYPE_THUMBNAIL = 4;
    public static final int FILETYPE_EMPTY = 5;
    public static final int FILETYPE_SVG = 8;

    public static final String PACKAGE_MAINACTIVITY = ".MainActivity";
    public static final String PACKAGE_MINDMAPACTIVIIY = ".ui.MindMapActivity";
    public static final String PACKAGE_VECTORD = "com.dortatix.vectordrawing";
    public static final String PACKAGE_TESTSINGLEPATHRENDER =
        "com.dortatix.testsinglepathrender";
    public static final String PACKAGE_DRAWMINDMAP = "com.dortatix.drawmindmaps";
	
	public static final String STROKES_MIME_TYPE = "application/vectordrawingsketch-stream";
	public static final int COLOR_BLACK = 0xFF000000;
	public static final int COLOR_WHITE = 0xffffffff;
	/**
	 * Mutable and shared process-wide, so every copy or paste sees the same list and rectangle.
	 */
	public static List<Stroke> clipboardStrokes = new ArrayList<Stroke>();
	public static RectF clipboardSelectionRect = null;
	public static final  Gson gson = new Gson();
	
	/**
	 * English keeps the decimal point a dot in colorToHtml and printFloat, whatever the device
	 * locale.
	 */
	public static final Locale LCLFMT = Locale.ENGLISH;
	public static float density;
	public static int dpi;

    /**
     * Parses a decimal integer string and returns 0 for any failure, including null, because every
     * exception is swallowed.
     */
    static int IntToStr( String s )
    {
        Integer myI = 0;

        try
        {
            myI = Integer.valueOf( s );
        }
        catch( Exception e )
        {

        }

        return myI;
    }

	/**
	 * A malformed or null string is logged and yields defaultValue, e.g. "12a" with default 5
	 * returns 5.
	 */
	public static int StrToInt(String str, int defaultValue) 
	{
		int i = defaultValue;

		try 
		{
		    i = Integer.parseInt(str);
		}
		catch (NumberFormatException nfe) 
		{
		    Log.e( LOG_TAG, "Error: " + nfe.getMessage() );
		}

		return i;
	}
	
	static float StrToFloat(String str, float def) 
	{
		try
		{
			return Float.parseFloat(str);
		}
		catch(NumberFormatException nfe) {
			
		}
		return def;
	}
	
	 /**
	  * Returns a fresh PointF so later changes to the copy don't move the original.
	  */
	 public static PointF copyPointF( PointF old )
	 {
		 PointF newF = new PointF();
		 newF.x = old.x;
		 newF.y = old.y;
		 return newF;
	 }
	 
	 /**
	  * XOR with 0xFFFFFF inverts the RGB channels and keeps alpha, e.g. 0xFF000000 becomes
	  * 0xFFFFFFFF.
	  */
	 static int getColor( int colorInt, boolean active )
	 {
		 if( active )
		 {
			 colorInt = colorInt ^ 0xFFFFFF;
		 }
		 return colorInt;
	 }
	 
	 /**
	  * A point is 1/72 inch, so at 160 dpi 12 pt gives 12 * 160 / 72 = 26.67 px.
	  */
	 public static float convertPtToPixel( Context context, float pt )
	 {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    return pt * metrics.densityDpi / 72;
	 }
	 
	 /**
	  * 25.4 mm is one inch, so at 160 dpi 25.4 mm maps to exactly 160 px.
	  */
	 public static double convertMmToPixel( Context context, double mm )
	 {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    return mm * metrics.densityDpi / 25.4;
	 }

    /**
     * Bitmap drawables return their own bitmap; both vector types are rendered onto a new
     * ARGB_8888 bitmap at their intrinsic size; any other type throws.
     */
    public static Bitmap Drawable2Bitmap( int drawableId, Context context )
    {
        Drawable drawable = ContextCompat.getDrawable( context, drawableId );
        Bitmap bitmap;
        if(drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else if(drawable instanceof VectorDrawableCompat) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } else if(drawable instanceof VectorDrawable) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
        return bitmap;
    }

    static boolean colorsShouldBeInverted( SharedPreferences settings )
	{
        return settings.getBoolean("InvertColorsDarkTheme", false );
    }
	
	static boolean isThemeDark( SharedPreferences settings )
	{
		// Any AppTheme value other than "0" counts as dark.
		String theme = settings.getString( "AppTheme", "0" );
		return !theme.equals("0");
	}

	
    public static String getFilenameSuffix( String filename, int filetype ) 
    {
		String extension = "";
        switch( filetype )
        {
            case FILETYPE_VECTOR:
                extension += SUFFIX_VECTOR;
                break;
            case FILETYPE_LAYOUT:
                extension += SUFFIX_LAYOUT;
                break;
            case FILETYPE_BITMAP:
                extension += SUFFIX_BITMAP;
                break;
            case FILETYPE_THUMBNAIL:
                extension += SUFFIX_THUMB;
                break;
            case FILETYPE_EMPTY:
                extension += "";
                break;
            case FILETYPE_SVG:
                extension += SUFFIX_SVG;
                break;
        }
        return filename + extension;
    }
    
    /**
     * A missing or non-numeric DebugInfo2 value falls back to 1.
     */
    public static int readDebugInfoLevel( SharedPreferences settings )
    {
	    int debugInfoLevel;

		String debugInfo = settings.getString("DebugInfo2", "1");
		debugInfoLevel = Utils.StrToInt(debugInfo,1);
	    return debugInfoLevel;
	}
	
	public static String getReverseDate()
	{
		// Year comes first, so sorting these strings as text orders them by time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String currentDateandTime = sdf.format( new Date() );
        return currentDateandTime;
	}

	/**
	 * Asks the media scanner to index the file at location so it appears in the gallery.
	 */
	static void galleryAddPic( Context context, String location )
	{
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File( location );
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);
	}

	public static void createParentDir( String location )
	{
        File exportDir;
        exportDir = new File( location ).getParentFile();
        if( !exportDir.exists() )
        {
            exportDir.mkdirs();
        }
	}

	/**
	 * Solves both segments in parametric form: ua and ub are the positions along the first and
	 * second segment, and a hit needs both in [0, 1]; e.g. (0,0)-(2,0) and (1,-1)-(1,1) give denom
	 * 4, ua = ub = 0.5 and the point (1,0).
	 */
	static boolean getLineIntersection( float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, PointF pointFoundOut )
	{
		float denom = (y4-y3) * (x2-x1) - (x4-x3) * (y2-y1);
		float numea = (x4-x3) * (y1-y3) - (y4-y3) * (x1-x3);
		float numeb = (x2-x1) * (y1-y3) - (y2-y1) * (x1-x3);

		// Zero denominator means the lines are parallel; numeb also being zero means they lie on
		// the same line.
		if ( denom == 0 )
		{
            if( numeb == 0 ) {
				// collinear segments: project the second segment onto the first one
				float len = (x2-x1) * (x2-x1) + (y2-y1) * (y2-y1);
				float u = ((x3-x1) * (x2-x1) + (y3-y1) * (y2-y1)) / len;
				float v = u + ((x4-x3) * (x2-x1) + (y4-y3) * (y2-y1)) / len;
				// The segments overlap when an endpoint of the second projects into the first, or
				// when its two endpoints lie on opposite sides of the first segment's start.
				if( (0 <= u && u <= 1) || (0 <= v && v <= 1) || ((u < 0) != (v < 0)) )
				{
					if( pointFoundOut != null )
					{
						pointFoundOut.x = x1 + u * (x2 - x1);
						pointFoundOut.y = y1 + u * (y2 - y1);
					}
                    return true;
                }
            }

            return false;
        }

		float ua = numea / denom;
		float ub = numeb / denom;

		if( 0 <= ua && ua <= 1 && 0 <= ub && ub <= 1 )
		{
			if( pointFoundOut != null )
			{
				pointFoundOut.x = x1 + ua * (x2 - x1);
				pointFoundOut.y = y1 + ua * (y2 - y1);
			}
            return true;
        }

        return false;
    }
	
	
	/**
	 * Alpha is masked off so exactly six hex digits remain, e.g. 0xFF00FF00 gives "#00FF00".
	 */
	public static String colorToHtml( int color )
	{
		return String.format(LCLFMT, "#%06X", 0xFFFFFF & color);
	}

    /**
     * Counts tenfold steps of resolution until it reaches the value: 250 gives 3 (1, 10, 100,
     * 1000), 0.05 gives -2 steps then +1, so -1; values at or below zero give 0.
     */
    static int getPrecision( double value )
    {
        int counter = 0;
        double resolution = 1;
        if( value > 1 )
        {
            while( value - resolution > 0 )
            {
                resolution *= 10;
                counter += 1;
            }
        }
        else if( value > 0 )
        {
            while( value - resolution < 0 )
            {
                resolution *= 0.1f;
                counter -= 1;
            }
            counter += 1;
        }

        return counter;
    }

    /**
     * Decimals are digits minus the precision, e.g. 250 with 4 digits gives "250.0" and 0.05 with
     * 3 digits gives "0.0500"; 0, 1 and values wider than digits print with no decimals.
     */
    public static String printFloat( double value, int digits )
    {
        int prec = getPrecision( value );

        int arg = 0;
        if (value != 0 && value != 1 && prec <= digits)
        {
            arg = digits - prec;
        }

        String s = "%." + arg + "f";
        return String.format(LCLFMT, s, value);

	}
	
	/**
	 * Lookup succeeds only when the package manager knows the name; NameNotFoundException means it
	 * is absent.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) 
	{
		try 
		{
		    context.getPackageManager().getPackageInfo(packagename, 0);
		    return true;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		    return false;
		}
	}

	public static File getOutputDir()
	{
		File file = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
        return file;
	}

    /**
     * Copies in 1 KB chunks until read reports no more bytes; the finally block closes the streams
     * that were opened, and IOExceptions reach the caller.
     */
    public static void copyFileUsingStream( File source, File dest ) throws IOException
    {
        InputStream is = null;
        OutputStream os = null;
        try
        {
            is = new FileInputStream( source );
            os = new FileOutputStream( dest );
            byte[] buffer = new byte[1024];
            int length;
            while( (length = is.read(buffer)) > 0 )
            {
                os.write( buffer, 0, length );
            }
        }
        finally
        {
            if (is != null)
                is.close();
            if (os != null)
                os.close();
        }
    }

	/**
	 * Gives readable names for logging; any other action code, such as a second pointer going
	 * down, yields "unknown".
	 */
	public static String eventActionToString( int event ) 
	{
		switch( event )
		{
			case MotionEvent.ACTION_DOWN:
				return "down";
			case MotionEvent.ACTION_MOVE:
				return "move";
			case MotionEvent.ACTION_UP:
				return "up";
			case MotionEvent.ACTION_CANCEL:
				return "cancel";
            case MotionEvent.ACTION_HOVER_MOVE:
                return "hover move";
            case MotionEvent.ACTION_HOVER_ENTER:
                return "hover enter";
            case MotionEvent.ACTION_HOVER_EXIT:
                return "hover exit";
		}
		return "unknown";
	}
}
