/*
 * Application subclass that, on startup, stores the app's internal and external file directories
 * and screen density in static fields of Utils, and keeps itself as a static context.
 */
package com.dortatix.drawmindmaps;

import android.content.Context;
import android.os.Environment;

import androidx.multidex.MultiDexApplication;

public class DrawMindmapsApp extends MultiDexApplication {

	public static Context context;
	
    @Override
    public void onCreate() 
    {
      super.onCreate();
      
      Utils.internal_dir = getFilesDir().getAbsolutePath();
      Utils.external_dir = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/files";
  	  Utils.dpi = getResources().getDisplayMetrics().densityDpi;
  	  Utils.density = getResources().getDisplayMetrics().density;
      
      // Assigned last, after the fields above are filled.
      context = this;
    }
}
