/*
 * Shows saved mind maps as a grid of thumbnails in a RecyclerView, one map name per cell, with a
 * contextual multi-select mode for deleting maps. The constructor works out the thumbnail size, a
 * screen scale factor and the column count from display metrics and preferences, and
 * onBindViewHolder draws each thumbnail with those values. A tap opens the map through openAction,
 * or toggles its selection while the action mode is active. A long press starts the action mode
 * and selects the item. Selected positions are kept in selectedItems, which the holders, the
 * action-mode callbacks and the delete dialog all use, and the list is cleared when the action
 * mode ends.
 */
package com.dortatix.drawmindmaps.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.auxiliary.CloudSync;
import com.dortatix.drawmindmaps.data.Mindmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThumbsAdapter extends RecyclerView.Adapter< ThumbsAdapter.ViewHolder > {

    private final SharedPreferences prefs;
    private final Context context;
    /**
     * Computed once in calculateNoOfColumns from the screen width at construction time.
     */
    public int noOfColumns;
    private List< String > mDataSet;
    private boolean multiSelect = false;

    /**
     * Holds adapter positions, not names, so each entry is only meaningful against mDataSet as it
     * was when the entry was added.
     */
    private ArrayList< Integer> selectedItems = new ArrayList();

    private ActionMode.Callback actionModeCallbacks = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Setting multiSelect and mmode here makes later taps toggle selection and lets
            // selectItem update the title.
            multiSelect = true;
            mmode = mode;
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The sync entry is hidden each time the menu is prepared; returning false reports
            // that the menu was not changed.
            menu.findItem(R.id.action_sync).setVisible(false);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_delete:
                    // Needs confirmation to delete
                    actionDelete(mode);
                    break;

                case R.id.action_sync:
                    Toast.makeText(context, "sync", Toast.LENGTH_SHORT).show();
                    List< CloudSync.DeltaItem > deltaFiles = CloudSync.DeltaItem.load("");
                    for (Integer item2 : selectedItems) {
                        String mapName = mDataSet.get(item2);
                    }
                    CloudSync.DeltaItem.save(deltaFiles, "");
                    notifyDataSetChanged();
                    mode.finish();
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Whichever way the mode ends, including mode.finish after a delete, the selection is
            // cleared and all cells are rebound so that no marker stays visible.
            multiSelect = false;
            selectedItems.clear();
            notifyDataSetChanged();
            mmode = null;
        }
    };
    private ActionMode mmode;
    private ThumbAction openAction;
    private ThumbAction deleteAction;


    private BitmapFactory.Options options;


    private int thumbSize;
    private float drawMapRatio;
    private float screenCorrection;


    /**
     * openAction must not be null. Both callbacks are stored, and the sizes are computed once
     * here.
     */
    public ThumbsAdapter(Context context, @NonNull ThumbAction openAction, ThumbAction drawAction) {
        this.context = context;
        this.openAction = openAction;
        this.deleteAction = drawAction;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        calculateNoOfColumns(context);
    }

    private void calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        float density = displayMetrics.density;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        drawMapRatio = Utils.StrToFloat(prefs.getString("DrawMapRatio", "2"), 2.0f);
        // The radius in mm is divided by drawMapRatio before it is converted. With the defaults
        // this is 20 mm / 2 = 10 mm, in pixels.
        float centralRadius = (float) Utils.convertMmToPixel(context, Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20) / drawMapRatio);

        int largerScreen = Math.max(screenWidth, screenHeight);
        /**
         * thumbs are drawn at full scale only when the larger screen side exceeds 1000 dp, otherwise at half scale
         */
        float ppdp = largerScreen / density;
        // ppdp is the larger side in dp. For example, 1920 px at density 2.0 is 960 dp, which
        // gives a screenCorrection of 0.5.
        screenCorrection = ppdp > 1000.0f ? 1.0f : 0.5f;

        // For example, if 10 mm is 63 px, thumbSize = (int)(63 * 2.6) = 163 px before scaling.
        thumbSize = (int) (centralRadius * 2.6f);

        // A cell is the thumbnail plus 5 dp on each side, all scaled by screenCorrection. For
        // example, at 1080 px width, density 2.75 and thumbSize 163: (163 + 27.5) * 0.5 = 95.25,
        // and 1080 / 95.25 = 11.3 truncates to 11 columns. The result is 0 when a single cell is
        // wider than the screen.
        noOfColumns = (int) (screenWidth / ((thumbSize + 5 * density * 2) * screenCorrection));

        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    public void setDataSet(List< String > newList) {
        // A null list is ignored and the current data stays.
        if (newList == null) {
            return;
        }
        // The first list is kept by reference. Later lists are diffed and their elements copied
        // into it, so later calls change the caller's first list.
        if (mDataSet == null) {
            mDataSet = newList;
            notifyItemRangeInserted(0, newList.size());
        } else {
            // Cells are matched by name only, so a map whose name is unchanged counts as unchanged
            // and is not rebound.
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return mDataSet.size();
                }

                @Override
                public int getNewListSize() {
                    return newList.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    String name = newList.get(newItemPosition);
                    return mDataSet.get(oldItemPosition).equals(name);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    String name = newList.get(newItemPosition);
                    return mDataSet.get(oldItemPosition).equals(name);
                }
            }).dispatchUpdatesTo(this);
            // The contents are replaced only after the diff, because the callback reads the old
            // mDataSet while it compares.
            mDataSet.clear();
            mDataSet.addAll(newList);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_thumb_wo_swipe, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String mapName = mDataSet.get(position);
        // The thumbnail size is scaled by screenCorrection here, matching the cell width used for
        // the column count.
        Utils.drawThumb4(mapName, holder.iv1, screenCorrection, (int) (thumbSize * screenCorrection), drawMapRatio, options, context.getResources().getColor(R.color.thumbsBackground));
        // The marker is set on every bind because recycled holders may still show another cell's
        // state.
        if (!selectedItems.contains(position)) holder.cardSelected.setVisibility(View.INVISIBLE);
        else holder.cardSelected.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.size();
    }

    public interface ThumbAction {
        void action(String mapName);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.iv1)
        ImageView iv1;

        @BindView(R.id.cardSelected)
        View cardSelected;
        @BindView(R.id.cardSync)
        View cardSync;

        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }


        @OnClick(R.id.iv1)
        void imageClick() {
            // getAdapterPosition returns -1 while an item is being removed or the layout is
            // pending. The index check skips that case, and selectItem checks it too.
            int idx = this.getAdapterPosition();
            if (multiSelect)
                selectItem(idx);
            else {
                if (idx >= 0)
                    openAction.action(mDataSet.get(idx));
            }
        }

        @OnLongClick(R.id.iv1)
        boolean imageLongClick() {
            int idx = this.getAdapterPosition();
            // The action mode is started only once. onCreateActionMode sets multiSelect during
            // this call, so the following selectItem actually selects the item.
            if (!multiSelect) ((AppCompatActivity) context).startSupportActionMode(actionModeCallbacks);
            selectItem(idx);
            return true;
        }


        /**
         * idx is an Integer, so selectedItems.remove(idx) removes that value, not the element at
         * index idx.
         */
        void selectItem(Integer idx) {
            if (multiSelect && idx >= 0) {
                if (selectedItems.contains(idx)) {
                    selectedItems.remove(idx);
                    cardSelected.setVisibility(View.INVISIBLE);
                } else {
                    selectedItems.add(idx);
                    cardSelected.setVisibility(View.VISIBLE);
                }
            }

            // For example, with 3 items selected the title is "3 " followed by the items_select
            // text.
            if (mmode != null) {
                mmode.setTitle(String.format(Utils.LCLFMT, "%d %s", selectedItems.size(), context.getResources().getText(R.string.items_select).toString()));
            }
        }
    }


    private void actionDelete(final ActionMode mode) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dlg_title_warning)
                .setMessage(context.getResources().getText(R.string.dialog_delete_map).toString() + "\n" +
                        context.getResources().getText(R.string.dialog_sure).toString())
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // list of objects should be in descending order, with top objects first, to let deletion list from bottom.
                            Collections.sort(selectedItems, (o1, o2) -> -o1.compareTo(o2));
                            List< CloudSync.DeltaItem > deltaFiles = CloudSync.DeltaItem.load("");
                            // The names are read before any entry is removed from mDataSet, so the
                            // positions still match.
                            for (Integer item2 : selectedItems) {
                                String mapName = mDataSet.get(item2);
                                Mindmap.delete(mapName);
                            }
                            CloudSync.DeltaItem.save(deltaFiles, "");
                            for (Integer item : selectedItems) {
                                // remove(int) removes by index. Because the order is descending,
                                // removing a higher position never shifts a lower one still to
                                // come; for example, [5, 2] removes 5 and then 2, both intact.
                                mDataSet.remove(item.intValue());
                                notifyItemRemoved(item);
                                notifyItemRangeChanged(item, mDataSet.size());
                            }
                            notifyDataSetChanged();
                            // The count is taken before mode.finish, because onDestroyActionMode
                            // clears selectedItems.
                            Toast.makeText(context, String.format(Utils.LCLFMT, "%d %s", selectedItems.size(), context.getResources().getText(R.string.items_deleted).toString()), Toast.LENGTH_LONG).show();
                            mode.finish();
                            break;
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }
}
