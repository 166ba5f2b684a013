/*
 * Lists deleted mind maps as a grid of thumbnails, each with its deletion time. The constructor
 * reads the display metrics and the DrawMapRatio and CircleRadius preferences once, fixing the
 * thumbnail size, a screen scale factor and the column count. setDataSet installs the first list
 * directly and diffs later ones against it. Binding a row parses that row's tab-separated metadata
 * file for the thumbnail DPI, ratio and deletion time, then draws the PNG that sits next to it.
 */
package com.dortatix.drawmindmaps.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.data.Mindmap;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Shows thumbnails of deleted mind maps together with their deletion time.
 */

public class ThumbsAdapter2 extends RecyclerView.Adapter<ThumbsAdapter2.ViewHolder> {

    /**
     * Set once in the constructor from the screen width and the scaled thumbnail width; callers
     * read it.
     */
    public int noOfColumns;

    /**
     * Null until the first setDataSet call. After that it is the first list passed in, refilled in
     * place by later calls.
     */
    private List<File> mDataSet;
    private ThumbAction openAction, deleteAction;
    private final Context context;
    private float drawMapRatio;
    /**
     * 1 when the screen's longer side exceeds 1000 dp, otherwise 0.5; it scales both the drawn
     * thumbnail size and the column width.
     */
    private float screenCorrection;
    /**
     * Thumbnail edge in pixels: the circle diameter plus margin, as 2.6 times the radius.
     */
    private int thumbSize;
    private BitmapFactory.Options options;

    public interface ThumbAction {
        void action (File thumbFile);
    }

    public ThumbsAdapter2(Context context,
                          @NonNull ThumbAction openAction,
                          ThumbAction deleteAction) {
        this.context = context;
        this.openAction = openAction;
        this.deleteAction = deleteAction;

        calculateNoOfColumns(context);
    }

    /**
     * Example: with circlePX 100, thumbSize is 260; on a 1080 x 2160 px screen at density 2 the
     * longer side is 1080 dp, so the correction is 1 and 1080 / (260 + 20) gives 3 columns; with
     * correction 0.5 it gives 1080 / 140 = 7.
     */
    private void calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidthPX = displayMetrics.widthPixels;  //px are pixelsize on the screen
        int screenHeigthPX = displayMetrics.heightPixels;
        float dpiScale = displayMetrics.density;  //dpiScale 1=160dpi  1.5=240dpi 2=320dpi  3=480dpi etc
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The defaults "2" and "20" are used when the preference keys are absent.
        drawMapRatio = Utils.StrToFloat(sp.getString("DrawMapRatio", "2"), 2f);
        float circleRadiusMM = Utils.StrToFloat(sp.getString("CircleRadius","20"),20f);
        float circlePX = (float) Utils.convertMmToPixel(
                context,
                circleRadiusMM/drawMapRatio);

        screenCorrection = (Math.max(screenWidthPX, screenHeigthPX)/dpiScale)>1000 ? 1f : 0.5f;
        thumbSize = (int) (circlePX * 2.6f);  //diameter+margin
        // dpiScale * 5 * 2 adds 5 dp of spacing on each side of a thumbnail, converted to pixels.
        noOfColumns = (int) (screenWidthPX/((thumbSize + dpiScale * 5f * 2f) * screenCorrection));
        options = new BitmapFactory.Options();
        // These decode options are reused for every row drawn in onBindViewHolder.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    /**
     * A null list is ignored. The first list is announced as one range inserted at position 0.
     * Later lists are diffed, and because both callbacks compare Files by path, a file at an
     * unchanged path is never reported as changed.
     */
    public void setDataSet(final List<File> newList) {
        if (newList == null) { return; }
        if (mDataSet == null) {
            mDataSet = newList;
            notifyItemRangeInserted(0, newList.size());
        } else {
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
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
                    File newFile = newList.get(newItemPosition);
                    File oldFile = mDataSet.get(oldItemPosition);
                    return oldFile.equals(newFile);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    File newFile = newList.get(newItemPosition);
                    File oldFile = mDataSet.get(oldItemPosition);
                    return oldFile.equals(newFile);
                }
            });
            // The diff is computed against the old contents, so the list is refilled only after
            // calculateDiff has run.
            diffResult.dispatchUpdatesTo(this);
            mDataSet.clear();
            mDataSet.addAll(newList);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.iv2)
        ImageView iv2;
        @BindView(R.id.tv2)
        TextView tv2;

        /**
         * ButterKnife.bind fills iv2 and tv2 through the generated ViewHolder binding.
         */
        public ViewHolder (View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_thumbnail2, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        File thumbFile = mDataSet.get(position);

        String contentFile = Utils.readStrFromFile(thumbFile.getAbsolutePath());
        HashMap<String, String> contentHash = new HashMap<>();
        // Each line is split on tabs. Lines with fewer than two fields are skipped, fields after
        // the second are ignored, and a repeated key keeps its last value; for example,
        // "thumbdpi\t160" maps thumbdpi to "160".
        String[] sLines = contentFile.split("\n");
        for (String l : sLines) {
            String[] sPair = l.split("\t");
            if (sPair.length >= 2) {
                contentHash.put(sPair[0], sPair[1]);
            }
        }
        float thumbDPI = Mindmap.getFloatParam(contentHash, "thumbdpi");
        float thumbRatio = Mindmap.getFloatParam(contentHash, "thumbratio");
        // This is null when the file has no deleteTime line.
        String deletedTime = contentHash.get("deleteTime");

        // The PNG lives in the metadata file's directory under the name img_<deleted
        // ID>_thumb.png.
        File pngThumb = new File(thumbFile.getParent(), "img_" + Utils.getDeletedID(thumbFile) + "_thumb.png");
        holder.tv2.setText(deletedTime);
        // Draws at the thumbnail size scaled by screenCorrection, on the thumbsBackground colour.
        Utils.drawThumb5(pngThumb.getAbsolutePath(), thumbDPI, thumbRatio, holder.iv2, screenCorrection,
                (int) (thumbSize * screenCorrection), drawMapRatio, options, context.getResources().getColor(R.color.thumbsBackground));
    }

    @Override
    public int getItemCount() { return (mDataSet == null) ? 0 : mDataSet.size(); }
}
