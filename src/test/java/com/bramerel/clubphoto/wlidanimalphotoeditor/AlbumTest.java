/*
 * Robolectric tests of AlbumActivity, each reached through openAlbum. openAlbum writes small
 * images into StartAppActivity.imageFolderPath, opens the album from the start screen's rate
 * button, and waits until the grid shows one cell per .jpeg name. The tests read state through the
 * activity's static allImages and selectedImages lists and its selectionMode field, so each test
 * relies on the album refilling those lists when it opens. cell, menuShown and navigation idle the
 * main looper or search the views to reach grid cells and toolbar parts.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bramerel.clubphoto.playApps.FileUtils;
import com.bramerel.clubphoto.playApps.StartAppActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.AlbumActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.ImagePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album, opened by the launch screen's third button, over images saved in its folder.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class AlbumTest {

    /**
     * Only names ending in .jpeg are listed, so the .png and .jpg files are skipped, and the name
     * that sorts later comes first. The second half empties the folder, reopens the album and
     * expects the empty image in place of the grid.
     */
    @Test
    public void listsTheFoldersJpegsNewestNameFirstOrTheEmptyImage() throws Exception {
        ActivityController<AlbumActivity> album = openAlbum("20250101_090000.jpeg", "20250102_090000.jpeg", "other.png", "photo.jpg");
        assertEquals(Arrays.asList("20250102_090000.jpeg", "20250101_090000.jpeg"), names());
        assertEquals(View.VISIBLE, album.get().findViewById(R.id.gvCreationtList).getVisibility());
        assertEquals(View.GONE, album.get().findViewById(R.id.imgNoImg).getVisibility());

        // Removes every file written so far; the second openAlbum writes nothing new.
        for (File file : folder().listFiles()) {
            file.delete();
        }
        AlbumActivity empty = openAlbum().get();
        // allImages is static, so a size of 0 also shows that the rescan emptied the earlier list
        // instead of keeping it.
        assertEquals(0, AlbumActivity.allImages.size());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.imgNoImg).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.gvCreationtList).getVisibility());
    }

    @Test
    public void tapOpensThePreviewOfThatImage() throws Exception {
        AlbumActivity album = openAlbum("20250101_090000.jpeg", "20250102_090000.jpeg").get();
        // Position 1 is the name that sorts earlier. The preview receives that position as an int
        // extra and shows a bitmap 40 px wide, the width expected of images from
        // LaunchTest.writeImage.
        cell(album, 1).performClick();
        ImagePreviewActivity preview = Screens.next(album, ImagePreviewActivity.class);
        assertEquals(1, preview.getIntent().getIntExtra("position", -1));
        ImageView shown = preview.findViewById(R.id.imgPreview);
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void longPressStartsSelectionTapsToggleAndTheLastDeselectionLeavesIt() throws Exception {
        AlbumActivity album = openAlbum("a.jpeg", "b.jpeg", "c.jpeg").get();
        // A long press selects cell 0 and shows share and delete; a tap on cell 2 then adds it to
        // the selection rather than opening a preview, giving two selected.
        cell(album, 0).performLongClick();
        assertTrue(menuShown(album));
        cell(album, 2).performClick();
        assertEquals(2, AlbumActivity.selectedImages.size());
        assertTrue(AlbumActivity.allImages.get(2).isSelected());
        assertEquals(View.VISIBLE, cell(album, 2).findViewById(R.id.imgSelected).getVisibility());
        assertEquals(View.GONE, cell(album, 1).findViewById(R.id.imgSelected).getVisibility());

        // Deselecting both leaves selection mode and hides the menu, after which a plain tap opens
        // the preview again.
        cell(album, 2).performClick();
        cell(album, 0).performClick();
        assertFalse(album.selectionMode);
        assertFalse(menuShown(album));
        cell(album, 0).performClick();
        assertEquals(ImagePreviewActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsTheSelectedFiles() throws Exception {
        AlbumActivity album = openAlbum("a.jpeg", "b.jpeg", "c.jpeg").get();
        cell(album, 0).performLongClick();
        // Selects a.jpeg by long press and then c.jpeg; the expected c, a order matches the grid's
        // newest-name-first order rather than the order of selection.
        cell(album, 2).performClick();
        shadowOf(album).clickMenuItem(R.id.action_share);
        // The started intent carries the real send intent as its EXTRA_INTENT extra.
        Intent send = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> shared = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            shared.add(new File(uri.getPath()).getName());
        }
        assertEquals(Arrays.asList("c.jpeg", "a.jpeg"), shared);
    }

    @Test
    public void deleteRemovesTheSelectedFilesAndTheNextResumeRescans() throws Exception {
        ActivityController<AlbumActivity> controller = openAlbum("a.jpeg", "b.jpeg", "c.jpeg");
        AlbumActivity album = controller.get();
        // With newest-name-first order, cells 0 and 1 are c.jpeg and b.jpeg, so a.jpeg is the one
        // that survives.
        cell(album, 0).performLongClick();
        cell(album, 1).performClick();
        shadowOf(album).clickMenuItem(R.id.action_delete);
        // Idling lets the confirmation dialog appear before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs just one queued task, so work posted back later is still pending when the grid is
        // first checked.
        shadowOf(Looper.getMainLooper()).runOneTask();
        RecyclerView grid = album.findViewById(R.id.gvCreationtList);
        // Deletion happens off the main thread; this polls for up to about 2 s (400 × 5 ms) until
        // one file is left, and the pause that follows gives the background side time to finish.
        for (int i = 0; i < 400 && folder().list().length > 1; i++) {
            Thread.sleep(5);
        }
        Thread.sleep(200);
        // Since no further main-looper tasks have run, the adapter still reporting three items
        // shows that its list is not changed from the background thread.
        assertEquals("the grid's list changes on the main thread only", 3, grid.getAdapter().getItemCount());
        Screens.settle(() -> AlbumActivity.allImages.size() == 1 && !album.selectionMode);
        assertEquals(Arrays.asList("a.jpeg"), names());
        assertEquals(Arrays.asList("a.jpeg"), Arrays.asList(folder().list()));
        // A delete sets reloadRequired; the resume below is expected to rescan and clear it.
        assertTrue(FileUtils.reloadRequired);

        // This file is added behind the album's back, so it can appear only through that rescan.
        LaunchTest.writeImage(new File(folder(), "d.jpeg"));
        // Selection is started before the pause and resume. Back would first leave a selection, so
        // the album finishing on back at the end shows the resume also left selection mode.
        cell(album, 0).performLongClick();
        List<Runnable> scans = new ArrayList<>();
        // Captures the scan task instead of running it, so the test decides when its background
        // part runs.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        controller.pause().resume();
        // Runs the scan's background work on the test thread; until its result is posted to the
        // main looper, the grid keeps one item.
        scans.get(0).run();
        assertEquals("the grid's list changes on the main thread only", 1, grid.getAdapter().getItemCount());
        Screens.settle(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("d.jpeg", "a.jpeg"), names());
        assertFalse(FileUtils.reloadRequired);
        album.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(album.isFinishing());
    }

    @Test
    public void backLeavesSelectionFirstThenReturnsToTheStart() throws Exception {
        AlbumActivity album = openAlbum("a.jpeg", "b.jpeg").get();
        cell(album, 0).performLongClick();
        album.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(album.selectionMode);
        assertFalse(AlbumActivity.allImages.get(0).isSelected());
        assertFalse(album.isFinishing());

        cell(album, 1).performLongClick();
        navigation(album).performClick();
        assertFalse(album.selectionMode);
        navigation(album).performClick();
        assertEquals(StartAppActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
        assertTrue(album.isFinishing());
    }

    /**
     * Saves the named images into the album's folder and opens the album from the launch screen.
     */
    private static ActivityController<AlbumActivity> openAlbum(String... names) throws Exception {
        Screens.grantPermissions();
        Activity start = Screens.launch();
        folder().mkdirs();
        for (String name : names) {
            LaunchTest.writeImage(new File(folder(), name));
        }
        // The start screen must finish before the intent it started is read.
        start.findViewById(R.id.rate).performClick();
        Screens.settle(start::isFinishing);
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
        // The album is built from the captured intent, because Robolectric records started
        // activities without creating them.
        ActivityController<AlbumActivity> album = Robolectric.buildActivity(AlbumActivity.class, intent).setup();
        RecyclerView grid = album.get().findViewById(R.id.gvCreationtList);
        // Waits for the background scan; with four names of which two are others, it waits for two
        // children.
        Screens.settle(() -> grid.getAdapter() != null && grid.getChildCount() == names.length - others(names));
        return album;
    }

    /**
     * Counts the names the album ignores, those not ending in .jpeg.
     */
    private static int others(String... names) {
        int others = 0;
        for (String name : names) {
            others += name.endsWith(".jpeg") ? 0 : 1;
        }
        return others;
    }

    private static File folder() {
        return new File(StartAppActivity.imageFolderPath);
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < AlbumActivity.allImages.size(); i++) {
            names.add(new File(AlbumActivity.allImages.get(i).getPath()).getName());
        }
        return names;
    }

    private static View cell(AlbumActivity album, int position) {
        // Idling first lets pending adapter and layout work land, so a view holder exists for the
        // position; if none does, the call on it throws NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = album.findViewById(R.id.gvCreationtList);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean menuShown(AlbumActivity album) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = album.findViewById(R.id.toolbar);
        // Both items must be visible; either one alone counts as not shown.
        return toolbar.getMenu().findItem(R.id.action_share).isVisible()
                && toolbar.getMenu().findItem(R.id.action_delete).isVisible();
    }

    private static View navigation(AlbumActivity album) {
        Toolbar toolbar = album.findViewById(R.id.toolbar);
        // The navigation button is taken as the first ImageButton child of the toolbar.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }
}
