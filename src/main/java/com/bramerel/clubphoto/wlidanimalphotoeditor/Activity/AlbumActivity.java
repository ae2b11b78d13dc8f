/*
 * Shows the .jpeg images saved in StartAppActivity.imageFolderPath in a two-column grid and lets
 * the user pick several to share or delete. onCreate builds the views and lists, then
 * LoadImagesTask scans the folder off the main thread and populateGrid sorts the result and builds
 * the adapter. Selection state is kept in two places that must change together: each item's own
 * selected flag and the static selectedImages list. A long press sets longPressed, which turns
 * later taps into select/deselect instead of opening ImagePreviewActivity and makes the share and
 * delete menu items visible. Deletion runs on a worker thread and reports back through
 * DeleteResultHandler.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.bramerel.clubphoto.playApps.FileUtils;
import com.bramerel.clubphoto.playApps.StartAppActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.R;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.AppState;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.ImageItem;
import com.bramerel.clubphoto.wlidanimalphotoeditor.adapter.ImageAdapter;
import com.bramerel.clubphoto.wlidanimalphotoeditor.adapter.ItemLongClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AlbumActivity extends AppCompatActivity
{

    /**
     * Static, and replaced as a whole by each scan. The position sent to ImagePreviewActivity is
     * an index into this list as populateGrid sorted it.
     */
    public static ArrayList<ImageItem> allImages;
    /**
     * Holds references to items of allImages, not copies. remove, indexOf and removeAll find them
     * through ImageItem's equals.
     */
    public static ArrayList<ImageItem> selectedImages;
    /**
     * Compares whole path strings. populateGrid reverses this order, so for example .../b.jpeg
     * comes before .../a.jpeg in the grid.
     */
    static Comparator<ImageItem> nameComparator=new Comparator<ImageItem>() {
        @Override
        public int compare(ImageItem f1, ImageItem f2) {
            return f1.getPath().compareTo(f2.getPath());
        }
    };
    /**
     * Rebuilt on each shareSelected call and holds the URIs of the last share.
     */
    ArrayList<Uri> shareUris;
    MenuItem deleteMenuItem;
    MenuItem shareMenuItem;
    /**
     * Adapter position of the last tapped item. It becomes the "position" extra for the preview.
     */
    public int selectedPosition;
    ProgressDialog deleteProgressDialog;
    private ImageAdapter imageAdapter;
    private RecyclerView recyclerView;
    private int previewRequestCode;
    private ImageView emptyImageView;
    private Toolbar toolbar;
    /**
     * Built by a field initializer, so it is created while the activity is constructed on the main
     * thread and is bound to the main looper.
     */
    Handler deleteHandler = new DeleteResultHandler();
    /**
     * selectionMode decides what back and toolbar navigation do. longPressed decides what a tap
     * does and whether share and delete are visible.
     */
    public boolean selectionMode = false;
    boolean longPressed = false;

    /**
     * Runs on the LoadImagesTask background thread. The scan fills a new list, which then replaces
     * allImages, so the list that the grid shows is never changed off the main thread.
     * listFiles() returns null for a missing or unreadable folder; the list then stays empty and
     * the empty image is shown.
     */
    public static void loadImages() {
        ArrayList<ImageItem> scanned = new ArrayList<>();

        File dir = new File(StartAppActivity.imageFolderPath);

        File[] images = dir.listFiles();
        if (images != null) {
            for (File file : images) {
                // Keeps only regular files whose names end exactly in ".jpeg"; names ending in
                // ".jpg" or ".JPEG" are skipped.
                if (file.isFile() && file.getName().endsWith(".jpeg")) {
                    ImageItem imageItem = new ImageItem();
                    imageItem.setPath(file.getAbsolutePath());
                    scanned.add(imageItem);
                }
            }
        }
        allImages = scanned;

    }

    /**
     * The ad view is added to the container only in onAdLoaded. On error nothing is added and the
     * layout stays as inflated. The other callbacks do nothing.
     */
    private void setupBannerAd() {

        final NativeBannerAd nativeBannerAd = new NativeBannerAd(this, getResources().getString(R.string.fb_native_banner));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError error) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                View adView = NativeBannerAdView.render(AlbumActivity.this, nativeBannerAd, NativeBannerAdView.Type.HEIGHT_120);
                LinearLayout nativeBannerAdContainer = (LinearLayout) findViewById(R.id.native_banner_ad_container);
                nativeBannerAdContainer.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeBannerAd.loadAd();
    }

    /**
     * Runs before LoadImagesTask starts, so the static lists exist before the first scan.
     */
    private void initLists() {
        allImages = new ArrayList<>();
        selectedImages = new ArrayList<>();
    }

    /**
     * The back icon is tinted white with SRC_ATOP, so only its drawn pixels change colour.
     * setSupportActionBar must come before the getSupportActionBar calls, which depend on it.
     */
    private void initViews() {
        this.emptyImageView = (ImageView) this.findViewById(R.id.imgNoImg);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.gvCreationtList);
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        Drawable drawable = this.getResources().getDrawable(R.drawable.icon_back);
        drawable.setColorFilter(this.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        this.getSupportActionBar().setHomeAsUpIndicator(drawable);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppState.applyToolbarStyle(this, this.toolbar);
    }

    /**
     * Same behaviour as the back key in onKeyDown: first leave selection mode, otherwise go back
     * to StartAppActivity and finish.
     */
    private void setupNavigation() {
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(AlbumActivity.this.selectionMode) {
                    AlbumActivity.this.exitSelectionMode();
                }else {
                    AlbumActivity.this.startActivity(new Intent(AlbumActivity.this, StartAppActivity.class));
                    AlbumActivity.this.finish();
                }

            }
        });
    }

    private void openPreview() {
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putExtra("position", this.selectedPosition);
        this.startActivity(intent);
    }

    /**
     * Rebuilt after every load. Exactly one of the empty image and the grid shows.
     */
    private void populateGrid() {
        if(AlbumActivity.allImages.size() <= 0) {
            this.emptyImageView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
        } else {
            this.emptyImageView.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
        }

        // Sorting then reversing gives descending path order. This is done before the adapter is
        // built, so adapter positions match indexes in allImages.
        Collections.sort(AlbumActivity.allImages, AlbumActivity.nameComparator);
        Collections.reverse(AlbumActivity.allImages);
        this.imageAdapter = new ImageAdapter(this, AlbumActivity.allImages, new ItemLongClickListener() {
            public void onItemClick(View view, int position) {
                AlbumActivity.this.selectedPosition = position;
                Log.i("TAG","islongclick "+longPressed);
                // Until a long press, a tap opens the preview. Afterwards a tap toggles the item
                // the same way a long press does.
                if(!longPressed) {
                    AlbumActivity.this.previewRequestCode = 101;
                    AlbumActivity.this.openPreview();
                }else {
                    Log.i("TAG","on item : islongclick "+AlbumActivity.allImages.get(position).isSelected());
                    if(AlbumActivity.allImages.get(position).isSelected()) {
                        AlbumActivity.allImages.get(position).setSelected(false);
                        AlbumActivity.this.imageAdapter.notifyDataSetChanged();
                        // The flag is cleared before the item leaves selectedImages, so the grid
                        // and the list agree once the adapter redraws.
                        AlbumActivity.selectedImages.remove(AlbumActivity.allImages.get(position));
                        // Deselecting the last item ends selection mode, which also hides the menu
                        // items again.
                        if(selectedImages.isEmpty()) {
                            exitSelectionMode();
                            longPressed=false;
                        }else {
                            // Called again even though the mode is already on, to refresh the
                            // options menu.
                            AlbumActivity.this.enterSelectionMode();
                        }
                    }else{
                        AlbumActivity.allImages.get(position).setSelected(true);
                        AlbumActivity.this.imageAdapter.notifyDataSetChanged();
                        AlbumActivity.selectedImages.add(AlbumActivity.allImages.get(position));
                        enterSelectionMode();
                    }


                }
            }
            @Override
            public void onItemLongClick(View view, int position) {
                // longPressed is set before enterSelectionMode, so the menu refresh it triggers
                // shows share and delete. For example, a long press on an unselected item selects
                // it and adds it to the list. A second long press on the same item, if it is the
                // only one selected, deselects it, ends selection mode and returns early.
                longPressed=true;
                if (allImages.get(position).isSelected()) {
                    allImages.get(position).setSelected(false);
                    imageAdapter.notifyDataSetChanged();
                    selectedImages.remove(allImages.get(position));
                    if (selectedImages.isEmpty()) {
                        exitSelectionMode();
                        longPressed=false;
                        return;
                    }
                }else {
                    allImages.get(position).setSelected(true);
                    imageAdapter.notifyDataSetChanged();
                    selectedImages.add(allImages.get(position));
                }
                enterSelectionMode();
            }
        });
        this.recyclerView.setAdapter(this.imageAdapter);
    }

    private void shareSelected() {
        this.shareUris = new ArrayList<>();
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND_MULTIPLE);
        share.setType("image/*");

        int i;
        for(i = 0; i < AlbumActivity.selectedImages.size(); ++i) {
            this.shareUris.add(Uri.fromFile(new File(AlbumActivity.selectedImages.get(i).getPath())));
        }

        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, this.shareUris);
        this.startActivity(Intent.createChooser(share, "Share Image using"));
    }

    private void confirmDelete() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AlbumActivity.this, R.style.AppAlertDialog);
        alertDialog.setTitle(R.string.delete);
        // The count comes from selectedImages when the dialog is built.
        alertDialog.setMessage("Are you want to Delete " + AlbumActivity.selectedImages.size() + " Images?");
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlbumActivity.this.deleteProgressDialog = new ProgressDialog(
                        AlbumActivity.this, R.style.AppAlertDialog);
                deleteProgressDialog.setTitle("Please Wait");

                deleteProgressDialog.setMessage("Deleting...");
                deleteProgressDialog.show();
                // Files are deleted off the UI thread. The result goes through deleteHandler,
                // which was created on the main thread with the activity. Its handleMessage
                // therefore runs where the views and the grid's list can be touched.
                new Thread(new Runnable() {
                    public void run() {
                        for(int i = 0; i < selectedImages.size(); i++) {
                            FileUtils.deleteFile(new File(selectedImages.get(i).getPath()));
                        }

                        Message deleteMessage = new Message();
                        // 0 is the only code DeleteResultHandler acts on.
                        deleteMessage.what = 0;
                        deleteHandler.sendMessage(deleteMessage);
                    }
                }).start();
            }
        });
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * invalidateOptionsMenu leads to onPrepareOptionsMenu, which decides visibility from
     * longPressed, not from selectionMode.
     */
    public void enterSelectionMode() {
        this.selectionMode = true;
        this.invalidateOptionsMenu();
    }

    /**
     * Resets the flags, clears each selected item's flag, then empties selectedImages and restores
     * the title. Every selected item must still be in allImages, because indexOf would return -1
     * and get would then throw.
     */
    public void exitSelectionMode() {
        this.selectionMode = false;
        longPressed=false;
        this.invalidateOptionsMenu();

        for(int i = 0; i < AlbumActivity.selectedImages.size(); ++i) {
            AlbumActivity.allImages.get(AlbumActivity.allImages.indexOf(AlbumActivity.selectedImages.get(i))).setSelected(false);
        }

        this.imageAdapter.notifyDataSetChanged();
        AlbumActivity.selectedImages.clear();
        this.toolbar.setTitle(R.string.my_creation);
    }

    /**
     * setContentView must come before initViews looks up views. initViews must come before
     * setupNavigation, which uses the toolbar. initLists must come before the task, whose result
     * replaces allImages.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_my_creation);
        setupBannerAd();
        this.initViews();
        this.initLists();
        this.setupNavigation();
        (new LoadImagesTask()).execute();
    }

    /**
     * The two items are kept in fields so onPrepareOptionsMenu can show or hide them.
     * onPrepareOptionsMenu runs after this method, so the fields are set by then.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_my_creation, menu);
        this.shareMenuItem = menu.findItem(R.id.action_share);
        this.deleteMenuItem = menu.findItem(R.id.action_delete);
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            // Back first leaves selection mode. Otherwise it returns to StartAppActivity, the same
            // as the toolbar navigation.
            case KeyEvent.KEYCODE_BACK:
                if(this.selectionMode) {
                    this.exitSelectionMode();
                } else {
                    this.startActivity(new Intent(this, StartAppActivity.class));
                    this.finish();
                }

                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns true for every item, including ones not handled here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            case R.id.action_share:
                this.shareSelected();
                break;
            case R.id.action_delete:
                this.confirmDelete();
        }

        return true;
    }

    /**
     * Share and delete stay visible for as long as longPressed is set.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(this.longPressed) {
            this.shareMenuItem.setVisible(true);
            this.deleteMenuItem.setVisible(true);
        } else {
            this.shareMenuItem.setVisible(false);
            this.deleteMenuItem.setVisible(false);
        }

        return true;
    }

    protected void onResume() {
        super.onResume();
        // onCreate already loads once. Later resumes rescan only when FileUtils.reloadRequired is
        // set, and the flag is cleared as soon as the task starts. The rescan brings new items,
        // so a selection of the old ones ends first.
        if (FileUtils.reloadRequired) {
            if (this.selectionMode) {
                this.exitSelectionMode();
            }
            (new LoadImagesTask()).execute();
            FileUtils.reloadRequired = false;
        }

    }

    /**
     * The non-cancelable dialog is shown on the main thread in onPreExecute. The scan runs in
     * doInBackground. The dialog is closed and the grid rebuilt on the main thread in
     * onPostExecute.
     */
    public class LoadImagesTask extends AsyncTask< Void, Void, Void >
    {
        ProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new ProgressDialog(AlbumActivity.this, R.style.AppAlertDialog);
            loadingDialog.setTitle("Please wait");
            loadingDialog.setMessage("Preparing for Images");
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground( Void... params ) {
            loadImages();
            return null;
        }

        @Override
        protected void onPostExecute( Void result ) {
            // Cancels the dialog only if it exists and is still showing.
            if( loadingDialog != null && loadingDialog.isShowing() )
            {
                loadingDialog.cancel();
            }
            // Builds a new adapter over the freshly scanned list, so earlier selection flags don't
            // carry over.
            populateGrid();
            super.onPostExecute(result);        }

    }

    /**
     * Handles only what == 0, which the delete thread sends after it has removed the files. The
     * deleted items leave the list here, by object, not index. Visibility is applied again because
     * the deletion may have emptied the list.
     */
    class DeleteResultHandler extends Handler {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    // The deleted items leave allImages before selectedImages is cleared, because
                    // removeAll needs the selection.
                    AlbumActivity.allImages.removeAll(AlbumActivity.selectedImages);
                    AlbumActivity.selectedImages.clear();
                    AlbumActivity.this.imageAdapter.notifyDataSetChanged();
                    AlbumActivity.this.deleteProgressDialog.dismiss();
                    // Runs after the clear, so its loop has no items to look up. It still resets
                    // longPressed, the menu and the title.
                    AlbumActivity.this.exitSelectionMode();
                    if(AlbumActivity.allImages.size() <= 0) {
                        AlbumActivity.this.emptyImageView.setVisibility(View.VISIBLE);
                        AlbumActivity.this.recyclerView.setVisibility(View.GONE);
                    } else {
                        AlbumActivity.this.emptyImageView.setVisibility(View.GONE);

                        AlbumActivity.this.recyclerView.setVisibility(View.VISIBLE);
                    }
                // Case 0 falls through into this empty default.
                default:
            }
        }
    }
}
