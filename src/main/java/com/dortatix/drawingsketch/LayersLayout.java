/*
 * Shows a collapsible panel listing drawing layers with the last list element first, and forwards
 * user actions to a LayerPanelInterface listener instead of editing the list itself. The owner
 * supplies the list through updateList and the selection through selectLayer. The inner adapter
 * reverses the order for display and converts row positions back to list indices before calling
 * the listener. A long press on a row starts a drag, and a drop on the list requests a move.
 * Whether the panel body is shown is saved to default shared preferences when focus or visibility
 * is lost, and restored when they return.
 */
package com.dortatix.drawingsketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class LayersLayout extends FrameLayout {

    /**
     * The index arguments are real indices into the layer list, not row positions; index 0 appears
     * as the last row.
     */
    interface LayerPanelInterface {
        void addLayerRequest();

        void deleteLayerRequest();

        void moveLayerUpRequest();

        void moveLayerDownRequest();

        void moveLayersRequest(int from, int to);

        void selectLayerRequest(int realIndex);

        void switchLayerVisibilityRequest(int realIndex, boolean b);

        void infoRequest();
    }

    private SharedPreferences prefs;
    private View layersLayout;
    private CheckBox layersPanelSwitch;
    /**
     * This is the owner's list itself, not a copy. The adapter reads it on every getCount and
     * getItem call.
     */
    private List<Layer> layers;
    /**
     * This is a real list index, not a row position; getView converts it to compare with each row.
     */
    private int selectedLayer;
    private ListView listView;
    private LayersAdapter layersAdapter;
    private Context context;
    /**
     * This is the row position recorded by the long press that started the current drag, and the
     * drop handler reads it.
     */
    private int startDragPosition;

    public LayersLayout(Context context) {
        super(context);
        init(context);
    }

    public LayersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LayersLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        View l = inflate(getContext(), R.layout.layers_layout, null);
        addView(l);
        layersLayout = l;

        selectedLayer = 0;
        // Resource 0 is never inflated because getView builds its own rows.
        layersAdapter = new LayersAdapter(getContext(), 0);
        listView = layersLayout.findViewById(R.id.layersListview);
        listView.setAdapter(layersAdapter);

        // Returning true for every event keeps the list receiving the drag through to the drop and
        // the end.
        listView.setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()){
                    case DragEvent.ACTION_DRAG_ENDED: {
                        // The local state is the row hidden by the long press. Showing it again on
                        // drag end restores it whether or not the drop landed on a row.
                        View draggedView = (View) event.getLocalState();
                        draggedView.setVisibility(VISIBLE);
                        break;
                    }
                    case DragEvent.ACTION_DROP: {
                        // pointToPosition returns -1 when the drop misses every row, and shift
                        // ignores negative targets. For example, with 5 layers, dropping row 0
                        // onto row 3 requests moving real index 4 to real index 1.
                        int dropPosition = listView.pointToPosition((int) event.getX(),(int) event.getY());
                        layersAdapter.shift(startDragPosition,dropPosition);
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });

        l.findViewById(R.id.addLayer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.addLayerRequest();
            }
        });

        l.findViewById(R.id.deleteLayer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.deleteLayerRequest();
            }
        });

        l.findViewById(R.id.infoLayer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast shows even when no listener is set.
                Toast.makeText(context, "Info layer click", Toast.LENGTH_LONG).show();
                if (listener != null) listener.infoRequest();
            }
        });

        layersPanelSwitch = l.findViewById(R.id.layersPanelSwitch);
        layersPanelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // INVISIBLE rather than GONE keeps the hidden toolbar and list occupying their
                // space.
                int visibility = isChecked ? VISIBLE : INVISIBLE;
                layersLayout.findViewById(R.id.layersToolbar).setVisibility(visibility);
                layersLayout.findViewById(R.id.layersListview).setVisibility(visibility);
            }
        });

        listener = null;

        // In the layout editor no owner supplies data, so three sample layers and an open panel
        // are shown.
        if (isInEditMode()) {
            layers = new ArrayList<>();
            layers.add(new Layer());
            layers.add(new Layer());
            layers.add(new Layer());
            layersAdapter.notifyDataSetChanged();
            layersPanelSwitch.setChecked(true);
        }

    }

    /**
     * Keeps a reference to the given list and redraws. A null list shows zero rows.
     */
    public void updateList(List<Layer> layers) {
        this.layers = layers;
        layersAdapter.notifyDataSetChanged();
    }

    private LayerPanelInterface listener;

    public void setListener(LayerPanelInterface listener) {
        this.listener = listener;
    }

    /**
     * Takes a real index; the refresh makes the matching row bold.
     */
    public void selectLayer(int realIndex) {
        this.selectedLayer = realIndex;
        layersAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) resume();
        else pause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) resume();
        else pause();
    }

    public void pause() {
        // The key written here is the one resume reads back.
        prefs.edit().putBoolean("LayersPanelDisplayed", layersPanelSwitch.isChecked()).apply();
    }

    public void resume() {
        // Without a saved value the panel starts collapsed.
        boolean displayed = prefs.getBoolean("LayersPanelDisplayed", false);
        // setChecked fires the switch listener, which also updates toolbar and list visibility;
        // the comparison avoids a redundant run.
        if (layersPanelSwitch.isChecked() != displayed) layersPanelSwitch.setChecked(displayed);
    }

    /**
     * Rows come from the outer layers field, with getCount and getItem overridden. Row position p
     * maps to real index size - p - 1; with 4 layers, row 0 is index 3.
     */
    class LayersAdapter extends ArrayAdapter<Layer> implements View.OnTouchListener{


        public LayersAdapter(@NonNull Context context, int resource) {
            super(context, resource);
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view;
            final ViewHolder vh;

            // Only new rows get the touch listener and holder; recycled rows already carry both.
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layer_item, null);
                view.setOnTouchListener(this);
                vh = new ViewHolder(view);
                view.setTag(vh);
            } else {
                view = convertView;
                vh = (ViewHolder) view.getTag();
            }

            final Layer layer = getItem(position);
            if (layer != null) {
                // The mapping is its own inverse, so applying it to the real selected index yields
                // its row. With 4 layers, selectedLayer 1 gives row 2.
                boolean selected = position == getRealLayerIndex(selectedLayer);

                TextView layerName = view.findViewById(R.id.layerName);
                layerName.setText(layer.name);
                layerName.setTextAppearance(context, selected ? R.style.TextBold :
                        R.style.TextNormal);

                CheckBox layerDisplayed = view.findViewById(R.id.layerDisplayed);
                // The old listener is cleared before setChecked, so rebinding a recycled row does
                // not send a visibility request for the layer it showed before.
                layerDisplayed.setOnCheckedChangeListener(null);
                layerDisplayed.setChecked(layer.visible);
                layerDisplayed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (listener != null) {
                            int realIndex = getRealLayerIndex(position);
                            listener.switchLayerVisibilityRequest(realIndex, isChecked);
                        }
                    }
                });

                view.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The drop handler needs the row where the drag began.
                        startDragPosition = position;
                        // Rounds the last touch point in the row so the drag shadow stays under
                        // the finger where the row was grabbed, instead of at its centre.
                        final int touchedX = (int)(vh.lastTouchedX+0.5f);
                        final int touchedY = (int)(vh.lastTouchedY+0.5f);
                        // Passing the row as local state lets the list's drag-end handler show it
                        // again after it is hidden below.
                        v.startDrag(null, new View.DragShadowBuilder(v){
                            @Override
                            public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                                super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
                                shadowTouchPoint.x = touchedX;
                                shadowTouchPoint.y = touchedY;
                            }

                            @Override
                            public void onDrawShadow(Canvas canvas) {
                                super.onDrawShadow(canvas);
                            }
                        }, v, 0);
                        v.setVisibility(INVISIBLE);
                        return false;
                    }
                });


                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            int realIndex = getRealLayerIndex(position);
                            listener.selectLayerRequest(realIndex);
                        }
                    }
                });
            }

            return view;
        }

        @Override
        public int getCount() {
            // With no list there are zero rows.
            return layers == null ? 0 : layers.size();
        }

        @Nullable
        @Override
        public Layer getItem(int position) {
            // The lookup is reversed, so the last list element is row 0.
            return layers == null ? null : layers.get(layers.size() - position - 1);
        }

        private int getRealLayerIndex(int position) {
            // Returns 0 when there is no list. With 3 layers, row 0 gives 2 and row 2 gives 0.
            return layers == null ? 0 : layers.size() - position - 1;
        }

        public void shift(int fromPosition, int toPosition) {
            Log.d("MyApp", String.format(Utils.LCLFMT,"request %d --> %d /// %d -> %d", fromPosition, toPosition, getRealLayerIndex(fromPosition), getRealLayerIndex(toPosition)));
            // A negative target (a drop off every row) or a missing listener skips the move.
            // Otherwise the listener reorders the list and notifyDataSetChanged redraws from it.
            if (toPosition >= 0 && listener != null) {
                listener.moveLayersRequest(getRealLayerIndex(fromPosition), getRealLayerIndex(toPosition));
                notifyDataSetChanged();
            }
        }


        /**
         * Stores the last touch point in the row's own coordinates, for placing the drag shadow.
         */
        private class ViewHolder {
            public float lastTouchedX;
            public float lastTouchedY;
            public ViewHolder(View itemView) {
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Runs on each touch of a row, including the one that precedes a long press. Returning
            // false lets click and long-click handling continue.
            ViewHolder vh = (ViewHolder) v.getTag();
            vh.lastTouchedX=event.getX();
            vh.lastTouchedY=event.getY();
            return false;
        }
    }
}
