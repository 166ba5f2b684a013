/*
 * Hosts the vector drawing board. It picks a phone or tablet layout from preference values and the
 * screen size, binds its views with ButterKnife, and shows a sketch over a shared background
 * bitmap. Loading has two steps: loadSketchStep1 starts the vector preload and the background
 * decode on two worker threads, and loadSketchStep2 finishes the vector load and opens the board.
 * When mode 2 is active and the view has no width yet, onResume runs the same sequence itself.
 * Closing optionally saves, stores the toolbar state, calls Utils.clearBackBitmap and then tells
 * the host activity through SketchClosedListener.
 */
package com.dortatix.drawmindmaps.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Unbinder;

import com.dortatix.drawingsketch.VectorDrawableView;
import com.dortatix.drawmindmaps.R;
import com.dortatix.drawmindmaps.Utils;
import com.dortatix.drawmindmaps.auxiliary.HelpView;
import com.dortatix.pentoolbar.ToolbarLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SketchFragment extends Fragment {

    public static final String SKETCHPARAM_IMG = "img";
    public static final String SKETCHPARAM_VECTOR = "vector";
    public static final String SKETCHPARAM_ISPARENT = "isParent";
    public static final String SKETCHPARAM_ISEXTERNAL = "isExternal";
    @BindView(R.id.vectorView1) VectorDrawableView vectorSketch;
    @BindView(R.id.drawing_toolbar2) ToolbarLayout toolbar;
    @BindView(R.id.btn_drawing_back2) ImageButton btnSketchBack;
    @BindView(R.id.ivSketchBack) ImageView ivSketchBack;
    private Context context;
    /**
     * Set in onAttach and cleared in onDetach, so close_drawing_board must only run while the
     * fragment is attached.
     */
    SketchClosedListener mListener;
    @BindView(R.id.innerSketchLayout) RelativeLayout innerSketchLayout;
    private SharedPreferences prefs;
    private Unbinder unbinder;

    public SketchFragment() {
        // Required empty public constructor
    }

    public static SketchFragment newInstance() {
        return new SketchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before onCreateView, because usesTabletLayout reads these preferences while
        // the layout is being inflated.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        context = getContext();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int resForm;

        // The layout choice and resizeSketchArea both call usesTabletLayout, so they agree only
        // while the preferences and the screen size stay the same between the two calls.
        if (usesTabletLayout())
            resForm = R.layout.frg_sketch_tablet;
        else
            resForm = R.layout.frg_sketch_phone;

        return inflater.inflate(resForm, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding has to come before resizeSketchArea and the back-button adjustment, which both
        // use bound views. The Unbinder is kept for onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        resizeSketchArea();
        Utils.adjustBackBtnSmallScreens(context, btnSketchBack, R.id.editPanel2);
    }

    /**
     * Loads the vector sketch and the background bitmap on worker threads.
     */
    public void loadSketchStep1(String mfn) {
        Log.d("MyApp3", "SketchFragment loadSketchStep1 " + mfn);
        // Drops the previous background so that it is not shown while the new one decodes.
        ivSketchBack.setImageDrawable(null);
        // The two threads let the vector preload and the bitmap decode run at the same time.
        // shutdown lets the submitted tasks finish but accepts no new ones, and nothing here waits
        // for them, which is why loadSketchStep2 is a separate call.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        executor.submit(() -> vectorSketch.preloadByName(mfn));
        executor.submit(this::loadSketchBackground);
        executor.shutdown();
    }

    private void loadSketchBackground() {
        // Utils.back_bm is shared between calls: the file is decoded only while it is null, so
        // later loads reuse the same bitmap.
        if (Utils.back_bm == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            String availableBgImage = Utils.getInternalPath(Utils.PATH_BACK_IMG, context);
            Utils.back_bm = BitmapFactory.decodeFile(availableBgImage, opts);
        }
        // From loadSketchStep1 this runs on an executor thread, so the ImageView must be updated
        // on the UI thread. When called from onResume it is already on the UI thread, and
        // runOnUiThread runs the action at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivSketchBack.setImageBitmap(Utils.back_bm);
            }
        });
    }

    /**
     * Finishes loading on the UI thread and opens the drawing board.
     */
    public void loadSketchStep2() {
        vectorSketch.loadStep2();
        open_drawing_board2();
    }

    public void onResume() {
        super.onResume();

        // The reload happens only when the stored mode is 2 (default 1) and the drawing view has
        // not been laid out yet (width 0). It then runs entirely on the UI thread, without the
        // two-step load.
        if (prefs.getInt("CurMode", 1) == 2)
            if (vectorSketch.getWidth() == 0) {
                Log.d("MyApp3", "SketchFragment onResume");
                vectorSketch.preloadLast(Utils::generateNewDrawingName);
                loadSketchBackground();
                open_drawing_board2();
            }
    }

    @Override
    public void onPause() {
        super.onPause();

        // In mode 2, every pause calls vectorSketch.save(true), sets the "VectorSketch" flag and
        // stores the toolbar state. apply writes the preference in the background.
        if (prefs.getInt("CurMode", 1) == 2) {
            Log.d("MyApp2", "SketchFragment onPause");
            vectorSketch.save(true);
            prefs.edit()
                    .putBoolean("VectorSketch", true)
                    .apply();
            toolbar.saveToolbarState();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound view fields and removes their listeners. Methods that touch views must
        // not run again until onViewCreated binds them again.
        unbinder.unbind();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * With the default strings, a radius of 20 mm and a ratio of 2.5 give px(20 mm) * 2 * 2.5,
     * which is the pixel size of 100 mm, truncated to int.
     */
    private int calcDrawingAreaSize() {
        float circleRadius = Utils.StrToFloat(prefs.getString("CircleRadius", "20"), 20);
        float drawingAreaRatio = Utils.StrToFloat(prefs.getString("DrawingAreaRatio", "2.5"), 2.5f);

        double pixelRadius = Utils.convertMmToPixel(context, circleRadius);
        return (int) (pixelRadius * 2.0f * drawingAreaRatio);
    }

    /**
     * The tablet layout is used only when the setting is on and the sketch area fits.
     */
    private boolean usesTabletLayout() {
        // Both conditions are evaluated again on every call, so a changed preference takes effect
        // on the next inflation or readSettings.
        return isTabletMode() && prefs.getBoolean("SketchPanelsOutside", false);
    }

    /**
     * whether the sketch area with a toolbar on each side fits into the smaller screen side
     */
    private boolean isTabletMode() {
        // Each toolbar is its column count times 32 dp, scaled to pixels by Utils.density. For
        // example, 2 columns at density 2.0 give 128 px, so a 500 px sketch needs more than 756 px
        // on the shorter screen side.
        int toolbarWidth = (int) ((ToolbarLayout.getColumnsInToolbar(ToolbarLayout.getNumberPens(prefs)) * 32) * Utils.density);
        int sketchSide = calcDrawingAreaSize();
        int contentWidth = toolbarWidth + sketchSide + toolbarWidth;
        int smallestSide;

        Point size = new Point();
        // Reads the display through the activity's window manager, so the fragment must be
        // attached.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getSize(size);
        smallestSide = Math.min(size.x, size.y);

        // The comparison is strict: content exactly as wide as the shorter side does not count as
        // fitting.
        return contentWidth < smallestSide;
    }

    private void resizeSketchArea() {
        // in tablet mode the sketch area is a square of the calculated drawing area size
        if (usesTabletLayout()) {
            // Only the tablet layout gets a fixed square. On the phone layout the layout
            // parameters from the XML stay as they are.
            int sketchSide = calcDrawingAreaSize();
            ViewGroup.LayoutParams layoutParams = innerSketchLayout.getLayoutParams();
            layoutParams.height = sketchSide;
            layoutParams.width = sketchSide;
            innerSketchLayout.setLayoutParams(layoutParams);
        }
    }

    @OnClick(R.id.tv_zoom_reset)
    void actionResetZoomVector() {
        vectorSketch.action_reset_zoom();
    }

    private void open_drawing_board2() {
        // The argument is true when the sketch file does not exist yet.
        toolbar.selectActiveButton(!vectorSketch.file_exists());
        vectorSketch.set_pen_friendly(prefs.getBoolean("PenFriendly", false));
        vectorSketch.repaint();
        // With force false, help screen 3 appears only the first time the board opens.
        showHelp(3, false);
    }

    private void close_drawing_board(boolean documentToTop) {
        // fix_drag_selection runs before the optional save, in both the saving path and the
        // discarding path.
        vectorSketch.fix_drag_selection();
        if (documentToTop) {
            vectorSketch.save(false);
        }
        toolbar.saveToolbarState();
        Utils.clearBackBitmap(context);
        // The listener receives true in both paths, whether the sketch was saved or not.
        mListener.onSketchClosed(true);
    }

    @OnClick(R.id.btn_drawing_back2)
    public void drawingboardBackBtn() {
        // save the sketch and close the drawing board
        close_drawing_board(true);
    }

    @OnLongClick(R.id.btn_drawing_back2)
    public boolean drawingboardBackBtn2() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dlg_title_warning)
                .setMessage(R.string.dlg_back_wo_saving)
                .setPositiveButton(R.string.yes, (DialogInterface.OnClickListener) (dialog, which) -> {
                    // Only the positive button has a listener, so which is BUTTON_POSITIVE here;
                    // "no" just dismisses the dialog.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            close_drawing_board(false);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();

        // consume the long click
        return true;
    }

    /**
     * display help in drawing board once
     *
     * @param helpNumber    number of the help screen
     * @param force         reset the already-displayed flags first
     */
    private void showHelp(int helpNumber, boolean force) {

        // Only the flags for screens 1, 3 and 4 are removed; a flag for any other help number
        // stays.
        if (force) {
            SharedPreferences.Editor tempPrefs = prefs.edit();
            tempPrefs
                    .remove("Help1AlreadyDisplayed")
                    .remove("Help3AlreadyDisplayed")
                    .remove("Help4AlreadyDisplayed")
                    .apply();
        }

        // For helpNumber 3 the key is "Help3AlreadyDisplayed". The presence of the key, not its
        // value, marks the screen as already shown.
        String keyName = String.format(Utils.LCLFMT, "Help%dAlreadyDisplayed", helpNumber);

        if (prefs.contains(keyName))
            return;

        // The help view is added on top of the sketch, and the flag is written right after the
        // screen is shown.
        HelpView vh = new HelpView(context);
        innerSketchLayout.addView(vh);
        vh.show_screen(helpNumber);
        prefs.edit().putBoolean(keyName, true).apply();
    }

    /**
     * Reapplies the preference-driven size, toolbar setup and drawing settings. It uses bound
     * views, so it may only run between onViewCreated and onDestroyView.
     */
    public void readSettings() {
        resizeSketchArea();
        toolbar.initToolbar();
        vectorSketch.read_settings();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement SketchClosedListener; otherwise attaching fails
            // with a ClassCastException that names the context.
            mListener = (SketchClosedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SketchClosedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity so it learns when the drawing board closes.
     */
    public interface SketchClosedListener {
        void onSketchClosed(boolean changedContent);
    }
}
