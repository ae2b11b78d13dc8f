/*
 * Runs a photo editor screen built around a square canvas as wide as the screen. The canvas holds
 * a random drawable background, the bitmap left in AppState.currentBitmap as a zoomable layer, and
 * StickerView children. The background can be replaced by a bundled frame, a gallery or camera
 * image, or a flat colour. Text is styled in a full-screen dialog, rendered to a trimmed bitmap
 * and added as one more sticker, and stickerViews with currentSticker track which sticker is in
 * edit mode. The done menu item loads an interstitial ad, and once it errors or is dismissed
 * SaveImageTask draws canvasLayout into AppState.currentBitmap on the main thread, writes it as
 * JPEG in the background and opens ShareActivity. onCreate must call initViews before setupToolbar
 * and setupListeners, because both use the views that initViews looks up.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.c_2;
import com.a.a.e;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.bramerel.clubphoto.playApps.FileUtils;
import com.bramerel.clubphoto.playApps.StartAppActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.R;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.AppState;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.ImageUtils;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.ZoomTouchListener;
import com.bramerel.clubphoto.wlidanimalphotoeditor.adapter.FontAdapter;
import com.bramerel.clubphoto.wlidanimalphotoeditor.adapter.ItemClickListener;
import com.bramerel.clubphoto.wlidanimalphotoeditor.adapter.StickerAdapter;
import com.bramerel.clubphoto.wlidanimalphotoeditor.view.StickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

/**
 * Editor that layers a background, the image from AppState.currentBitmap and any stickers, then
 * saves the canvas and opens the share screen.
 */
public class MainEditActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so the toolbar reference is shared by every instance of this screen and outlives the
     * one that set it.
     */
    static Toolbar toolbar;
    /**
     * Written by every captureView call, so it always holds the most recent capture.
     */
    public static Bitmap captureBitmap;
    /**
     * The trimmed bitmap of the dialog text, which the save button turns into a sticker.
     */
    public static Bitmap savedBitmap;
    private ImageView addTextIcon;
    private ImageView backButton, saveButton, doneTextButton, stickerIcon, backgroundIcon, textIcon;
    private LinearLayout addTextLayout, sizeLayout, colorLayout, patternLayout, styleLayout, blurLayout;
    private EditText addTextEdit;
    private RadioGroup blurGroup;
    private RelativeLayout canvasLayout,mainLayout, addTextPanel, sizePanel, patternPanel, stylePanel, blurPanel;
    private SeekBar textSizeSeekBar;
    private RadioButton noneBlurButton, innerBlurButton, normalBlurButton, outerBlurButton, solidBlurButton;
    private RecyclerView fontRecycler, patternRecycler;
    /**
     * Radius passed to setShadowLayer on every applyText call; it stays 0 in the shown code, and
     * with radius 0 setShadowLayer draws no shadow.
     */
    private float shadowRadius;
    private ImageView colorButton, erasedImageView;
    private ImageView galleryButton, cameraButton, mainImageView;
    /**
     * file Uri handed to the camera as its output target; the camera branch of onActivityResult
     * decodes from this Uri and never from the result Intent.
     */
    private Uri cameraUri;
    /**
     * Static canvas over captureBitmap, replaced by each captureView call.
     */
    private static Canvas captureCanvas;
    /**
     * Width bound for ImageUtils.scaleBitmap, set in setupToolbar to the screen width minus
     * ImageUtils.dpToPx(this, 2); it is 0 until then.
     */
    private int imageMaxWidth;
    /**
     * Height bound for ImageUtils.scaleBitmap, set in setupToolbar to the screen height minus
     * ImageUtils.dpToPx(this, 107).
     */
    private int canvasHeight;
    private RecyclerView frameRecycler;
    /**
     * The background bitmap shown in mainImageView, whose size also sets the size of canvasLayout.
     */
    private Bitmap currentBitmap;
    /**
     * Colour last chosen for the canvas background; the constructor starts it at -1, which as an
     * ARGB int is 0xFFFFFFFF, opaque white.
     */
    private int bgColor ;
    private float shadowDx ;
    private float shadowDy;
    private File tempImageFile ;
    /**
     * Asset file names; a position reported by FontAdapter indexes this array directly, so both
     * must list fonts in the same order.
     */
    private String[] fontFiles ;
    private Typeface currentTypeface;
    /**
     * Stickers in stacking order, with the last entry treated as the top; created in initViews
     * before any sticker can be added.
     */
    private ArrayList<View> stickerViews;
    /**
     * The one sticker in edit mode; null until the first sticker is added.
     */
    private StickerView currentSticker;
    /**
     * Pattern drawables indexed by the pattern grid position; entry 0 is R.drawable.done, so
     * patterns proper start at position 1.
     */
    private int[] patternResIds ;
    private RecyclerView stickerRecycler;
    private int shadowColor;
    private TextView addTextDoneText, blurDoneText, patternDoneText, styleDoneText;
    /**
     * Last text confirmed with doneTextButton; every applyText call re-applies it.
     */
    private String currentText;
    private TextView mainText;
    /**
     * Text size in sp, derived from the seek bar as progress + 30.
     */
    private int textSize;
    private Dialog textDialog;
    /**
     * savedImagePath is set to null by SaveImageTask when writing fails, which is the signal
     * onPostExecute checks.
     */
    private String tempFileName, savedImagePath, shareImagePath;
    /**
     * Set to 101 before each save; no shown code reads it.
     */
    private int adErrorCode;
    /**
     * Kept so the next tap on done can destroy the previous ad before it makes a new one.
     */
    private InterstitialAd interstitialAd;

    /**
     * Field defaults are assigned here instead of at their declarations; they must be in place
     * before onCreate reads any of them.
     */
    public MainEditActivity() {
        bgColor = -1;
        shadowDx = 0.0F;
        shadowDy = 0.0F;
        tempImageFile = null;
        fontFiles = new String[]{"font1.ttf", "font2.ttf", "font3.ttf", "font4.TTF", "font5.ttf", "font6.TTF", "font7.ttf", "font8.ttf", "font9.ttf", "font10.TTF", "font11.ttf", "font12.ttf", "font14.TTF", "font16.TTF", "font17.ttf", "font18.ttf", "font19.ttf", "font20.ttf", "font21.ttf"};
        patternResIds = new int[] { R.drawable.done, R.drawable.pattern_1,  R.drawable.pattern_2,  R.drawable.pattern_3,  R.drawable.pattern_4,  R.drawable.pattern_5,  R.drawable.pattern_6,  R.drawable.pattern_7,  R.drawable.pattern_8,  R.drawable.pattern_9,  R.drawable.pattern_10,  R.drawable.pattern_11,  R.drawable.pattern_12,  R.drawable.pattern_13,  R.drawable.pattern_14,  R.drawable.pattern_15,  R.drawable.pattern_16,  R.drawable.pattern_17,  R.drawable.pattern_18,  R.drawable.pattern_19, R.drawable.pattern_20,};
        shadowRadius = 0.0F;
        currentText = "";
        textSize = 0;
        shadowColor = Color.BLACK;
    }

    /**
     * Draws v into a new ARGB_8888 bitmap, stores it in the static captureBitmap and returns it. A
     * view with no measured height, such as the never-attached ImageView built by the dialog save
     * button, is measured and laid out at (0,0), so the bitmap takes the size of its content. A
     * measured view keeps its own size and position. Bitmap.createBitmap throws
     * IllegalArgumentException if the width or height comes out as 0.
     */
    public static Bitmap captureView(View v) {
        if(v.getMeasuredHeight() <= 0) {
            // Measuring first is what gives an unattached view the size used on the next line.
            v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            captureBitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            captureCanvas = new Canvas(captureBitmap);
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        } else {
            captureBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            captureCanvas = new Canvas(captureBitmap);
            // Re-laying out at the same bounds keeps the view where it is before it is drawn.
            v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        }

        v.draw(captureCanvas);
        return captureBitmap;
    }

    /**
     * Renders the layout at its current on-screen size and passes the bitmap through
     * ImageUtils.processBitmap. The layout must already be laid out, because a width or height of
     * 0 makes createBitmap throw. The finally block still runs destroyDrawingCache when that
     * happens.
     */
    private Bitmap captureLayout(RelativeLayout layout) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            layout.draw(canvas);
            return ImageUtils.processBitmap(bitmap);
        } finally {
            layout.destroyDrawingCache();
        }
    }

    /**
     * The blur radius scales with the text, so text with a 60 px size gets a 6 px blur under any
     * of the four blur styles.
     */
    private void setTextBlur(TextView textView, BlurMaskFilter.Blur style) {
        BlurMaskFilter blurFilter = new BlurMaskFilter(textView.getTextSize() / 10.0F, style);
        // The software layer lets the mask filter be drawn where hardware rendering does not
        // support mask filters.
        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        textView.getPaint().setMaskFilter(blurFilter);
    }

    /**
     * Leaves exactly one sticker in edit mode by switching off the previous one before switching
     * on the new one; view must not be null.
     */
    private void setCurrentSticker(StickerView view) {
        if(currentSticker != null) {
            currentSticker.setInEdit(false);
        }

        currentSticker = view;
        currentSticker.setInEdit(true);
    }

    /**
     * Text, shadow radius and offsets are passed in; the shadow colour always comes from the
     * shadowColor field.
     */
    private void applyText(String text, float radius, float dx, float dy) {
        mainText.setText(text);
        mainText.setShadowLayer(radius, dx, dy, shadowColor);
    }

    /**
     * Wraps bmp in a StickerView that fills the canvas and makes it the sticker in edit mode. Its
     * listener keeps stickerViews in step with canvasLayout on delete, and moves the edit mode on
     * select. It is used for text rendered by the dialog; addResourceSticker is the same flow for
     * drawables.
     */
    private void addBitmapSticker(final Bitmap bmp) {
        final StickerView sticker = new StickerView(this);
        sticker.setBitmap(bmp);
        sticker.setOperationListener(new StickerView.OperationListener() {
            // A deleted sticker has to leave both the list and the layout, or later ordering and
            // saving would disagree about what is on the canvas.
            public void onDelete() {
                stickerViews.remove(sticker);
                canvasLayout.removeView(sticker);
            }

            public void onSelected(StickerView view) {
                // currentSticker is not null here, because adding this sticker already made it
                // current.
                currentSticker.setInEdit(false);
                currentSticker = view;
                currentSticker.setInEdit(true);
            }

            // Moves the sticker to the end of the list
            public void onTop(StickerView view) {
                // With [A, B, C], onTop(A) finds index 0, which is not 2, removes A to get [B, C],
                // then appends it to give [B, C, A]. Only the list is reordered; the child order
                // in canvasLayout stays as it is.
                int stickerPosition = stickerViews.indexOf(view);
                if(stickerPosition != stickerViews.size() - 1) {
                    StickerView tempView = (StickerView)stickerViews
                            .remove(stickerPosition);
                    stickerViews.add(stickerViews.size(), tempView);
                }

            }
        });
        // MATCH_PARENT makes the sticker view cover the whole canvas, so it gets touches anywhere
        // on the canvas.
        canvasLayout.addView(sticker, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        stickerViews.add(sticker);
        setCurrentSticker(sticker);
    }

    /**
     * Decodes a drawable, scales it within imageMaxWidth by canvasHeight, shows it, and resizes
     * canvasLayout to the scaled bitmap. A null bitmap after scaling leaves the canvas as it was.
     * A NullPointerException anywhere in the block retries once more with R.drawable.bg1.
     */
    private void loadBackground(int backgroundId) {
        try {
            currentBitmap = BitmapFactory.decodeResource(getResources(), backgroundId);
            currentBitmap = ImageUtils.scaleBitmap(currentBitmap, imageMaxWidth, canvasHeight);
            if(currentBitmap != null) {
                mainImageView.setImageBitmap(currentBitmap);
                // Shrinking the canvas to the bitmap size means a later capture of canvasLayout
                // has exactly the image's dimensions.
                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight()));
                // Clears any flat colour picked earlier, so the image is not framed by a coloured
                // background.
                canvasLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (NullPointerException exception) {
            exception.printStackTrace();
            loadBackground(R.drawable.bg1);
        }

    }

    /**
     * Posting with a 100 ms delay runs HideKeyboardTask on the view's message queue after the
     * current click has been handled.
     */
    public static void closeInput(View text) {
        text.postDelayed(new HideKeyboardTask(text), 100L);
    }

    /**
     * The same sticker flow as addBitmapSticker, but the image comes from the resource id resId.
     */
    private void addResourceSticker(int resId) {
        final StickerView sticker = new StickerView(this);
        sticker.setImageResource(resId);
        sticker.setOperationListener(new StickerView.OperationListener() {
            public void onDelete() {
                stickerViews.remove(sticker);
                canvasLayout.removeView(sticker);
            }

            public void onSelected(StickerView view) {
                // currentSticker is not null here, because adding this sticker already made it
                // current.
                currentSticker.setInEdit(false);
                currentSticker = view;
                currentSticker.setInEdit(true);
            }

            // Moves the sticker to the end of the list
            public void onTop(StickerView view) {
                int stickerPosition = stickerViews.indexOf(view);
                if(stickerPosition != stickerViews.size() - 1) {
                    StickerView tempView = (StickerView)stickerViews
                            .remove(stickerPosition);
                    stickerViews.add(stickerViews.size(), tempView);
                }

            }
        });
        // Added last, so the new sticker draws above every earlier child of the canvas.
        canvasLayout.addView(sticker, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        stickerViews.add(sticker);
        setCurrentSticker(sticker);
    }

    /**
     * Builds a Facebook Audience Network banner from the fb_banner string id and puts it in
     * banner_ad_g. It has to run after setContentView, since the container is looked up in that
     * layout.
     */
    private void loadBannerAd() {
        AdView adView = new AdView(this,getResources().getString(R.string.fb_banner), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_ad_g);
        adContainer.addView(adView);
        adView.loadAd();
    }

    /**
     * Looks up the canvas views and sizes canvasLayout, mainLayout and mainImageView to a square
     * as wide as the screen, so a 1080 px wide display gives 1080 by 1080. It also fills the
     * horizontal frame and sticker pickers and creates stickerViews.
     */
    private void initViews() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        canvasLayout = (RelativeLayout) findViewById(R.id.rel);
        mainLayout = (RelativeLayout) findViewById(R.id.relative_main);
        canvasLayout.getLayoutParams().width = width;
        canvasLayout.getLayoutParams().height = width;
        mainLayout.getLayoutParams().width = width;
        mainLayout.getLayoutParams().height = width;
        colorButton = (ImageView)findViewById(R.id.colorback);
        cameraButton = (ImageView)findViewById(R.id.cam1);
        galleryButton = (ImageView)findViewById(R.id.gal1);
        mainImageView = (ImageView)findViewById(R.id.image);
        mainImageView.getLayoutParams().width = width;
        mainImageView.getLayoutParams().height = width;
        erasedImageView = (ImageView)findViewById(R.id.erased_image);
        toolbar = (Toolbar)findViewById(R.id.toolbar_addbg);
        stickerIcon = (ImageView)findViewById(R.id.imgSticker);
        backgroundIcon = (ImageView)findViewById(R.id.imgbackground);
        textIcon = (ImageView)findViewById(R.id.imgText);
        frameRecycler = (RecyclerView)findViewById(R.id.frame_recycleview);
        frameRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        frameRecycler.setAdapter(new StickerAdapter(this, FileUtils.frameResIds, new ItemClickListener() {
            public void onItemClick(View view, int pos) {
                // Picking frame pos loads FileUtils.frameResIds[pos], so the adapter and this
                // handler must use the same array.
                loadBackground(FileUtils.frameResIds[pos]);
            }
        }));
        stickerRecycler = (RecyclerView)findViewById(R.id.sticker_recycleview);
        stickerRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        stickerRecycler.setAdapter(new StickerAdapter(this, FileUtils.stickerResIds, new ItemClickListener() {
            public void onItemClick(View view, int pos) {
                addResourceSticker(FileUtils.stickerResIds[pos]);
            }
        }));
        // Must exist before any sticker is added, since both sticker helpers append to it.
        stickerViews = new ArrayList<>();
        AppState.applyToolbarStyle(this, toolbar);
    }

    /**
     * Stores the launching Intent's Uri in AppState.imageUri, where onBackPressed reads it back.
     * It styles the home-as-up arrow in white, then sets the bounds used by every scaleBitmap
     * call. It also schedules the first background load.
     */
    private void setupToolbar() {
        AppState.imageUri = this.getIntent().getData();
        this.setSupportActionBar(toolbar);
        Drawable backDrawable = this.getResources().getDrawable(R.drawable.icon_back);
        backDrawable.setColorFilter(this.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        this.getSupportActionBar().setHomeAsUpIndicator(backDrawable);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(this.getResources().getColor(R.color.white));
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        imageMaxWidth = metrics.widthPixels - ImageUtils.dpToPx(this, 2);
        canvasHeight = height - ImageUtils.dpToPx(this, 107);
        // The post defers the background load until canvasLayout is attached and the queue reaches
        // it; BackgroundLoader then posts once more, on mainLayout.
        canvasLayout.post(new BackgroundLoader());
        backgroundIcon.setSelected(true);
    }

    /**
     * Every control here goes through this activity's onClick, which switches on the view id.
     */
    private void setupListeners() {
        colorButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        stickerIcon.setOnClickListener(this);
        textIcon.setOnClickListener(this);
        canvasLayout.setOnClickListener(this);
        backgroundIcon.setOnClickListener(this);
    }

    // Crops the bitmap to its non-transparent area plus a 10px margin, kept inside the bitmap
    Bitmap trimTransparent(Bitmap bitmap) {
        int imgHeight = bitmap.getHeight();
        int imgWidth = bitmap.getWidth();

        int smallX = imgWidth;
        int smallY = imgHeight;
        int largeX = -1;
        int largeY = -1;

        for (int y = 0; y < imgHeight; y++) {
            for (int x = 0; x < imgWidth; x++) {
                // getPixel returns a packed ARGB int; shifting by 24 and masking with 255 leaves
                // the alpha, so 0x80FF0000 gives 128. Any alpha above 0 counts as content.
                int alpha = (bitmap.getPixel(x, y) >> 24) & 255;
                if (alpha > 0) {
                    if (x < smallX) {
                        smallX = x;
                    }
                    if (x > largeX) {
                        largeX = x;
                    }
                    if (y < smallY) {
                        smallY = y;
                    }
                    if (y > largeY) {
                        largeY = y;
                    }
                }
            }
        }

        // Check that we have a bitmap at all (not completely transparent)
        if (largeX < smallX || largeY < smallY) {
            return null;
        }

        // Create a new bitmap with the found bounds
        int left = Math.max(smallX - 10, 0);
        int top = Math.max(smallY - 10, 0);
        return Bitmap.createBitmap(bitmap, left, top, Math.min(largeX + 10, imgWidth) - left, Math.min(largeY + 10, imgHeight) - top);
    }

    /**
     * Creates temp1.jpg in the external storage root and asks the camera to write to it through
     * cameraUri. Request code 9062 is the one onActivityResult tests for the camera. A failure in
     * createNewFile is only printed, and the intent is still started.
     */
    public void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        this.tempImageFile = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");

        try {
            this.tempImageFile.createNewFile();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        if(this.tempImageFile != null) {
            this.cameraUri = Uri.fromFile(this.tempImageFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            this.startActivityForResult(cameraIntent, 9062);
        }

    }

    /**
     * Opens a chooser for any image picker; request code 9072 is the gallery branch in
     * onActivityResult.
     */
    public void openGallery() {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_PICK);
        this.startActivityForResult(Intent.createChooser(photoPickerIntent, this.getString(R.string.select_picture)), 9072);
    }

    @SuppressLint({"NewApi"})
    protected void showTextDialog() {
        this.textDialog = new Dialog(this, R.style.AppTheme);
        this.textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.textDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.textDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.textDialog.setContentView(R.layout.dialog_text);
        this.mainText = (TextView)this.textDialog.findViewById(R.id.tvMainText);
        this.blurGroup = (RadioGroup) this.textDialog.findViewById(R.id.rg);
        // Starting on rbNone matches the text having no mask filter when the dialog opens.
        this.blurGroup.check(R.id.rbNone);
        this.noneBlurButton = (RadioButton)this.textDialog.findViewById(R.id.rbNone);
        this.innerBlurButton = (RadioButton)this.textDialog.findViewById(R.id.rbInner);
        this.normalBlurButton = (RadioButton)this.textDialog.findViewById(R.id.rbNormal);
        this.outerBlurButton = (RadioButton)this.textDialog.findViewById(R.id.rbOuter);
        this.solidBlurButton = (RadioButton)this.textDialog.findViewById(R.id.rbSolid);
        this.addTextIcon = (ImageView)this.textDialog.findViewById(R.id.imgAddText);
        this.addTextDoneText = (TextView)this.textDialog.findViewById(R.id.tvBtnTextDone);
        this.blurDoneText = (TextView)this.textDialog.findViewById(R.id.tvBtnBlurDone);
        this.patternDoneText = (TextView)this.textDialog.findViewById(R.id.tvBtnPatternDone);
        this.styleDoneText = (TextView)this.textDialog.findViewById(R.id.tvBtnFontStyleDone);
        this.doneTextButton = (ImageView)this.textDialog.findViewById(R.id.imgBtnAddTextDone);
        this.sizePanel = (RelativeLayout)this.textDialog.findViewById(R.id.rlTextSize);
        this.blurPanel = (RelativeLayout)this.textDialog.findViewById(R.id.rlTextBlur);
        this.patternPanel = (RelativeLayout)this.textDialog.findViewById(R.id.rlTextPattern);
        this.stylePanel = (RelativeLayout)this.textDialog.findViewById(R.id.rlTextStyle);
        this.addTextPanel = (RelativeLayout)this.textDialog.findViewById(R.id.rlAddText);
        this.addTextLayout = (LinearLayout)this.textDialog.findViewById(R.id.llAddText);
        this.sizeLayout = (LinearLayout)this.textDialog.findViewById(R.id.llTextSize);
        this.colorLayout = (LinearLayout)this.textDialog.findViewById(R.id.llTextColor);
        this.patternLayout = (LinearLayout)this.textDialog.findViewById(R.id.llTextPattern);
        this.styleLayout = (LinearLayout)this.textDialog.findViewById(R.id.llTextStyle);
        this.blurLayout = (LinearLayout)this.textDialog.findViewById(R.id.llTextBlur);
        this.backButton = (ImageView)this.textDialog.findViewById(R.id.imgBack);
        this.saveButton = (ImageView)this.textDialog.findViewById(R.id.imgSave);
        this.textSizeSeekBar = (SeekBar)this.textDialog.findViewById(R.id.skbTextSize);
        this.patternRecycler = (RecyclerView)this.textDialog.findViewById(R.id.gvTextPattern);
        this.fontRecycler = (RecyclerView)this.textDialog.findViewById(R.id.gvFontstyle);
        this.patternRecycler.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false));
        this.fontRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.addTextEdit = (EditText)this.textDialog.findViewById(R.id.edtText);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                textDialog.dismiss();
            }
        });
        this.addTextLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opening the add-text panel prefills the edit box with the current text and
                // closes the other panels.
                if(addTextPanel.getVisibility() == View.GONE) {
                    addTextPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                    addTextPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                    addTextPanel.setVisibility(View.VISIBLE);
                    addTextEdit.setText(mainText.getText());
                    blurPanel.setVisibility(View.GONE);
                    sizePanel.setVisibility(View.GONE);
                    patternPanel.setVisibility(View.GONE);
                    stylePanel.setVisibility(View.GONE);
                }

            }
        });
        // The detector reports true only for double taps, so onTouch consumes those and lets other
        // touches through.
        final GestureDetector gestureDetector = new GestureDetector(new MainEditActivity.DoubleTapListener());
        this.mainText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        this.addTextDoneText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sizePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                sizePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                sizePanel.setVisibility(View.GONE);
            }
        });
        this.patternDoneText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                patternPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                patternPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                patternPanel.setVisibility(View.GONE);
            }
        });
        this.styleDoneText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stylePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                stylePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                stylePanel.setVisibility(View.GONE);
            }
        });
        this.blurDoneText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                blurPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                blurPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                blurPanel.setVisibility(View.GONE);
            }
        });
        // Commits the typed text to mainText. Empty input only shows a toast, and the edit box is
        // cleared in both cases.
        this.doneTextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The done label's window token is the dialog window, which is the window holding
                // the keyboard.
                MainEditActivity.closeInput(addTextDoneText);
                if(addTextEdit.getText().toString().equals("")) {
                    Toast.makeText(MainEditActivity.this, "add text first", Toast.LENGTH_SHORT).show();
                } else {
                    currentText = addTextEdit.getText().toString();
                    applyText(currentText, shadowRadius, shadowDx, shadowDy);
                    addTextPanel.setVisibility(View.GONE);
                    addTextPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                    addTextPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                }

                addTextEdit.setText("");
            }
        });
        // The panels are closed whether or not the dialog opens.
        this.colorLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!mainText.getText().toString().equalsIgnoreCase("") && addTextPanel.getVisibility() == View.GONE) {
                    com.a.a.a.b
                            .a(MainEditActivity.this, R.style.AppDialog)
                            .a("Choose color")
                            .a(MainEditActivity.this
                                    .getResources()
                                    .getColor(R.color.white))
                            .a(c_2.a.FLOWER).b(12)
                            .a(new e() {
                                public void a(int color) {
                                }
                            })
                            .a("ok", new com.a.a.a.a() {
                                // A shader on the paint replaces its colour when text is drawn, so
                                // the pattern is cleared before the chosen colour is set.
                                public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                    mainText.getPaint().setShader(null);
                                    mainText.setTextColor(selectedColor);
                                    applyText(currentText, shadowRadius, shadowDx, shadowDy);
                                }
                            })
                            .a("cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .a()
                            .show();
                } else {
                    Toast.makeText(MainEditActivity.this, R.string.please_add_text_first, Toast.LENGTH_SHORT).show();
                }

                blurPanel.setVisibility(View.GONE);
                sizePanel.setVisibility(View.GONE);
                stylePanel.setVisibility(View.GONE);
                patternPanel.setVisibility(View.GONE);
            }
        });
        this.styleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!mainText.getText().toString().equalsIgnoreCase("") && addTextPanel.getVisibility() == View.GONE) {
                    if(stylePanel.getVisibility() == View.GONE) {
                        stylePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                        stylePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                        stylePanel.setVisibility(View.VISIBLE);
                    } else {
                        stylePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                        stylePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                        stylePanel.setVisibility(View.GONE);
                    }

                    blurPanel.setVisibility(View.GONE);
                    sizePanel.setVisibility(View.GONE);
                    patternPanel.setVisibility(View.GONE);
                    // The font adapter is rebuilt every time this button is tapped; a tap on font
                    // pos loads fontFiles[pos] from assets.
                    fontRecycler.setAdapter(new FontAdapter(MainEditActivity.this, fontFiles, new ItemClickListener() {
                        public void onItemClick(View view, int pos) {
                            currentTypeface = Typeface.createFromAsset(getAssets(), fontFiles[pos]);
                            mainText.setTypeface(currentTypeface);
                            applyText(currentText, shadowRadius, shadowDx, shadowDy);
                        }
                    }));
                } else {
                    Toast.makeText(MainEditActivity.this, R.string.please_add_text_first, Toast.LENGTH_SHORT).show();
                }

            }
        });
        this.patternLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!mainText.getText().toString().equalsIgnoreCase("") && addTextPanel.getVisibility() == View.GONE) {
                    if(patternPanel.getVisibility() == View.GONE) {
                        patternPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                        patternPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                        patternPanel.setVisibility(View.VISIBLE);
                    } else {
                        patternPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                        patternPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                        patternPanel.setVisibility(View.GONE);
                    }
                    blurPanel.setVisibility(View.GONE);
                    sizePanel.setVisibility(View.GONE);
                    stylePanel.setVisibility(View.GONE);
                    patternRecycler.setAdapter(new StickerAdapter(MainEditActivity.this, patternResIds, new ItemClickListener() {
                        public void onItemClick(View view, int pos) {
                            // The chosen drawable is tiled in both directions over the glyphs, so
                            // it fills text of any size.
                            Bitmap temp = BitmapFactory.decodeResource(getResources(), patternResIds[pos]);
                            BitmapShader shader = new BitmapShader(temp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                            mainText.getPaint().setShader(shader);
                            applyText(currentText, shadowRadius, shadowDx, shadowDy);
                        }
                    }));
                    // Returning here skips the toast below, which is meant only for the case with
                    // no text.
                    return;
                }
                Toast.makeText(MainEditActivity.this, R.string.please_add_text_first, Toast.LENGTH_SHORT).show();
            }
        });
        this.sizeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!mainText.getText().toString().equalsIgnoreCase("") && addTextPanel.getVisibility() == View.GONE) {
                    if(sizePanel.getVisibility() == View.GONE) {
                        sizePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                        sizePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                        sizePanel.setVisibility(View.VISIBLE);
                    } else {
                        sizePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                        sizePanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                        sizePanel.setVisibility(View.GONE);
                    }

                    blurPanel.setVisibility(View.GONE);
                    patternPanel.setVisibility(View.GONE);
                    stylePanel.setVisibility(View.GONE);
                } else {
                    Toast.makeText(MainEditActivity.this, R.string.please_add_text_first, Toast.LENGTH_SHORT).show();
                }

            }
        });
        this.blurLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!mainText.getText().toString().equalsIgnoreCase("") && addTextPanel.getVisibility() == View.GONE) {
                    if(blurPanel.getVisibility() == View.GONE) {
                        blurPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                        blurPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                        blurPanel.setVisibility(View.VISIBLE);
                    } else {
                        blurPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in));
                        blurPanel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
                        blurPanel.setVisibility(View.GONE);
                    }

                    sizePanel.setVisibility(View.GONE);
                    patternPanel.setVisibility(View.GONE);
                    stylePanel.setVisibility(View.GONE);
                } else {
                    Toast.makeText(MainEditActivity.this, R.string.please_add_text_first, Toast.LENGTH_SHORT).show();
                }

            }
        });
        this.blurGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.rbNone) {
                    // rbNone removes the mask filter and keeps the software layer.
                    mainText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    mainText.getPaint().setMaskFilter(null);
                }

                if(checkedId == R.id.rbInner) {
                    setTextBlur(mainText, BlurMaskFilter.Blur.INNER);
                }

                if(checkedId == R.id.rbNormal) {
                    setTextBlur(mainText, BlurMaskFilter.Blur.NORMAL);
                }

                if(checkedId == R.id.rbOuter) {
                    setTextBlur(mainText, BlurMaskFilter.Blur.OUTER);
                }

                if(checkedId == R.id.rbSolid) {
                    setTextBlur(mainText, BlurMaskFilter.Blur.SOLID);
                }

            }
        });
        // Set before the listener is attached, so it triggers no size change; when the user moves
        // it, progress p gives p + 30 sp, and 10 gives 40 sp.
        this.textSizeSeekBar.setProgress(10);
        this.textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textSize = progress + 30;
                mainText.setTextSize(textSize);
            }
        });
        // The save button below relies on this for getDrawingCache to return a bitmap of the text.
        this.mainText.setDrawingCacheEnabled(true);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mainText.getText().toString().equals("")) {
                    Toast.makeText(MainEditActivity.this, R.string.add_text_first_to_continue, Toast.LENGTH_SHORT).show();
                } else {
                    // The cached text is moved into a new, never-measured ImageView, so
                    // captureView takes the measuring branch and sizes the bitmap to the text
                    // image.
                    ImageView textImageView = new ImageView(getApplicationContext());
                    mainText.buildDrawingCache();
                    textImageView.setImageBitmap(mainText.getDrawingCache());
                    textImageView.setVisibility(View.GONE);
                    savedBitmap = captureView(textImageView);
                    // Trimming drops the empty space around the glyphs, so the sticker's bounds
                    // fit the visible text.
                    savedBitmap = trimTransparent(savedBitmap);
                    addBitmapSticker(savedBitmap);
                    textDialog.dismiss();
                }

            }
        });
        this.textDialog.show();
        // Back, once released, dismisses the dialog; other keys go on to its views.
        this.textDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    textDialog.dismiss();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Results other than RESULT_OK are ignored. Gallery results decode the Uri from the returned
     * Intent, and camera results decode cameraUri. Both bound the decode by mainLayout's width,
     * then scale and size the canvas the same way loadBackground does. A null decode is turned
     * into an exception so that it reaches the same import_error toast as a decode failure.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            if(requestCode == 9072) {
                try {
                    currentBitmap = ImageUtils.decodeUriBitmap(data.getData(), this, mainLayout.getWidth());
                    if(currentBitmap == null) {
                        throw new Exception();
                    }

                    currentBitmap = ImageUtils.scaleBitmap(currentBitmap, imageMaxWidth, canvasHeight);
                    mainImageView.setImageBitmap(currentBitmap);
                    canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight()));
                    canvasLayout.setBackgroundColor(Color.TRANSPARENT);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
                }
            }

            if(requestCode == 9062) {
                try {
                    currentBitmap = ImageUtils.decodeUriBitmap(cameraUri, this, mainLayout.getWidth());
                    if(currentBitmap == null) {
                        throw new Exception();
                    }

                    currentBitmap = ImageUtils.scaleBitmap(currentBitmap, imageMaxWidth, canvasHeight);
                    mainImageView.setImageBitmap(currentBitmap);
                    canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight()));
                    canvasLayout.setBackgroundColor(Color.TRANSPARENT);
                    canvasLayout.invalidate();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.import_error), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Going back reopens FeatherActivity with the same image Uri and ends this screen, instead of
     * simply returning to the previous one.
     */
    public void onBackPressed() {
        Intent intent = new Intent(this, FeatherActivity.class);
        intent.setData(AppState.imageUri);
        this.startActivity(intent);
        this.finish();
    }

    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.cam1:
                this.openCamera();
             break;
            case R.id.colorback:
                // Choosing ok fills the whole canvas with the colour and removes the background
                // image.
                com.a.a.a.b
                        .a(MainEditActivity.this, R.style.AppDialog)
                        .a("Choose color")
                        .a(MainEditActivity.this
                                .getResources()
                                .getColor(R.color.white))
                        .a(c_2.a.FLOWER).b(12)
                        .a(new e() {
                            public void a(int color) {
                            }
                        })
                        .a("ok", new com.a.a.a.a() {
                            public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                canvasLayout.setBackgroundColor(selectedColor);
                                bgColor = selectedColor;
                                // Going back to MATCH_PARENT undoes the bitmap-sized params that
                                // loadBackground or onActivityResult set.
                                canvasLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                mainImageView.setImageBitmap(null);
                            }
                        })
                        .a("cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .a()
                        .show();
             break;
            case R.id.gal1:
                this.openGallery();
             break;
            case R.id.imgSticker:
                // Toggles the sticker picker and always hides the frame picker.
                if(stickerRecycler.getVisibility() == View.VISIBLE) {
                    stickerRecycler.setVisibility(View.GONE);
                } else {
                    stickerRecycler.setVisibility(View.VISIBLE);
                    stickerRecycler.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
                }
                frameRecycler.setVisibility(View.INVISIBLE);
             break;
            // Hides both pickers before the full-screen text dialog opens.
            case R.id.imgText:
                frameRecycler.setVisibility(View.INVISIBLE);
                stickerRecycler.setVisibility(View.INVISIBLE);
                this.showTextDialog();
             break;
            case R.id.imgbackground:
                // Toggles the frame picker; when it opens, the sticker picker is hidden.
                if(frameRecycler.getVisibility() == View.VISIBLE) {
                    stickerRecycler.setVisibility(View.GONE);
                    frameRecycler.setVisibility(View.INVISIBLE);
                } else {
                    frameRecycler.setVisibility(View.VISIBLE);
                    frameRecycler.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
                    stickerRecycler.setVisibility(View.INVISIBLE);
                }
             break;
            case R.id.rel:
                // Tapping the canvas outside any sticker switches edit mode off, so no editing
                // frame remains on screen.
                if(currentSticker != null) {
                    currentSticker.setInEdit(false);
                }
         break;
        }
    }

    /**
     * The order matters: the banner container and the views exist only after setContentView.
     * setupToolbar needs canvasLayout and toolbar from initViews, and setupListeners needs the
     * views from both.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_mainedit);
        this.loadBannerAd();
        this.initViews();
        this.setupToolbar();
        this.setupListeners();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.add_background_activityy, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home acts as back. Done swaps in a new interstitial and shows a progress dialog until it
     * loads or fails. The save starts only from onError or onInterstitialDismissed, so a loaded ad
     * must be closed before the image is written.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();

        }

        if (item.getItemId() == R.id.menu_done) {
            // Destroys any interstitial left from an earlier tap before a new one replaces it.
            if (this.interstitialAd != null) {
                this.interstitialAd.destroy();
                this.interstitialAd = null;
            }

            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading Ads...");
            progressDialog.show();

            this.interstitialAd = new InterstitialAd(this.getApplicationContext(), this.getString(R.string.fb_Interstitial));
            interstitialAd.loadAd(EnumSet.of(CacheFlag.VIDEO));

            this.interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Only shows the ad; the save waits for the dismissal callback.
                    progressDialog.dismiss();
                    interstitialAd.show();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // A failed ad load still saves, so the image does not depend on the ad.
                    progressDialog.dismiss();
                    adErrorCode = 101;
                    // Editing is switched off first so the sticker's edit frame is not captured
                    // into the saved image.
                    if (currentSticker != null) {
                        currentSticker.setInEdit(false);
                    }
                    (new SaveImageTask()).execute();
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Editing is switched off first so the sticker's edit frame is not captured
                    // into the saved image.
                    adErrorCode = 101;
                    if (currentSticker != null) {
                        currentSticker.setInEdit(false);
                    }
                    (new SaveImageTask()).execute();

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts once more to mainLayout, putting the background load one more trip through the queue
     * after setupToolbar's post.
     */
    class BackgroundLoader implements Runnable {
        public void run() {

            mainLayout.post(new RandomBackgroundApplier());
        }

        class RandomBackgroundApplier implements Runnable {
            public void run() {
                // Math.random() * 25 lies in [0, 25), the int cast gives 0 to 24, and + 1 gives 1
                // to 25, so the id is looked up among drawables bg1 to bg25; 0.9999 gives bg25.
                loadBackground(getResources().getIdentifier("bg"+String.valueOf(((int) (Math.random()*25) + 1)),
                        "drawable", getPackageName()));
                // This shows the bitmap left in AppState.currentBitmap, which SaveImageTask later
                // overwrites with the finished image.
                erasedImageView.setImageBitmap(AppState.currentBitmap);
                // The zoom listener gives the image layer its own touch handling, separate from
                // the stickers.
                erasedImageView.setOnTouchListener((new ZoomTouchListener()).setZoomEnabled(true).setMinScale(0.1F));
            }
        }
    }

    /**
     * Returning true for double taps tells GestureDetector that the gesture was handled.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    }

    /**
     * Static, so the posted task refers only to the view it is given and not to the activity.
     */
    static class HideKeyboardTask implements Runnable {
        private final View view;

        HideKeyboardTask(View view) {
            this.view = view;
        }

        /**
         * HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
         */
        public void run() {
            ((InputMethodManager) this.view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.view
                    .getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Captures the canvas and writes it as JPEG to StartAppActivity.saveFolderPath. It then asks
     * the media scanner to index the file and opens ShareActivity, or says that writing failed.
     */
    class SaveImageTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {
            // The result of mkdirs is not checked; a missing folder shows up as a FileOutputStream
            // failure in the catch below.
            File dir = new File(StartAppActivity.saveFolderPath);
            dir.mkdirs();
            // The name is the save time to the second, in year, month, day, underscore, hour,
            // minute, second order; a second save within the same second reuses the name and
            // overwrites the first file.
            tempFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpeg";
            File file = new File(dir, tempFileName);
            savedImagePath = StartAppActivity.saveFolderPath + "/" + tempFileName;
            shareImagePath = StartAppActivity.saveFolderPath + "/" + tempFileName;

            // try-with-resources closes the stream on success and on failure.
            try (OutputStream stream = new FileOutputStream(file)) {
                FileUtils.savedFilePaths.add(file.getAbsolutePath());
                // Quality 100 is the highest JPEG setting.
                AppState.currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
                // The scan broadcast lets the gallery pick up the new file.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(new File(savedImagePath)));
                sendBroadcast(scanIntent);
            } catch (Exception exception) {
                exception.printStackTrace();
                // A null path tells onPostExecute that writing failed.
                savedImagePath = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Any exception from dismissing is printed, so the result below is still handled.
                this.progressDialog.dismiss();
                this.progressDialog = null;
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // A failed write is told, and this screen stays.
            if (savedImagePath == null) {
                Toast.makeText(MainEditActivity.this, "The image could not be saved", Toast.LENGTH_SHORT).show();
                return;
            }
            // ShareActivity gets the file path and a flag saying it came from this screen, and
            // this screen is finished.
            Intent shareIntent = new Intent(MainEditActivity.this, ShareActivity.class);
            shareIntent.putExtra("path", savedImagePath);
            shareIntent.putExtra("fromAddBackground", true);
            MainEditActivity.this.startActivity(shareIntent);
            MainEditActivity.this.finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The styled AppAlertDialog theme is used from Lollipop up; older versions get the
            // default dialog.
            this.progressDialog = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? new ProgressDialog(MainEditActivity.this, R.style.AppAlertDialog)
                    : new ProgressDialog(MainEditActivity.this);
            this.progressDialog.setMessage(AppState.getStyledText(MainEditActivity.this, "please wait"));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot leave while the file is being written.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            // Drawn here, on the main thread, where the views are drawn.
            AppState.currentBitmap = captureLayout(canvasLayout);
        }
    }
}
