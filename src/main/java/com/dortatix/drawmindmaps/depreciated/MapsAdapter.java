/*
 * An ArrayAdapter over MapInfo items that passes the context and list to the superclass, with 0 as
 * the layout resource.
 */
package com.dortatix.drawmindmaps.depreciated;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class MapsAdapter extends ArrayAdapter<MapInfo> {

    public MapsAdapter(Context context, List<MapInfo> maps, boolean flat_disposition) {
        super(context, 0, maps);
    }

}
