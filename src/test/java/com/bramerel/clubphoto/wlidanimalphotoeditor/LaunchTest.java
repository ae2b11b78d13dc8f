/*
 * Drives the launch screen under Robolectric. Each test starts the manifest's launcher through
 * Screens.launch and lets the looper and background work run with Screens.settle. It then checks
 * the app grid, the list saved in default shared preferences, the intents the three buttons start,
 * and the exit dialog. Connectivity is switched through the ConnectivityManager shadow, and one
 * test points the static AppConfig.appsUrl elsewhere. Because that state is static, it is reset
 * around every test: the app list is emptied and permissions granted before each test, and the URL
 * is restored after.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramerel.clubphoto.playApps.AppConfig;
import com.bramerel.clubphoto.playApps.AppItem;
import com.bramerel.clubphoto.playApps.StartAppActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.AlbumActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.EraserActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Kept so restore can put the shared static field back after a test points it elsewhere.
     */
    private static final String APPS_URL = AppConfig.appsUrl;
    /**
     * The names the grid must show, in this order, after a successful fetch; comparing the whole
     * list also catches duplicated entries.
     */
    private static final List<String> SERVED = Arrays.asList("Frame Maker", "Collage Studio", "Sketch Filter", "Text On Photo");

    @Before
    public void reset() {
        // appList is static, so a list filled by an earlier test could otherwise add to the counts
        // of four asserted below.
        StartAppActivity.appList.clear();
        // Granted before every launch so the camera and gallery paths are not stopped by
        // permission checks.
        Screens.grantPermissions();
    }

    @After
    public void restore() {
        // The failed-fetch test assigns a static field that outlives it; putting it back keeps
        // later tests fetching the served list.
        AppConfig.appsUrl = APPS_URL;
    }

    @Test
    public void launcherFromTheManifestComesUpWithItsThreeButtons() throws Exception {
        Activity activity = Screens.launch();
        assertTrue(activity instanceof StartAppActivity);
        // Each id is checked for the label it carries; later tests click these same ids for
        // Camera, Gallery and Creations.
        assertEquals("Camera", text(activity, R.id.c_playstart));
        assertEquals("Gallery", text(activity, R.id.c_playcreation));
        assertEquals("Creations", text(activity, R.id.rate));
    }

    @Test
    public void onlineStartShowsEveryServedAppAndSavesTheList() throws Exception {
        Activity activity = Screens.launch();
        RecyclerView grid = activity.findViewById(R.id.c_exgv_maindata);
        // Rows can appear before their icons load, so also waiting for the fourth icon's drawable
        // makes the test cover icon loading, not only the names.
        Screens.settle(() -> grid.getChildCount() == 4
                && ((ImageView) grid.getChildAt(3).findViewById(R.id.c_appicon)).getDrawable() != null);
        // Four columns, so the four served apps fill exactly one row.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(SERVED, names(grid));
        // applistmain is the default-preferences key the list is saved under; the offline test
        // writes the same key by hand.
        ArrayList<AppItem> saved = StartAppActivity.loadAppListFromPrefs(activity, "applistmain");
        assertEquals(4, saved.size());
        // Index 2 is the third served app, Sketch Filter, so its stored link must stay with its
        // own entry.
        assertEquals("market://details?id=example.linked.sketch", saved.get(2).getLink());
    }

    @Test
    public void failedFetchShowsAnEmptyGridAndSavesNothing() throws Exception {
        // Nothing is expected to listen on port 1 locally, so the request fails and the error path
        // runs.
        AppConfig.appsUrl = "http://localhost:1/apps.json";
        Activity activity = Screens.launch();
        RecyclerView grid = activity.findViewById(R.id.c_exgv_maindata);
        // The adapter is set even on failure; waiting for it rather than for children is what lets
        // an empty result be observed.
        Screens.settle(() -> grid.getAdapter() != null);
        assertEquals(0, grid.getAdapter().getItemCount());
        // Null rather than an empty list: a failed fetch writes nothing under the key.
        assertNull(StartAppActivity.loadAppListFromPrefs(activity, "applistmain"));
    }

    @Test
    public void offlineStartShowsTheSavedListOrAnEmptyGrid() throws Exception {
        // A null active network is what the app reads as offline.
        goOffline();
        RecyclerView empty = Screens.launch().findViewById(R.id.c_exgv_maindata);
        // With nothing saved, either no adapter or an empty one passes.
        assertTrue(empty.getAdapter() == null || empty.getAdapter().getItemCount() == 0);

        // JSON with the name, link and iconUrl fields of a saved entry; commit writes
        // synchronously, so the second launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("applistmain", "[{\"name\":\"Saved App\",\"link\":\"market://details?id=saved\",\"iconUrl\":\"\"}]")
                .commit();
        RecyclerView grid = Screens.launch().findViewById(R.id.c_exgv_maindata);
        Screens.settle(() -> grid.getChildCount() == 1);
        assertEquals(Arrays.asList("Saved App"), names(grid));
    }

    @Test
    public void networkComingBackFetchesTheListAfterFourSeconds() throws Exception {
        goOffline();
        Activity activity = Screens.launch();
        RecyclerView grid = activity.findViewById(R.id.c_exgv_maindata);
        // Restoring a connected Wi-Fi network and broadcasting the change is the event that starts
        // the delayed refetch.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity()).setActiveNetworkInfo(wifi);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // At 3.9 s of looper time the refetch has not run yet, so no adapter exists.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull(grid.getAdapter());
        // Another 0.2 s, 4.1 s in all, passes the delay; the fetch then runs on a background
        // thread, which settle waits for.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
        Screens.settle(() -> grid.getChildCount() == 4);
        assertEquals(SERVED, names(grid));
    }

    @Test
    public void aRetryWhileTheFirstFetchRunsAddsNoSecondCopy() throws Exception {
        List<Runnable> fetches = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the launch fetch and the retry both stay
        // pending and then complete back to back.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        Activity activity = Screens.launch();
        // Broadcast while still online; after the same 4 s delay this queues a second fetch.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(4100));
        // Walks a copy, so work queued while a fetch runs cannot change the list being iterated.
        for (Runnable fetch : new ArrayList<>(fetches)) {
            fetch.run();
        }
        RecyclerView grid = activity.findViewById(R.id.c_exgv_maindata);
        Screens.settle(() -> grid.getChildCount() > 0);
        // Exactly four names and four saved entries show that the second result did not append to
        // the first.
        assertEquals(SERVED, names(grid));
        assertEquals(4, StartAppActivity.loadAppListFromPrefs(activity, "applistmain").size());
    }

    @Test
    public void tappingAnAppOpensItsLinkOnlineAndToastsOffline() throws Exception {
        Activity activity = Screens.launch();
        RecyclerView grid = activity.findViewById(R.id.c_exgv_maindata);
        Screens.settle(() -> grid.getChildCount() == 4);
        // Child 1 is Collage Studio, whose link must open in a VIEW intent.
        grid.getChildAt(1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("market://details?id=example.linked.collage"), view.getData());

        // Offline, the same kind of tap starts nothing and shows a toast instead.
        goOffline();
        grid.getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Start Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraCapturesIntoTempJpgAndOpensTheEraserOnIt() throws Exception {
        Activity activity = Screens.launch();
        activity.findViewById(R.id.c_playstart).performClick();
        // The capture request names temp.jpg in EXTRA_OUTPUT; the test writes an image there
        // itself, as no camera runs.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("temp.jpg", new File(output.getPath()).getName());
        writeImage(new File(output.getPath()));
        // RESULT_OK with an empty intent: the app must use its own output Uri, not the result
        // data.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        Intent eraser = shadowOf(activity).getNextStartedActivity();
        assertEquals(EraserActivity.class.getName(), eraser.getComponent().getClassName());
        assertEquals(output, eraser.getData());
    }

    @Test
    public void galleryPickOpensTheEraserOnThePickedImage() throws Exception {
        Activity activity = Screens.launch();
        activity.findViewById(R.id.c_playcreation).performClick();
        // The gallery button starts a chooser wrapping an ACTION_PICK for images, so the result is
        // answered against the chooser intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.fromFile(writeImage(new File(activity.getCacheDir(), "picked.png")));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Intent eraser = shadowOf(activity).getNextStartedActivity();
        assertEquals(EraserActivity.class.getName(), eraser.getComponent().getClassName());
        assertEquals(picked, eraser.getData());
        // The picked Uri is also stored in the static AppState.imageUri.
        assertEquals(picked, AppState.imageUri);
    }

    @Test
    public void creationsOpensTheAlbumOnceTheAdFailsAndFinishes() throws Exception {
        Activity activity = Screens.launch();
        activity.findViewById(R.id.rate).performClick();
        // The album intent is read only after the activity is finishing, so the test waits for
        // that first.
        Screens.settle(activity::isFinishing);
        assertEquals(AlbumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        Activity activity = Screens.launch();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The no button opens this app's own store page; rate then closes the dialog without
        // finishing the activity.
        dialog.findViewById(R.id.no).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), store.getData());
        dialog.findViewById(R.id.rate).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A second back shows a new dialog, whose c_yes starts the home screen and finishes the
        // activity.
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.c_yes).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    static File writeImage(File file) throws Exception {
        // A 40 x 20 solid red PNG; MainEditTest reuses it, where fitting it to width 318 gives 318
        // x 159.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    private static void goOffline() {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Reads only attached child views, so their order follows adapter positions while
            // every row is laid out, as with four items in one row.
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.c_appname)).getText().toString());
        }
        return names;
    }
}
