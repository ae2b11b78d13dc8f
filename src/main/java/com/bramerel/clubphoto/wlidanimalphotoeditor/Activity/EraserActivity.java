/*
 * Runs a screen for erasing and restoring parts of an image. The bitmap comes either from
 * AppState.currentBitmap or from the intent's data URI, which is decoded on a worker thread.
 * onCreate calls loadBannerAd, bindViews, setupEditor and setupListeners in that order, and the
 * later steps use the view fields that bindViews fills. The image is shown in an EditorView
 * stacked over a green-tinted preview inside mainLayout. The tool buttons in onClick change the
 * editor mode, which seek-bar panel is visible and the toolbar title. Done passes the editor's
 * final bitmap to FeatherActivity through AppState, while back and home ask before returning to
 * StartAppActivity.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.Activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.bramerel.clubphoto.playApps.StartAppActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.R;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.AppState;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.ImageUtils;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.ZoomTouchListener;
import com.bramerel.clubphoto.wlidanimalphotoeditor.view.EditorView;

@SuppressLint("NewApi")
public class EraserActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared static value that setupEditor overwrites with 1 on every creation, so the initial 6
     * holds only until the first EraserActivity is created.
     */
    public static int sampleSize = 6;
    /**
     * Holds the bitmap that finishEditing takes from editorView; the local of the same name inside
     * createTintedBitmap shadows it.
     */
    Bitmap resultBitmap = null;
    Uri imageUri;
    /**
     * Display width in pixels, set by setupEditor before any image is decoded or scaled, since
     * both the loader and the background decode use it as a bound.
     */
    private int screenWidth;
    /**
     * Display height minus the pixel size of 120dp from ImageUtils.dpToPx, which is the space left
     * for the image. For example, if 120dp comes to 360 px, a 1920 px display gives 1560.
     */
    private int canvasHeight;
    /**
     * Rebuilt by showEditor or by the isFromMain branch of setupEditor. It is still null while an
     * asynchronous load is pending, which is why the seek-bar listeners test it before use.
     */
    private EditorView editorView;
    /**
     * Tinted copy of the image added beneath editorView; only the restore tool makes it visible.
     */
    private ImageView previewImage;
    /**
     * Written by the loader thread and read on the UI thread by showEditor, which the dismiss
     * listener calls once loading ends.
     */
    private Bitmap sourceBitmap = null;
    /**
     * Set to 101 when done is chosen, just before finishEditing.
     */
    private int resultCode;
    private ProgressDialog progressDialog;
    /**
     * Cleared before each load and set by the worker on any failure; the dismiss listener reads it
     * to choose between the error toast and showEditor.
     */
    private boolean importFailed = false;
    private TextView autoOffsetText;
    private SeekBar autoOffsetSeekBar;
    /**
     * These two bars and autoOffsetSeekBar share one listener, so all three drive the same editor
     * offset.
     */
    private SeekBar offsetSeekBar, lassoOffsetSeekBar;
    private TextView offsetText;
    private TextView cutOffsetText;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private ImageButton upButton;
    private ImageView eraseButton;
    private ImageButton lassoButton;
    private TextView autoText;
    private ImageView autoButton;
    private TextView eraseText;
    private TextView restoreText;
    private ImageView restoreButton;
    private TextView lassoText;
    private TextView zoomText;
    private ImageView zoomButton;
    private RelativeLayout mainLayout;
    private TextView thresholdText;
    private TextView radiusText;
    private SeekBar radiusSeekBar;
    private SeekBar thresholdSeekBar;
    private RelativeLayout mainSeekContainer;
    /**
     * Static, so the toolbar reference outlives the activity instance that bound it; onClick sets
     * its title for each tool.
     */
    static Toolbar toolbar;
    private ImageView backgroundImage;
    /**
     * Cut-choice layouts for the lasso tool and the panel that holds its offset seek bar.
     */
    private RelativeLayout outsideCutLayout, insideCutLayout, offsetSeekLayout;
    /**
     * The three per-tool panels; onClick makes at most one of them visible at a time.
     */
    private LinearLayout offsetLayout, thresholdLayout, lassoLayout;

    private void loadSourceImage(final Uri source) {
        // The URI is stored in AppState before the worker starts, because the worker reads
        // AppState.imageUri rather than the parameter.
        AppState.imageUri = source;
        importFailed = false;

        // Lollipop and later get the dialog built with the AppAlertDialog style; older versions
        // use the default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressDialog = new ProgressDialog(EraserActivity.this,
                    R.style.AppAlertDialog);
        } else {
            progressDialog = new ProgressDialog(EraserActivity.this);
        }

        progressDialog.setMessage(AppState.getStyledText(this, "Importing Image"));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled, so the only way past it is the dismiss call in the
        // worker, which then decides what the screen does next.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Decoding and scaling run off the UI thread. The worker's only way of reporting back is
        // through sourceBitmap, importFailed and the dialog dismissal.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Passes the larger canvas side as the size hint. For example, a 1080 x 1560
                    // canvas passes 1560.
                    sourceBitmap = ImageUtils.decodeUriBitmap(AppState.imageUri,
                            EraserActivity.this,
                            (screenWidth > canvasHeight) ? screenWidth
                                    : canvasHeight);

                    // Rescales when either side is larger than the canvas, or when both sides are
                    // smaller. For example, a 1080 x 1200 bitmap on a 1080 x 1560 canvas has a
                    // width equal to the canvas, so neither clause holds and it keeps its size.
                    if ((sourceBitmap.getWidth() > screenWidth)
                            || (sourceBitmap.getHeight() > canvasHeight)
                            || ((sourceBitmap.getWidth() < screenWidth) && (sourceBitmap
                            .getHeight() < canvasHeight))) {
                        sourceBitmap = ImageUtils.scaleBitmap(sourceBitmap,
                                screenWidth, canvasHeight);
                    }

                    if (sourceBitmap == null) {
                        importFailed = true;
                    }

                    // Keeps the spinner up for one more second after decoding before the dismissal
                    // hands control back.
                    Thread.sleep(1000);
                } catch (final Throwable e) {
                    e.printStackTrace();
                    importFailed = true;
                    progressDialog.dismiss();
                }
                // Dismissing from this worker fires the listener below. Dialog dismissal is
                // delivered on the dialog's UI thread, so showEditor and finish run there.
                progressDialog.dismiss();
            }
        });
        thread.start();

        progressDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // On failure, shows R.string.import_error and closes the activity; otherwise
                    // it builds the editor from the freshly loaded sourceBitmap.
                    public void onDismiss(DialogInterface dialog) {
                        if (importFailed) {
                            Toast.makeText(
                                    EraserActivity.this,
                                    EraserActivity.this
                                            .getResources()
                                            .getString(R.string.import_error),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        } else {
                            showEditor();
                        }
                    }
                });
    }

    /**
     * Creates a 50dp-high Audience Network banner for the placement id in R.string.fb_banner. It
     * adds the banner to the banner_ad_g container before requesting the ad, so the view is
     * already in the layout when the ad arrives.
     */
    private void loadBannerAd() {
        AdView adView = new AdView(this, getResources().getString(R.string.fb_banner), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_ad_g);
        adContainer.addView(adView);
        adView.loadAd();
    }


    /**
     * Looks up every view field from activity_eraser. setupEditor and setupListeners both
     * dereference these fields, so this must run after setContentView and before them.
     */
    private void bindViews() {
        offsetSeekLayout = (RelativeLayout) findViewById(R.id.offset_seekbar_lay);
        mainSeekContainer = (RelativeLayout) findViewById(R.id.main_seek_container);
        mainLayout = (RelativeLayout) findViewById(R.id.relative_main);
        thresholdLayout = (LinearLayout) findViewById(R.id.lay_threshold_seek);
        offsetLayout = (LinearLayout) findViewById(R.id.seek_lay_offset);
        lassoLayout = (LinearLayout) findViewById(R.id.lay_lasso_cut);
        insideCutLayout = (RelativeLayout) findViewById(R.id.inside_cut_lay);
        outsideCutLayout = (RelativeLayout) findViewById(R.id.outside_cut_lay);
        undoButton = (ImageButton) findViewById(R.id.btn_undo);
        redoButton = (ImageButton) findViewById(R.id.btn_redo);
        upButton = (ImageButton) findViewById(R.id.btn_up);
        autoButton = (ImageView) findViewById(R.id.auto_btn);
        eraseButton = (ImageView) findViewById(R.id.erase_btn);
        restoreButton = (ImageView) findViewById(R.id.restore_btn);
        lassoButton = (ImageButton) findViewById(R.id.lasso_btn);
        zoomButton = (ImageView) findViewById(R.id.zoom_btn);
        backgroundImage = (ImageView) findViewById(R.id.tbg_img);
        toolbar = (Toolbar) findViewById(R.id.edit_toolbar);
        offsetSeekBar = (SeekBar) findViewById(R.id.seekbar_offset);
        autoOffsetSeekBar = (SeekBar) findViewById(R.id.offset_seekbar1);
        lassoOffsetSeekBar = (SeekBar) findViewById(R.id.offset_seekbar2);
        radiusSeekBar = (SeekBar) findViewById(R.id.radius_seekbar);
        thresholdSeekBar = (SeekBar) findViewById(R.id.threshold_seekbar);
        autoText = (TextView) findViewById(R.id.txt_auto);
        eraseText = (TextView) findViewById(R.id.txt_erase);
        restoreText = (TextView) findViewById(R.id.txt_restore);
        lassoText = (TextView) findViewById(R.id.txt_lasso);
        zoomText = (TextView) findViewById(R.id.txt_zoom);
        thresholdText = (TextView) findViewById(R.id.txt_threshold);
        autoOffsetText = (TextView) findViewById(R.id.txt_offset1);
        radiusText = (TextView) findViewById(R.id.radius_txt);
        offsetText = (TextView) findViewById(R.id.txt_offset);
        cutOffsetText = (TextView) findViewById(R.id.txtcutOffset);
    }

    /**
     * Measures the canvas, then either builds the editor at once from AppState.currentBitmap or
     * schedules a load of the intent's URI. It then styles the toolbar as the support action bar
     * with a white back arrow.
     */
    private void setupEditor() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        canvasHeight = metrics.heightPixels
                - ImageUtils.dpToPx(this, 120);
        sampleSize = 1;

        // When opened with isFromMain, the editor starts from the bitmap already held in
        // AppState.currentBitmap. Otherwise the image is loaded from the intent's data URI.
        if (getIntent().getBooleanExtra("isFromMain", false)) {

            // The backdrop drawable is decoded to the canvas size and sits behind mainLayout's
            // contents.
            backgroundImage.setImageBitmap(ImageUtils.decodeResourceBitmap(this, R.drawable.tbg1, screenWidth, canvasHeight));

            editorView = new EditorView(this);
            previewImage = new ImageView(this);

            editorView.setImageBitmap(AppState.currentBitmap);
            // The tinted preview is built from the same bitmap, so it matches the editor image in
            // size and layout.
            previewImage.setImageBitmap(createTintedBitmap(AppState.currentBitmap));
            // Starts in the same state that the zoom tool sets: editing off and mode 0.
            editorView.setEditing(false);
            editorView.setMode(0);
            editorView.invalidate();
            // setupListeners has not run yet when this branch executes, so these positions do not
            // reach editorView here. showEditor makes the same calls after the listeners exist,
            // and there they take effect.
            offsetSeekBar.setProgress(225);
            radiusSeekBar.setProgress(18);
            thresholdSeekBar.setProgress(20);
            // The container is found by the same id as mainLayout. Its layout params are read and
            // set back unchanged after the children are replaced.
            RelativeLayout container = (RelativeLayout) findViewById(R.id.relative_main);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container
                    .getLayoutParams();
            // Removes any earlier children and resets the scale to 1 before the new pair of views
            // is added.
            mainLayout.removeAllViews();
            mainLayout.setScaleX(1.0f);
            mainLayout.setScaleY(1.0f);
            // The preview is added first, so it is drawn beneath editorView.
            mainLayout.addView(previewImage);
            mainLayout.addView(editorView);
            container.setLayoutParams(params);
            editorView.invalidate();
            previewImage.setVisibility(View.GONE);

            editorView
                    .setActionListener(new EditorView.EditorActionListener() {
                        public void onActionStarted(final int action) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });

                        }

                        public void onVisibilityChanged(final int visibility) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (visibility == 0) {
                                        mainSeekContainer
                                                .setVisibility(View.GONE);
                                    }
                                    if (visibility == 1) {
                                        mainSeekContainer
                                                .setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    });
        } else {
            // Waits one second after creation before decoding the backdrop and starting the URI
            // load.
            mainLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backgroundImage.setImageBitmap(ImageUtils.decodeResourceBitmap(EraserActivity.this, R.drawable.tbg1, screenWidth, canvasHeight));
                    // The URI is kept both in this instance and in AppState, and loadSourceImage
                    // then stores it in AppState again.
                    imageUri = getIntent().getData();
                    AppState.imageUri = imageUri;
                    loadSourceImage(getIntent().getData());
                }
            }, 1000);
        }

        setSupportActionBar(toolbar);
        // Tints the back icon white with SRC_ATOP, so only its opaque pixels change colour, and
        // installs it as the home-as-up indicator.
        Drawable upArrow = this.getResources().getDrawable(R.drawable.icon_back);
        upArrow.setColorFilter(this.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        this.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Registers this activity as click handler for every button and cut layout, and attaches the
     * seek-bar listeners. Undo and redo buttons start disabled; the menu's undo and redo items act
     * on the editor on their own.
     */
    private void setupListeners() {
        upButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);
        eraseButton.setOnClickListener(this);
        autoButton.setOnClickListener(this);
        lassoButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        insideCutLayout.setOnClickListener(this);
        outsideCutLayout.setOnClickListener(this);

        // Seek bar progress is centred on 150, so the offset can be negative
        OnSeekBarChangeListener offsetListener = new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (editorView != null) {
                    editorView.setOffset(progress - 150);
                    editorView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }


        };
        // All three offset bars report to the same listener, so whichever bar moved last decides
        // the editor's offset.
        offsetSeekBar.setOnSeekBarChangeListener(offsetListener);
        autoOffsetSeekBar.setOnSeekBarChangeListener(offsetListener);
        lassoOffsetSeekBar.setOnSeekBarChangeListener(offsetListener);

        // Adds 2 to the progress, so the brush radius is never below 2. For example, progress 18
        // gives 20.
        radiusSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (editorView != null) {
                    editorView.setRadius(progress + 2);
                    editorView.invalidate();

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });
        // Every change sets the threshold to progress plus 10 and re-applies it at once. For
        // example, progress 20 gives 30.
        thresholdSeekBar
                .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {

                        if (editorView != null) {
                            editorView.setThreshold(seekBar.getProgress() + 10);
                            editorView.applyThreshold();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

    }

    /**
     * Runs on the UI thread from the dismiss listener. It follows the same setup as the isFromMain
     * branch of setupEditor, but uses sourceBitmap as its image.
     */
    private void showEditor() {
        editorView = new EditorView(this);
        previewImage = new ImageView(this);

        editorView.setImageBitmap(sourceBitmap);
        previewImage.setImageBitmap(createTintedBitmap(sourceBitmap));
        editorView.setEditing(false);
        editorView.setMode(0);
        editorView.invalidate();
        // The listeners exist by now, so each setProgress that changes a bar's value reaches the
        // editor: offset 75, radius 20, and threshold 30 with applyThreshold.
        offsetSeekBar.setProgress(225);
        radiusSeekBar.setProgress(18);
        thresholdSeekBar.setProgress(20);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.relative_main);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container
                .getLayoutParams();
        mainLayout.removeAllViews();
        mainLayout.setScaleX(1.0f);
        mainLayout.setScaleY(1.0f);
        mainLayout.addView(previewImage);
        mainLayout.addView(editorView);
        container.setLayoutParams(params);
        editorView.invalidate();
        previewImage.setVisibility(View.GONE);

        sourceBitmap.recycle();

        // Same callbacks as in setupEditor. Visibility 0 hides the seek container, 1 shows it, and
        // any other value is ignored.
        editorView.setActionListener(new EditorView.EditorActionListener() {
            public void onActionStarted(final int action) {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });

            }

            public void onVisibilityChanged(final int visibility) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (visibility == 0) {
                            mainSeekContainer.setVisibility(View.GONE);
                        }
                        if (visibility == 1) {
                            mainSeekContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    private void finishEditing() {

        // A null final bitmap ends the activity without opening FeatherActivity. Otherwise the
        // bitmap is handed over through AppState.currentBitmap, and the URI is handed over as
        // intent data.
        resultBitmap = editorView.getFinalBitmap();

        if (resultBitmap != null) {
            AppState.currentBitmap = resultBitmap;
            Intent intent = new Intent(this, FeatherActivity.class);
            intent.setData(AppState.imageUri);
            startActivity(intent);
            finish();
        } else {

            finish();

        }
    }

    // Copy of the bitmap with a translucent green overlay
    public Bitmap createTintedBitmap(Bitmap bitmap) {

        // The copy has the same width, height and config as the source. The source is drawn first,
        // then drawPaint fills the whole canvas with green at alpha 80 of 255, about 31 percent,
        // so transparent areas are tinted too.
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAlpha(80);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawPaint(paint);

        return resultBitmap;
    }

    /**
     * The no button only cancels the dialog. The yes button opens StartAppActivity and finishes
     * this one, leaving the edit unsaved.
     */
    public void confirmExit() {
        AlertDialog alert = new AlertDialog.Builder(this, R.style.AppDialogMain)
                .setMessage(getResources().getString(R.string.leave_page_msg))
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(EraserActivity.this, StartAppActivity.class));
                        finish();
                        dialog.cancel();
                    }
                }).create();
        // The window animation style is set on the created dialog before it is shown.
        alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        alert.show();
    }

    /**
     * Back never leaves directly; it always goes through the confirmation dialog.
     */
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Each tool case selects its own button and deselects the other four, sets the editing flag
     * and mode, and chooses which panel and toolbar title to show. Undo and redo run the editor
     * action through a short-lived worker, while the cut layouts only switch the lasso's cut side.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.auto_btn:
                mainSeekContainer.setVisibility(View.VISIBLE);
                autoButton.setSelected(true);
                lassoButton.setSelected(false);
                restoreButton.setSelected(false);
                eraseButton.setSelected(false);
                zoomButton.setSelected(false);
                editorView.setEditing(true);
                previewImage.setVisibility(View.GONE);
                // Converts the current offset back to bar units by adding 150. For example, offset
                // 75 becomes 225; this triggers the shared listener, which writes the same offset
                // back.
                autoOffsetSeekBar.setProgress(editorView.getOffset() + 150);
                offsetLayout.setVisibility(View.GONE);
                thresholdLayout.setVisibility(View.VISIBLE);
                lassoLayout.setVisibility(View.GONE);
                toolbar.setTitle(this.getResources().getString(R.string.auto));
                // Removes the zoom handler, so touches on the layout go to editorView again.
                mainLayout.setOnTouchListener(null);
                // Zoom, below, sets mode 0, where editing is also turned off.
                editorView.setMode(EditorView.MODE_AUTO);
                editorView.invalidate();
                return;
            case R.id.btn_redo:
                // Shows a spinner, posts redo to the UI thread, keeps the spinner for 500 ms, then
                // dismisses it from the worker.
                final ProgressDialog redoDialog = ProgressDialog.show(
                        EraserActivity.this,
                        "",
                        this.getString(R.string.redoing)
                                + "...", true);
                redoDialog.setCancelable(false);

                final Thread redoThread = new Thread(new Runnable() {
                    class UiRunnable implements Runnable {
                        public void run() {
                            editorView.redo();
                        }
                    }

                    public void run() {

                        try {
                            runOnUiThread(new UiRunnable());
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        redoDialog.dismiss();
                    }
                });

                redoThread.start();
                return;
            case R.id.btn_undo:
                // Same pattern as redo, with undo posted to the UI thread.
                final ProgressDialog undoDialog = ProgressDialog
                        .show(EraserActivity.this,
                                "",
                                this.getString(R.string.undoing)
                                        + "...", true);
                undoDialog.setCancelable(false);

                final Thread undoThread = new Thread(new Runnable() {
                    class UiRunnable implements Runnable {
                        public void run() {
                            editorView.undo();
                        }
                    }

                    public void run() {

                        try {
                            runOnUiThread(new UiRunnable());
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        undoDialog.dismiss();
                    }
                });

                undoThread.start();
                return;
            case R.id.erase_btn:
                mainSeekContainer.setVisibility(View.VISIBLE);
                autoButton.setSelected(false);
                eraseButton.setSelected(true);
                restoreButton.setSelected(false);
                lassoButton.setSelected(false);
                zoomButton.setSelected(false);
                editorView.setEditing(true);
                mainLayout.setOnTouchListener(null);
                previewImage.setVisibility(View.GONE);
                editorView.setMode(EditorView.MODE_ERASE);
                editorView.invalidate();
                offsetSeekBar.setProgress(editorView.getOffset() + 150);
                offsetLayout.setVisibility(View.VISIBLE);
                thresholdLayout.setVisibility(View.GONE);
                lassoLayout.setVisibility(View.GONE);
                toolbar.setTitle(this.getResources().getString(R.string.erase));
                return;
            // Tells the lasso to cut inside the traced shape and stops any animation running on
            // either cut layout.
            case R.id.inside_cut_lay:
                offsetSeekLayout.setVisibility(View.VISIBLE);
                editorView.setInsideCut(true);
                insideCutLayout.clearAnimation();
                outsideCutLayout.clearAnimation();
                return;
            case R.id.lasso_btn:
                mainSeekContainer.setVisibility(View.VISIBLE);
                autoButton.setSelected(false);
                eraseButton.setSelected(false);
                restoreButton.setSelected(false);
                lassoButton.setSelected(true);
                zoomButton.setSelected(false);
                previewImage.setVisibility(View.GONE);
                offsetSeekLayout.setVisibility(View.VISIBLE);
                editorView.setEditing(true);
                mainLayout.setOnTouchListener(null);
                editorView.setMode(EditorView.MODE_LASSO);
                editorView.invalidate();
                lassoOffsetSeekBar.setProgress(editorView.getOffset() + 150);
                offsetLayout.setVisibility(View.GONE);
                thresholdLayout.setVisibility(View.GONE);
                lassoLayout.setVisibility(View.VISIBLE);
                toolbar.setTitle(this.getResources().getString(R.string.lasso));
                return;
            // Same as the inside choice, but sets the lasso to cut outside the shape.
            case R.id.outside_cut_lay:
                offsetSeekLayout.setVisibility(View.VISIBLE);
                editorView.setInsideCut(false);
                insideCutLayout.clearAnimation();
                outsideCutLayout.clearAnimation();
                return;
            case R.id.restore_btn:
                mainSeekContainer.setVisibility(View.VISIBLE);
                restoreButton.setSelected(true);
                autoButton.setSelected(false);
                eraseButton.setSelected(false);
                lassoButton.setSelected(false);
                zoomButton.setSelected(false);
                editorView.setEditing(true);
                mainLayout.setOnTouchListener(null);
                editorView.setMode(EditorView.MODE_RESTORE);
                editorView.invalidate();
                // Restore is the only tool that shows the tinted preview beneath the editor.
                previewImage.setVisibility(View.VISIBLE);
                toolbar.setTitle(this.getResources().getString(R.string.restore));
                offsetLayout.setVisibility(View.VISIBLE);
                lassoLayout.setVisibility(View.GONE);
                thresholdLayout.setVisibility(View.GONE);
                return;
            // Zoom is the only tool that installs a ZoomTouchListener on mainLayout; every other
            // tool clears it. Editing is also turned off and all seek panels are hidden.
            case R.id.zoom_btn:
                zoomButton.setSelected(true);
                autoButton.setSelected(false);
                eraseButton.setSelected(false);
                restoreButton.setSelected(false);
                lassoButton.setSelected(false);
                editorView.setEditing(false);
                previewImage.setVisibility(View.GONE);
                mainLayout.setOnTouchListener(new ZoomTouchListener());
                editorView.setMode(0);
                editorView.invalidate();
                mainSeekContainer.setVisibility(View.GONE);
                offsetLayout.setVisibility(View.GONE);
                thresholdLayout.setVisibility(View.GONE);
                lassoLayout.setVisibility(View.GONE);
                toolbar.setTitle(this.getResources().getString(R.string.zoom));
                return;
            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);

        // On Lollipop and later the navigation bar is painted black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
        loadBannerAd();
        bindViews();
        setupEditor();
        setupListeners();

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_eraser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each item id is tested separately and super is always called. Home asks before leaving, and
     * done records resultCode and hands the final bitmap on.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmExit();
        }
        if (item.getItemId() == R.id.menu_done) {
            resultCode = 101;
            finishEditing();
        }
        if (item.getItemId() == R.id.menu_undo) {
            // This local dialog shadows the field, so the loader's dialog reference is left
            // untouched.
            ProgressDialog progressDialog;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressDialog = new ProgressDialog(EraserActivity.this, R.style.AppAlertDialog);
            } else {
                progressDialog = new ProgressDialog(EraserActivity.this);
            }
            progressDialog.setMessage(AppState.getStyledText(this, getString(R.string.undoing)));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Posts undo to the UI thread and keeps the spinner up for 500 ms before dismissing
            // it.
            final Thread thread = new Thread(new Runnable() {

                public void run() {
                    try {
                        runOnUiThread(new UiRunnable());
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();
                }

                class UiRunnable implements Runnable {
                    public void run() {
                        editorView.undo();
                    }
                }
            });
            thread.start();
        }
        if (item.getItemId() == R.id.menu_redo) {
            // Local dialog for redo, built the same way as the one for undo.
            ProgressDialog progressDialog;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressDialog = new ProgressDialog(EraserActivity.this, R.style.AppAlertDialog);
            } else {
                progressDialog = new ProgressDialog(EraserActivity.this);
            }
            progressDialog.setMessage(AppState.getStyledText(this, getString(R.string.redoing)));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Posts redo to the UI thread and dismisses the spinner after 500 ms.
            final Thread thread = new Thread(new Runnable() {

                public void run() {
                    try {
                        runOnUiThread(new UiRunnable());
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();
                }

                class UiRunnable implements Runnable {
                    public void run() {
                        editorView.redo();
                    }
                }
            });
            thread.start();
        }
        return super.onOptionsItemSelected(item);
    }


}
