/*
 * Softens the edge of a cut-out image before further editing. The cut-out comes from
 * AppState.currentBitmap and a second bitmap is decoded from AppState.imageUri. When the seek bar
 * is released above zero, applySmooth blurs the cut-out's alpha, shrinks it inward by the same
 * amount and fills that mask with the decoded image to make resultBitmap. A button cycles five
 * preview backgrounds drawn behind the result. Done shows an interstitial ad; once it is dismissed
 * or fails, resultBitmap goes to MainEditActivity through AppState.currentBitmap. Back returns to
 * EraserActivity.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.Activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.bramerel.clubphoto.wlidanimalphotoeditor.R;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.AppState;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.ImageUtils;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.ZoomTouchListener;

import java.util.EnumSet;

public class FeatherActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static copy of the canvas width, set in loadImage.
     */
    public static int screenWidth;
    static Toolbar toolbar;
    private RelativeLayout mainLayout;
    private Bitmap backgroundBitmap;
    private boolean featherApplied;
    private boolean maskApplied;
    private boolean blurApplied;
    private SeekBar smoothSeekBar;
    private ImageView backgroundImageView;
    private int canvasWidth;
    private InterstitialAd interstitialAd;
    MenuItem doneMenuItem;
    SharedPreferences preferences;
    RelativeLayout rootLayout;
    TextView bgColorText;
    TextView smoothText;
    private int canvasHeight;
    private ImageView bgTransparentButton;
    private ImageView mainImageView;
    /**
     * What the screen shows and what openMainEdit hands on. It starts as the unsmoothed cut-out.
     */
    Bitmap resultBitmap = null;
    /**
     * Runs from 1 to 5 and selects the icon and resource pair in cycleBackground.
     */
    int bgIndex = 1;
    int bgResId;
    private boolean featherEnabled;
    /**
     * When true, home closes the smooth panel instead of leaving the screen.
     */
    private boolean smoothPanelOpen;
    private Bitmap originalBitmap;
    private boolean loadingAds;

    /**
     * The start state, bgIndex 1 with tbg1, is the same pair that cycleBackground sets when it
     * wraps from 5 back to 1.
     */
    public FeatherActivity() {
        this.bgResId = R.drawable.tbg1;
        this.featherEnabled = true;
        this.smoothPanelOpen = false;
        this.originalBitmap = null;
        this.loadingAds = false;
    }

    /**
     * The banner view goes into its container before loadAd, so it fills in place once the ad
     * arrives.
     */
    private void loadBannerAd() {
        AdView adView = new AdView(this, getResources().getString(R.string.fb_banner), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_ad_g);
        adContainer.addView(adView);
        adView.loadAd();
    }

    private void initViews() {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        this.backgroundImageView = (ImageView) this.findViewById(R.id.tbg_img);
        this.mainImageView = (ImageView) this.findViewById(R.id.main_img);
        this.mainLayout = (RelativeLayout) this.findViewById(R.id.relative_main);
        this.smoothSeekBar = (SeekBar) this.findViewById(R.id.seekbar_smooth);
        FeatherActivity.toolbar = (Toolbar) this.findViewById(R.id.feather_toolbar);
        this.bgColorText = (TextView) this.findViewById(R.id.txt_bgColor);
        this.smoothText = (TextView) this.findViewById(R.id.txtsmooth);
        this.bgTransparentButton = (ImageView) this.findViewById(R.id.imgbgtransparent);
        this.rootLayout = (RelativeLayout) this.findViewById(R.id.rlmain);
    }

    private void loadImage() {
        try {
            // Reads AppState.imageUri before the assignment at the end of this method, so it uses
            // the value left by the previous screen. If the photo can't be read, the cut-out
            // stands in for it when smoothing.
            this.resultBitmap = AppState.currentBitmap;
            this.backgroundBitmap = ImageUtils.decodeUriBitmap(AppState.imageUri, this, AppState.currentBitmap.getWidth());
        } catch (Exception e) {
            e.printStackTrace();
            this.backgroundBitmap = AppState.currentBitmap;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        this.canvasWidth = displaymetrics.widthPixels;
        // Canvas height is the screen height minus 105 dp. For example, if dpToPx gives 315 px, a
        // 1920 px screen leaves 1605 px.
        this.canvasHeight = screenHeight - ImageUtils.dpToPx(this, 105);
        // Makes the computed width available to other classes.
        screenWidth = this.canvasWidth;

        // Posted to the layout, so both bitmaps are set after onCreate has returned. The
        // background is decoded at the canvas size.
        this.mainLayout.post(new Runnable() {
            public void run() {
                FeatherActivity.this.backgroundImageView.setImageBitmap(ImageUtils.decodeResourceBitmap(FeatherActivity.this, FeatherActivity.this.bgResId, FeatherActivity.this.canvasWidth, FeatherActivity.this.canvasHeight));
                FeatherActivity.this.mainImageView.setImageBitmap(FeatherActivity.this.resultBitmap);
            }
        });
        // Progress 0 means no smoothing, which matches resultBitmap starting as the raw cut-out.
        this.smoothSeekBar.setProgress(0);
        this.setSupportActionBar(FeatherActivity.toolbar);
        Drawable drawable = this.getResources().getDrawable(R.drawable.icon_back);
        drawable.setColorFilter(this.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        this.getSupportActionBar().setHomeAsUpIndicator(drawable);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FeatherActivity.toolbar.setTitleTextColor(this.getResources().getColor(R.color.white));
        this.setupToolbar();
        AppState.imageUri = this.getIntent().getData();
    }

    private void setupToolbar() {
        AppState.applyToolbarStyle(this, FeatherActivity.toolbar);
    }

    /**
     * Smoothing runs only when the thumb is released, not on every progress change. It always
     * starts from AppState.currentBitmap, so levels don't stack: moving from 10 to 5 gives a blur
     * of 5 on the original, not 5 on top of 10.
     */
    private void setupListeners() {
        this.bgTransparentButton.setOnClickListener(this);
        this.mainImageView.setOnTouchListener((new ZoomTouchListener()).setZoomEnabled(true));
        this.smoothSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if(seekBar.getProgress() == 0) {
                    FeatherActivity.this.resultBitmap = AppState.currentBitmap;
                    FeatherActivity.this.mainImageView.setImageBitmap(AppState.currentBitmap);
                } else {
                    FeatherActivity.this.resultBitmap = FeatherActivity.this.applySmooth(AppState.currentBitmap, seekBar.getProgress());
                    FeatherActivity.this.mainImageView.setImageBitmap(FeatherActivity.this.resultBitmap);
                }

            }
        });
    }

    /**
     * AppState.currentBitmap is replaced by resultBitmap before the next screen starts, so
     * MainEditActivity gets the smoothed version. finish removes this screen from the stack.
     */
    private void openMainEdit() {
        this.featherApplied = true;
        this.maskApplied = true;
        this.blurApplied = true;
        Intent intent = new Intent(this, MainEditActivity.class);
        intent.setData(AppState.imageUri);
        AppState.currentBitmap = this.resultBitmap;
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Steps 1→2→3→4→5→1, changing the button icon and background resource together. For example,
     * from 5 it returns to 1 with tbg1 and the transparent icon. Any other index returns without
     * redrawing. The main image is set again after the new background.
     */
    private void cycleBackground() {
        if(this.bgIndex == 1) {
            this.bgIndex = 2;
            this.bgTransparentButton.setImageResource(R.drawable.icon_bg_black);
            this.bgResId = R.drawable.tbg3;
        } else if(this.bgIndex == 2) {
            this.bgIndex = 3;
            this.bgTransparentButton.setImageResource(R.drawable.icon_bg_green);
            this.bgResId = R.drawable.tbg;
        } else if(this.bgIndex == 3) {
            this.bgIndex = 4;
            this.bgTransparentButton.setImageResource(R.drawable.icon_gray_bg);
            this.bgResId = R.drawable.tbg5;
        } else if(this.bgIndex == 4) {
            this.bgIndex = 5;
            this.bgTransparentButton.setImageResource(R.drawable.icon_bg_white);
            this.bgResId = R.drawable.tbg4;
        } else if(this.bgIndex == 5) {
            this.bgIndex = 1;
            this.bgTransparentButton.setImageResource(R.drawable.icon_bg_transparent);
            this.bgResId = R.drawable.tbg1;
        } else {
            return;
        }

        this.backgroundImageView.setImageBitmap(ImageUtils.decodeResourceBitmap(this, this.bgResId, this.canvasWidth, this.canvasHeight));
        this.mainImageView.setImageBitmap(this.resultBitmap);
    }

    /**
     * The mask is drawn first. SRC_IN then keeps the decoded image only where the mask has alpha,
     * scaled by that alpha, so the edges fade out. backgroundBitmap is rescaled to the cut-out's
     * size and the field is overwritten, so later calls scale a bitmap that is already that size.
     * The mask is recycled once it has been drawn.
     */
    Bitmap applySmooth(Bitmap orig, int blurLevel) {
        Bitmap result = Bitmap.createBitmap(orig.getWidth(), orig.getHeight(), orig.getConfig());
        this.backgroundBitmap = Bitmap.createScaledBitmap(this.backgroundBitmap, orig.getWidth(), orig.getHeight(), false);
        Bitmap mask = this.createBlurMask(orig, blurLevel);
        Canvas canvas = new Canvas();
        canvas.setBitmap(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(mask, 0.0F, 0.0F, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(this.backgroundBitmap, 0.0F, 0.0F, paint);
        mask.recycle();
        return result;
    }

    /**
     * extractAlpha gives an alpha-only copy. Drawing it with a NORMAL BlurMaskFilter spreads each
     * edge over about radius pixels, and insetBitmap then pulls it inward by the same amount. The
     * radius must be above zero, because BlurMaskFilter rejects zero; the seek-bar listener calls
     * this only for nonzero progress.
     */
    public Bitmap createBlurMask(Bitmap sentBitmap, int radius) {
        Bitmap mutableBitmap = Bitmap.createBitmap(sentBitmap.getWidth(), sentBitmap.getHeight(), sentBitmap.getConfig());
        Bitmap alpha = sentBitmap.extractAlpha();
        Canvas canvas = new Canvas();
        canvas.setBitmap(mutableBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        canvas.drawBitmap(alpha, 0.0F, 0.0F, paint);
        return this.insetBitmap(mutableBitmap, radius);
    }

    /**
     * Shrinks the image by 2 × inset in each dimension and draws it at (inset, inset), so the size
     * is kept and a transparent border inset pixels wide surrounds it. For example, 500×400 with
     * inset 10 becomes 480×380 drawn at (10, 10). An inset of half a dimension or more gives a
     * non-positive scaled size, which createScaledBitmap rejects.
     */
    public Bitmap insetBitmap(Bitmap sentBitmap, int inset) {
        Bitmap bitmap = Bitmap.createBitmap(sentBitmap.getWidth(), sentBitmap.getHeight(), sentBitmap.getConfig());
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sentBitmap, sentBitmap.getWidth() - inset * 2, sentBitmap.getHeight() - inset * 2, true);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        canvas.drawBitmap(scaledBitmap, inset, inset, null);
        return bitmap;
    }

    /**
     * Returns to EraserActivity with the same image URI and isFromMain set to true, then finishes
     * this screen.
     */
    public void onBackPressed() {
        Intent intent = new Intent(this, EraserActivity.class);
        intent.setData(AppState.imageUri);
        intent.putExtra("isFromMain",true);
        this.startActivity(intent);
        this.finish();
    }

    public void onClick(View v) {
        switch(v.getId()) {
            // Falls through to the empty default.
            case R.id.imgbgtransparent:
                this.cycleBackground();
            default:
        }
    }

    @SuppressLint({"NewApi"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_feather);
        loadBannerAd();
        this.initViews();
        this.loadImage();
        this.setupListeners();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_main, menu);
        this.doneMenuItem = menu.findItem(R.id.menu_done);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // With the smooth panel open, home brings back the done item, the layout and the
            // "Smooth" title instead of leaving the screen.
            if(this.smoothPanelOpen) {
                this.doneMenuItem.setVisible(true);
                this.rootLayout.setVisibility(View.VISIBLE);
                FeatherActivity.toolbar.setTitle("Smooth");
                this.smoothPanelOpen = false;
            } else {
                this.onBackPressed();
            }
        }

        if(item.getItemId() == R.id.menu_done) {
            // Any earlier ad is destroyed before a new one is made, so repeated Done taps don't
            // leave old ads behind.
            if(this.interstitialAd != null) {
                this.interstitialAd.destroy();
                this.interstitialAd = null;
            }

            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage("Loading Ads...");
            dialog.show();

            this.interstitialAd = new InterstitialAd(getApplicationContext(),
                    getString(R.string.fb_Interstitial));
            this.interstitialAd.loadAd(EnumSet.of(CacheFlag.VIDEO));
            this.interstitialAd.setAdListener(new InterstitialAdListener() {
                                                  @Override
                                                  public void onInterstitialDisplayed(Ad ad) {

                                                  }

                                                  @Override
                                                  public void onInterstitialDismissed(Ad ad) {

                                                      // The progress dialog was already dismissed in
                                                      // onAdLoaded, so closing the ad only moves on to
                                                      // MainEditActivity.
                                                      FeatherActivity.this.openMainEdit();

                                                  }

                                                  @Override
                                                  public void onError(Ad ad, AdError adError) {
                                                      // If the ad fails, the user still moves on, without
                                                      // it.
                                                      dialog.dismiss();
                                                      FeatherActivity.this.openMainEdit();

                                                  }

                                                  @Override
                                                  public void onAdLoaded(Ad ad) {
                                                      dialog.dismiss();
                                                      // The ad is shown only once it has loaded. Moving on
                                                      // waits for it to be dismissed.
                                                      FeatherActivity.this.interstitialAd.show();
                                                  }

                                                  @Override
                                                  public void onAdClicked(Ad ad) {

                                                  }

                                                  @Override
                                                  public void onLoggingImpression(Ad ad) {

                                                  }
                                              });

        }

        return super.onOptionsItemSelected(item);
    }
}
