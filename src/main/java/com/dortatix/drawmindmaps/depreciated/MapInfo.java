/*
 * Declares a static method that takes an ImageView, a files directory, a thumbnail index, two
 * offsets, a map scale factor and BitmapFactory bounds options. MapsAdapter also uses this class
 * as its item type.
 */
package com.dortatix.drawmindmaps.depreciated;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

public class MapInfo {

    public static void renderItem(ImageView image, File filesDir, int thumb_index, float vx, float vy, float mapScaleFactor ,
                                  BitmapFactory.Options bounds) {
    }
}
