/*
 * Runs the launch screen: camera capture, gallery pick and an album route, plus a four-column grid
 * of promoted apps and a native ad. The app list lives in the static appList. setupContent reuses
 * that list, fetches JSON with LoadAppsTask when online, or falls back to a copy cached in default
 * SharedPreferences. NetworkReceiver answers connectivity broadcasts by calling retryLoadApps, and
 * the appsLoaded and appsLoading flags stop a second fetch while one runs. Picked or captured
 * images go to EraserActivity through onActivityResult, and Back opens an exit dialog with its own
 * native ad.
 */
package com.bramerel.clubphoto.playApps;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.AlbumActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.EraserActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.R;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.AppState;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the three buttons wired in onCreate; onClick picks the
 * action by view id.
 */
public class StartAppActivity extends Activity implements View.OnClickListener {
    private TextView cameraButton, galleryButton, creationsButton;
    private Uri imageUri;

    /**
     * Set in onCreate to the app-named folder under external Pictures, ending in a slash. It is
     * static, so it keeps the value from the most recently created instance.
     */
    public static String imageFolderPath;

    /**
     * Built in onCreate from the same expression as imageFolderPath, so the two hold equal
     * strings.
     */
    public static String saveFolderPath;
    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult; they only
     * need to differ from each other.
     */
    private static final int RESULT_SELECT_IMAGE = 907;
    private static final int RESULT_CAPTURE_IMAGE = 906;


    /**
     * Static, so the fetched list outlives this activity and setupContent can show it again
     * without a fetch. LoadAppsTask clears and refills this instance, and adapters built by
     * showAppList read the same object.
     */
    public static ArrayList<AppItem> appList = new ArrayList<AppItem>();

    /**
     * JSON keys read by parseApps: this one names the top-level array, and the next three name the
     * fields of each entry.
     */
    static String appsJsonKey = "coromandal";
    static String nameKey = "app_name";
    static String linksKey = "app_links";
    static String iconKey = "app_icon";
    /**
     * Preference key under which saveAppList writes the list as a Gson JSON string and
     * loadAppListFromPrefs reads it back.
     */
    public static String appListPrefKey = "applistmain";
    public static String gridBackKey = "appgridback";

    boolean adShown = false;
    boolean networkPending = false;
    /**
     * Set to true by parseApps when the fetch returned a non-null object. NetworkReceiver resets
     * it to false right after queuing a retry.
     */
    boolean appsLoaded = false;
    /**
     * Set while a LoadAppsTask runs, so a retry starts no second fetch beside it.
     */
    boolean appsLoading = false;
    /**
     * Registered in setupContent and unregistered in onDestroy. onCreate always calls
     * setupContent, so each instance registers exactly once before it is destroyed.
     */
    BroadcastReceiver networkReceiver;
    private ScrollView scrollView;
    private AppListAdapter appAdapter;
    private RecyclerView appRecycler;
    private File tempImageFile = null;
    /**
     * Set to this in onCreate; being static, it refers to the last created instance until another
     * one replaces it.
     */
    public static Activity currentActivity;

    /**
     * Created anew on each tap of the view with id rate; the previous one is destroyed first.
     */
    private InterstitialAd interstitialAd;


    /**
     * Reads the JSON string under key and converts it with Gson, using a TypeToken so the element
     * type AppItem is kept. If the key is absent, getString returns null and Gson returns null for
     * a null string, so callers must check the result.
     */
    public static ArrayList<AppItem> loadAppListFromPrefs(Context context, String key) {
        SharedPreferences savedSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = savedSharedPrefs.getString(key, null);
        Type type = new TypeToken<ArrayList<AppItem>>() {
        }.getType();
        ArrayList<AppItem> allEntries = gson.fromJson(json, type);
        return allEntries;
    }

    /**
     * Starts an asynchronous load of the exit-placement native ad. The dialog is shown without
     * waiting for it. On success the ad is filled into the dialog, and on error the container
     * stays empty.
     */
    private void loadExitNativeAd(final Dialog dialog) {

        final NativeAd nativeAd = new NativeAd(this, getResources().getString(R.string.fb_native_exit));
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Only the ad created above is rendered; a callback for any other instance is
                // ignored.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                showNativeAdInDialog(nativeAd, dialog);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }
        };
        nativeAd.setAdListener(nativeAdListener);
        nativeAd.loadAd();
    }

    /**
     * Inflates the ad layout into the dialog's container, adds the AdChoices view first in its own
     * container, and fills the text fields from the ad. It then registers the media, icon and
     * chosen clickable views with the SDK.
     */
    private void showNativeAdInDialog(NativeAd nativeAd, final Dialog dialog) {
        // Unregister last ad
        nativeAd.unregisterView();

        ViewGroup nativeAdContainer = (ViewGroup) dialog.findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, nativeAdContainer, false);

        // Added before the field lookups below, which search inside this inflated layout.
        nativeAdContainer.addView(adView);

        LinearLayout adChoicesContainer = (LinearLayout) dialog.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
        adChoicesContainer.addView(adChoicesView, 0);

        AdIconView nativeAdIcon = (AdIconView) adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = (TextView) adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // A missing call to action hides the button as INVISIBLE rather than GONE, so it keeps its
        // space in the layout.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Only the title and the button are passed as clickable; the body, social text and
        // sponsored label are shown but not in that list.
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    /**
     * Loads the main-screen native ad and, once loaded, renders it with the SDK template at
     * HEIGHT_300 with a transparent background, white title and blue button. It then appends the
     * result to native_ad_container in this activity's layout.
     */
    private void loadNativeAd() {
        final NativeAd nativeAd = new NativeAd(this, getResources().getString(R.string.fb_native));

        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
            }

            @Override
            public void onAdLoaded(Ad ad) {
                NativeAdViewAttributes adViewAttributes = new NativeAdViewAttributes().setBackgroundColor(Color.TRANSPARENT).setTitleTextColor(Color.WHITE).setButtonColor(Color.BLUE);
                View nativeAdView = NativeAdView.render(StartAppActivity.this, nativeAd, NativeAdView.Type.HEIGHT_300, adViewAttributes);
                LinearLayout nativeAdContainer = (LinearLayout) StartAppActivity.this.findViewById(R.id.native_ad_container);
                nativeAdContainer.addView(nativeAdView);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }
        };
        nativeAd.setAdListener(nativeAdListener);
        nativeAd.loadAd();
    }

    /**
     * Chooses the grid's data source: the static list if it already has entries, a network fetch
     * if it is empty and online, or the prefs cache if it is empty and offline. With no cache, the
     * grid gets no adapter. It then registers the receiver for both Wi-Fi state and connectivity
     * changes.
     */
    private void setupContent() {
        networkPending = true;
        // Must come before any show call, since those set the adapter on the appRecycler found
        // here.
        setupRecyclerView();
        if (appList.size() == 0) {
            if (isNetworkAvailable(this)) {
                new LoadAppsTask(AppConfig.appsUrl, this).execute();
            } else {
                appsLoaded = false;

                // The list is loaded here only to test for a cache. showSavedAppList reads prefs
                // again and builds its adapter over that second copy, so the static appList stays
                // empty.
                ArrayList<AppItem> list = loadAppListFromPrefs(this, appListPrefKey);
                if (list != null) {
                    showSavedAppList(this);
                }
            }
        } else {
            showAppList(this);
        }
        // Both actions are sticky broadcasts, so registering can trigger onReceive at once with
        // the current state, which may queue a retry right away.
        networkReceiver = new NetworkReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // registering our receiver
        this.registerReceiver(networkReceiver, intentFilter);
    }


    private void setupRecyclerView() {
        appRecycler = (RecyclerView) findViewById(R.id.c_exgv_maindata);

        // Four columns that scroll vertically; for example, 10 apps fill rows of 4, 4 and 2.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        appRecycler.setLayoutManager(layoutManager);
    }

    private void openAlbum() {
        Intent intent = new Intent(this, AlbumActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Makes temp.jpg at the root of external storage and asks a camera app to write the photo
     * there through EXTRA_OUTPUT. The same file name is reused on every capture. onActivityResult
     * later uses the imageUri set here, not the returned intent.
     */
    public void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        tempImageFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        try {
            // createNewFile returns false without error if the file already exists. An IOException
            // is only logged, and the capture still goes ahead with the same path.
            tempImageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (tempImageFile != null) {
            imageUri = Uri.fromFile(tempImageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, RESULT_CAPTURE_IMAGE);
        }

    }

    /**
     * Builds a new adapter over the static appList and replaces the grid's adapter, so the grid
     * shows the list's current contents after each fetch or retry.
     */
    void showAppList(Context context) {
        appAdapter = new AppListAdapter(context, appList);
        appRecycler.setAdapter(appAdapter);
    }

    /**
     * Serializes the whole list with Gson and stores it under key; commit writes synchronously on
     * the calling thread, which is the main thread when parseApps calls it.
     */
    void saveAppList(Context context, ArrayList<AppItem> list, String key) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        prefsEditor.putString(key, json);
        prefsEditor.commit();
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);


        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), RESULT_SELECT_IMAGE);
    }


    /**
     * Precondition: a cached list exists, as setupContent checks before calling. The adapter is
     * built over this fresh read from prefs, not over appList.
     */
    void showSavedAppList(Context context) {
        appAdapter = new AppListAdapter(context, loadAppListFromPrefs(this, appListPrefKey));
        appRecycler.setAdapter(appAdapter);
    }


    /**
     * Runs after 4000 ms on the thread that created the Handler. It does nothing once a fetch has
     * succeeded, while one is still running or while offline, and it re-shows the static list if
     * that list is already filled. Exceptions are swallowed.
     */
    public void retryLoadApps(final Context context) {

        // new Handler() binds to the calling thread's Looper. NetworkReceiver calls this from
        // onReceive on the main thread, so the runnable runs there too.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // NetworkReceiver clears appsLoaded right after calling this, so the check skips
                // only when a fetch finished during the 4 s wait or is still running.
                if (!appsLoaded && !appsLoading) {
                    if (isNetworkAvailable(context)) {
                        try {
                            if (appList.size() == 0) {
                                // onPreExecute runs inside execute on this thread and sets
                                // appsLoading, so any retry that fires later sees the fetch in
                                // progress.
                                new LoadAppsTask(AppConfig.appsUrl, context).execute();
                            } else {
                                showAppList(context);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }, 4000);
    }


    /**
     * True when there is an active network that is connected or still connecting, so a fetch may
     * start before the link is fully up; with no active network it returns false.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Only RESULT_OK is handled, so cancelled picks do nothing. The gallery URI comes from the
     * returned intent and is also stored in AppState.imageUri. For the camera, data is not
     * read; the image is at imageUri as set by captureImage.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_SELECT_IMAGE) {
                imageUri = data.getData();
                AppState.imageUri = imageUri;
                Intent intent = new Intent(StartAppActivity.this, EraserActivity.class);
                intent.setData(imageUri);
                startActivity(intent);
            }
            // This is not an else-if, but the two request codes differ, so at most one branch
            // runs.
            if (requestCode == RESULT_CAPTURE_IMAGE) {
                Intent intent = new Intent(StartAppActivity.this, EraserActivity.class);
                intent.setData(imageUri);
                startActivity(intent);
            }
        }
    }

    /**
     * Back never finishes directly; it shows a non-cancelable exit dialog. Exit goes to the home
     * screen and finishes, Rate us opens this package's store page, and Cancel only dismisses it.
     */
    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(this, R.style.AppDialogMain);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.exit_dialog);

        // The ad loads asynchronously and is inserted into the dialog whenever it arrives; the
        // dialog below is shown without waiting.
        loadExitNativeAd(dialog);

        // The views are bound by the roles set below: c_yes exits, the view with id no opens the
        // store page, and the one with id rate dismisses.
        TextView exitButton = (TextView) dialog.findViewById(R.id.c_yes);
        TextView rateButton = (TextView) dialog.findViewById(R.id.no);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.rate);

        dialog.show();

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // The home category with CLEAR_TOP brings up the launcher; finish then removes
                // this activity from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // AppState.isAllowed gates each action below; when it returns false, the tap does nothing
        // beyond that call.
        switch (v.getId()) {
            case R.id.c_playstart:
                if (AppState.isAllowed(StartAppActivity.this))
                    captureImage();
                break;
            case R.id.c_playcreation:
                if (AppState.isAllowed(StartAppActivity.this))
                    pickImage();
                break;
            case R.id.rate:

                // Destroys any earlier interstitial, so repeated taps keep at most one live ad
                // object.
                if (interstitialAd != null) {
                    interstitialAd.destroy();
                    interstitialAd = null;
                }

                // The progress dialog closes when the ad loads or fails. The album opens after the
                // shown ad is dismissed, or at once if loading fails.
                final ProgressDialog progressDialog = new ProgressDialog(StartAppActivity.this);
                progressDialog.setMessage("Loading Ads...");
                progressDialog.show();

                interstitialAd = new InterstitialAd(getApplicationContext(), getString(R.string.fb_Interstitial));
                interstitialAd.loadAd(EnumSet.of(CacheFlag.VIDEO));
                interstitialAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        // openAlbum also finishes this activity, so dismissing the ad leaves the
                        // launch screen.
                        if (AppState.isAllowed(StartAppActivity.this))
                            openAlbum();
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        progressDialog.dismiss();
                        if (AppState.isAllowed(StartAppActivity.this))
                            openAlbum();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        progressDialog.dismiss();
                        interstitialAd.show();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // The result is ignored here; the same check runs again before each camera, gallery or
        // album action.
        AppState.isAllowed(StartAppActivity.this);

        saveFolderPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES + "/" + this.getResources().getString(R.string.app_name) + "/";
        imageFolderPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES + "/" + this.getResources().getString(R.string.app_name) + "/";

        // Runs before the buttons are looked up. It needs only the layout set above.
        setupContent();
        loadNativeAd();

        cameraButton = (TextView) findViewById(R.id.c_playstart);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        galleryButton = (TextView) findViewById(R.id.c_playcreation);
        creationsButton=(TextView)findViewById(R.id.rate);

        currentActivity = this;


        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        creationsButton.setOnClickListener(this);

    }


    @Override
    protected void onDestroy() {
        // Pairs with the register in setupContent. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay matched.
        this.unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    /**
     * Fetches the app JSON off the main thread and parses it back on the main thread. onPreExecute
     * sets appsLoading and onPostExecute clears it, so the flag covers the whole fetch. execute is
     * called with no arguments, and fetchJson uses the URL given to the constructor.
     */
    private class LoadAppsTask extends AsyncTask<String, Void, JSONObject> {

        JSONArray appsArray = new JSONArray();
        String appsUrl = null;
        Context context;

        LoadAppsTask(String url, Context context) {
            appsUrl = url;
            this.context = context;
        }

        protected JSONObject doInBackground(String... urls) {
            return fetchJson(urls);
        }

        protected void onPostExecute(JSONObject json) {
            appsLoading = false;
            parseApps(json);
        }

        private JSONObject fetchJson(String... urls) {
            JsonFetcher fetcher = new JsonFetcher();
            return fetcher.fetch(appsUrl);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            appsLoading = true;
            // The list is emptied on the main thread before the fetch starts. If the fetch fails,
            // it stays empty, because parseApps adds nothing for a null result.
            appList.clear();
        }

        /**
         * A null json, treated as a failed fetch, leaves appsLoaded as it was and adds nothing,
         * but still resets the grid and scrolls to the top. Otherwise each array element becomes a
         * new AppItem appended to appList. A missing key throws JSONException and stops the loop,
         * so entries parsed before it stay in the list and in prefs.
         */
        protected void parseApps(JSONObject json) {
            if (json != null) {
                appsLoaded = true;
                try {
                    appsArray = json.getJSONArray(appsJsonKey);

                    for (int i = 0; i < appsArray.length(); i++) {

                        AppItem item = new AppItem();

                        JSONObject pageObject = appsArray.getJSONObject(i);

                        String name = pageObject.getString(nameKey);
                        String link = pageObject.getString(linksKey);

                        String icon = pageObject.getString(iconKey);

                        item.setName(name);
                        item.setLink(link);
                        item.setIconUrl(icon);

                        appList.add(item);

                        // Runs after every added item, so the cache matches the entries parsed so
                        // far; with three entries it is written three times, holding 1, 2 and then
                        // 3 items.
                        saveAppList(context, appList, appListPrefKey);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs whether or not the fetch succeeded, so the grid always gets a new adapter over
            // appList.
            showAppList(context);
            // Returns the outer scroll view to the top after the grid content changes.
            scrollView.scrollTo(0, 0);
        }

    }

    /**
     * Handles each Wi-Fi state or connectivity broadcast. If a Wi-Fi or mobile network exists and
     * an active connection is present, it queues a retry and clears appsLoaded. Each such
     * broadcast queues its own retry, so several can be pending at once. The appsLoading check
     * inside the runnable keeps them from starting a second fetch while one runs.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        boolean firstReceive = true;

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("Network Available ", "Flag No 11");

            // Only the first broadcast after registration enters here; it sets networkPending,
            // which setupContent has already set to true.
            if (firstReceive) {
                firstReceive = false;
                networkPending = true;
                Log.d("Network Available ", "Flag No 22");
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiCheck = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileCheck = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // isAvailable means the network type is possible, not that it is connected, so
            // isNetworkAvailable below is the actual connectivity test.
            if ((wifiCheck != null && wifiCheck.isAvailable()) || (mobileCheck != null && mobileCheck.isAvailable())) {
                Log.d("Network Available ", "Flag No 1");
                if (isNetworkAvailable(context)) {
                    Log.d("Network Available ", "Flag No 2");
                    retryLoadApps(context);
                    networkPending = false;
                    appsLoaded = false;
                }
            }
        }
    }
}
