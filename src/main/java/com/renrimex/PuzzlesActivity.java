/*
 * Shows one category's puzzles as a three-column grid that mixes puzzle entries with ad slots.
 * setupViews computes the shared thumbnail size, registers this activity as a static listener,
 * configures the CMS and builds the dialogs, then calls startLoading. startLoading runs a timer
 * that waits briefly for native ads and then starts LoadPuzzlesTask. On a worker thread, that task
 * scans the assets into UIApplication.puzzles, parses the category and calls buildPuzzleList to
 * fill UIApplication.puzzleItems; onLoadFinished then binds the RecyclerView. The flags listBuilt
 * and loadingInProgress coordinate the timer, the native-ad callback and onResume so that the list
 * is rebuilt on the main thread only while no load is running.
 */
package com.renrimex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.drmanager.ads.AdManager;
import com.renrimex.adapter.GridSpacingDecoration;
import com.renrimex.adapter.PuzzleAdapter;
import com.renrimex.customComponents.TickTimer;
import com.renrimex.model.GameMode;
import com.renrimex.model.LevelProgress;
import com.renrimex.model.PuzzleRecord;
import com.renrimex.model.Size;
import com.renrimex.parsing.CategoryParser;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.AppUtils;
import com.renrimex.util.LoadingIndicator;
import com.kovacnicaCmsLibrary.CmsActivity;
import com.kovacnicaCmsLibrary.CmsManager;
import com.kovacnicaCmsLibrary.model.CmsAd;
import com.kovacnicaCmsLibrary.util.CmsUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that shows list of available puzzles to play
 *
 */
public class PuzzlesActivity extends CmsActivity implements LevelSetupActivity.DimensionListener, PuzzleRecord.RecordListener {

    boolean                                         backPressedOnce = false;    // set on back press, so the activity finishes when the exit ad is closed
    boolean                                         nativeAdsAvailable;         // will be true if Native ads are available, since they are used in puzzle list
    AlertDialog                                     noInternetDialog;           // "no internet" dialog - must be initialized BEFORE load
    ProgressDialog                                  progressDialog;             // displayed while loading
    LoadingIndicator                                loadingIndicator;           // displayed when menu is started (can be hidden later...)

    RecyclerView                                    recyclerView;
    PuzzleAdapter                                   adapter;

    /**
     * Category key read from the launching intent's "selectedCategory" extra. It is passed to
     * CategoryParser, and it filters asset names when the master app is empty.
     */
    String                                          selectedCategory;

    /**
     * Ads handed to PuzzleAdapter, rebuilt by buildPuzzleList as a copy of nativeAds (or empty). A
     * native-ad entry, Size(2, n), is only created with n below this list's size.
     */
    ArrayList<CmsAd>                                adItems;
    /**
     * Latest native ads from CmsManager for the cms_native name. onResume clears it so the rebuilt
     * list drops them until new ones arrive.
     */
    ArrayList<CmsAd>                                nativeAds;

    /**
     * The most recent load task; each startLoadTask replaces it, and the progress dialog's cancel
     * listener cancels it.
     */
    LoadPuzzlesTask                                 loadTask;

    /**
     * Set by buildPuzzleList and reset by startLoading; the timer only starts a load while it is
     * false.
     */
    boolean                                         listBuilt;
    /**
     * Set when the progress dialog is cancelled during a load. A task that reaches loadPuzzles
     * afterwards returns -5, and onCancelled clears it.
     */
    boolean                                         loadCancelled;
    /**
     * True from startLoadTask until 200 ms after onLoadFinished. While it is set, onResume and
     * onNativeAdLoaded do not touch the list.
     */
    boolean                                         loadingInProgress;
    /**
     * True between onResume and onStop. It gates the dialog in onPreExecute and the delayed
     * stickee display.
     */
    boolean                                         isActive;
    /**
     * Records whether the single Size(4) slot has been placed during the current buildPuzzleList
     * pass.
     */
    boolean                                         adInserted;
    /**
     * Stays false until 2 seconds after a load finishes; until then showStickee ignores requests.
     */
    boolean                                         stickeezReady;

    /**
     * Timer that waits for native ads before a load; startLoading cancels and replaces it.
     */
    TickTimer                                       timeoutTimer;

    /******************************************************************************************************************
     *                                                    ANDROID FUNCTIONS
     *****************************************************************************************************************/

    /**
     * Function called when the activity is created. Sets up views and listeners, and starts loading process
     * Platform: Android
     * @param savedInstanceState - Bundle instance with last saved state of activity (if recreated from a state)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // bonusTime is in seconds. Multiplying by 1000L does the arithmetic in long, so large
        // values do not overflow int.
        AdManager.getInstance().scheduleNotification(this, SettingsParser.bonusTime*1000L, R.drawable.ic_launcher, getString(R.string.notificationTitle), getString(R.string.notificationMessage), getString(R.string.notificationMessage), R.raw.reward_ready);

        setupViews();
    }
    /**
     * Called once from onCreate. It must end with startLoading, because the dialogs created here
     * are used throughout the load path.
     */
    public void setupViews() {

        // When the master app is empty, the loading container is hidden and loadingIndicator stays
        // null, so hideLoadingIndicator does nothing.
        if (UIApplication.masterAppEmpty) {
            findViewById(R.id.loadingContainerR).setVisibility(View.GONE);
        }

        int loadingImageSize = UIApplication.screenWidth * 85 / 100;

        // Only the branch for screens 901–1280 px high, and not between 6 and 10 inches, uses 90%;
        // every other branch gives 85%. Example: 720 wide, 1280 high and 5 inches gives 720*90/100
        // = 648, while 6 inches gives 612.
        if(UIApplication.screenInches >= 6 && UIApplication.screenInches < 10)
            loadingImageSize = UIApplication.screenWidth * 85 / 100;
        else if (UIApplication.screenHeight <= 900)
            loadingImageSize = UIApplication.screenWidth * 85 / 100;
        else if (UIApplication.screenHeight > 900 && UIApplication.screenHeight <= 1280)
            loadingImageSize = UIApplication.screenWidth * 90 / 100;
        else
            loadingImageSize = UIApplication.screenWidth * 85 / 100;

        // Stored on UIApplication so that any code reading puzzleImageSize uses this square size.
        UIApplication.puzzleImageSize = new ImageSize(
                loadingImageSize, loadingImageSize);

        // Static listeners that point back at this instance; onStop clears them when the activity
        // is finishing.
        PuzzleRecord.listener = this;
        LevelSetupActivity.dimensionListener = this;

        recyclerView = (RecyclerView)findViewById(R.id.rvContent);

        selectedCategory = getIntent().getStringExtra("selectedCategory");

        // The CMS is configured only when the master app is not empty. The toast appears when the
        // start-interstitial resource is "0" and CmsUtils reports none set.
        if (!UIApplication.masterAppEmpty) {
            loadingIndicator = new LoadingIndicator((RelativeLayout)findViewById(R.id.loadingContainerR));
            // initialize start interstitial ad container for the CMS to control
            if (getString(R.string.fbStartInterEmbed).equalsIgnoreCase("0") && !CmsUtils.isStartInterstitialSet(this)) {
                Toast.makeText(this, Html.fromHtml("<big><b>CMS START INTERSTITIAL WARNING!</b></big><br /><br /> Niste uneli broj za fbStartInterEmbed koji se nalazi u strings.xml ili dontranslate.xml !!!"), Toast.LENGTH_LONG).show();
            }

            // Each flag is taken from a string resource compared case-insensitively with "YES";
            // the two embed ids are passed as they are.
            CmsManager.configure(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"), getString(R.string.fbStartInterEmbed), getString(R.string.appLovinStartInterEmbed), getString(R.string.crossPromotion).equalsIgnoreCase("YES"));
        }

        if (UIApplication.puzzleMode == GameMode.SLIDE) {
            findViewById(R.id.puzzle).setVisibility(View.GONE);
        }

        // Retry runs startLoading again (new timer, new task); Cancel closes the activity.
        noInternetDialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.noInternetError))
                .setPositiveButton(getString(R.string.dialogRetry), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                startLoading();
                            }
                        }
                )
                .setNegativeButton(getString(R.string.dialogCancel), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                finish();
                            }
                        }
                )
                .create();

        // Touches outside the dialog are ignored, while a back-button cancel finishes the
        // activity.
        noInternetDialog.setCanceledOnTouchOutside(false);
        noInternetDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                finish();
            }
        });

        // settings progress bar dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txtLoading));
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the dialog first stops a running task; loadCancelled makes a task that has
        // not yet checked it return -5. The activity finishes either way.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (loadTask != null && !loadTask.isCancelled())
                {
                    loadCancelled = true;
                    loadTask.cancel(true);
                }

                finish();
            }
        });

        startLoading();
    }

    /**
     * Shows the progress dialog and arms a timer that starts the actual load. When native ads are
     * expected on the home list, the timer gives them time to arrive first.
     */
    void startLoading() {

        // Reset so the timer callbacks below are allowed to start a new load, for example after
        // Retry.
        listBuilt = false;


        if (progressDialog != null) {
            if (!isFinishing() && !progressDialog.isShowing()) {
                progressDialog.show();
            }

            // Cancelling any previous timer keeps a retry from leaving two timers racing to start
            // loads.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            timeoutTimer = null;

            // Wait time: 0 unless nativesHome is "YES", then 2000 ms with an empty master app and
            // 8000 ms otherwise.
            long millis = 0;
            if (SettingsParser.nativesHome.equalsIgnoreCase("YES")) {
                millis = UIApplication.masterAppEmpty ? 2000 : 8000;
            }

            // Ticks every 100 ms and starts the load as soon as native ads are reported, or else
            // at the end. The loadingInProgress/listBuilt guard stops a second start when
            // onNativeAdLoaded already started one.
            timeoutTimer = new TickTimer(millis, 100L) {
                @Override
                public void onTick(long l) {
                    if (nativeAdsAvailable) {
                        cancel();

                        if (!loadingInProgress && !listBuilt) {
                            startLoadTask();
                        }
                    }
                }

                @Override
                public void onFinish() {
                    if (!loadingInProgress && !listBuilt) {
                        startLoadTask();
                    }
                }
            }.start();
        }
    }

    /**
     * Marks the load as running before the task exists, so the timer and the native-ad callback
     * will not start another.
     */
    void startLoadTask() {
        loadingInProgress = true;

        loadTask = new LoadPuzzlesTask(getApplicationContext());

        // On Honeycomb and later, the thread-pool executor lets this task run alongside other
        // AsyncTasks instead of waiting on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            loadTask.execute();
        }
    }
    ////////////////////////////////////////////////////CMS/////////////////////////////////////////////////////////////
    @Override
    public void showInterstitial(String cmsAdName)
    {
        // Loads the named CMS ad into the rlAdViewHolder container through AppUtils.loadCmsBanner.
        AppUtils.loadCmsBanner(this, (RelativeLayout)findViewById(R.id.rlAdViewHolder), cmsAdName);
    }

    // Hide the banner ad
    @Override
    public void hideAdBanner(String cmsAdName)
    {
        super.hideAdBanner(cmsAdName);

        // The holder is looked up again on each call and is only hidden if the layout has it.
        if (findViewById(R.id.rlAdViewHolder)!=null)
            findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void showStickee(String cmsAdName) {
        // Only the cms_stickeez ad is shown, and only after stickeezReady is set; display errors
        // are logged and ignored.
        if (stickeezReady && cmsAdName.equalsIgnoreCase(getString(R.string.cms_stickeez))) {
            try {
                CmsManager.displayStickee(this, cmsAdName);
            } catch (Exception e) {
                Log.e("puzzle_logic", "greska pri ucitavanju stickee-a");
            }
        }
    }

    @Override
    public void showStickyLayout(String cmsAdName) {
        super.showStickyLayout(cmsAdName);
        // The sticky view is sized to a thumbnailSize square and replaces anything already in
        // stickyR.
        if (findViewById(R.id.stickyR) != null) {
            ViewGroup stickyAdView = CmsManager.getStickyView(this, getString(R.string.cms_stickeez));

            if (stickyAdView != null) {
                stickyAdView.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.thumbnailSize, UIApplication.thumbnailSize));
                ((RelativeLayout) findViewById(R.id.stickyR)).removeAllViews();
                ((RelativeLayout) findViewById(R.id.stickyR)).addView(stickyAdView);
            }
        }
    }

    @Override
    public void showFullscreenAd()
    {
        // Grants AppConstants.adRewardHints hints through AppUtils when the fullscreen ad is
        // shown.
        AppUtils.addHintsReward(this, true, AppConstants.adRewardHints);
    }

    @Override
    public void onNativeAdLoaded(String nativeAdName)
    {
        // nativeAds and nativeAdsAvailable change only for the cms_native ad while nativesHome is
        // "YES"; other ad names keep the previous values.
        if (nativeAdName.equalsIgnoreCase(getString(R.string.cms_native)) && SettingsParser.nativesHome.equalsIgnoreCase("YES")) {

            nativeAds = CmsManager.getNativeAds(this, nativeAdName);
            nativeAdsAvailable = nativeAds != null && nativeAds.size() > 0;
        }

        // Three cases. With ads, no list and no load, a load starts. With the list built and idle,
        // the list and adapter are rebuilt to include the ads. While a load runs, nothing happens,
        // and that load picks up nativeAds itself.
        if (nativeAdsAvailable && !listBuilt && !loadingInProgress) {
            startLoadTask(); // sometimes ad loads before list is ready -> start loading
        }
        else {
            if (listBuilt && !loadingInProgress) {
                buildPuzzleList();
                // A new adapter is created instead of updating the old one, because
                // buildPuzzleList also replaces adItems.
                adapter = new PuzzleAdapter(this, UIApplication.puzzleItems, adItems,false);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds the shared puzzleItems from UIApplication.puzzles and the native ads. Leading
     * puzzles come first, then groups of nativeAdsRowsSkipper puzzles, each followed by one ad
     * slot, then the remaining puzzles. It runs on the load task's worker thread and on the main
     * thread.
     */
    public void buildPuzzleList() {
        adInserted = false;

        if (adItems != null) {
            adItems.clear();
            adItems = null;
        }


        // From here on adItems is non-null: a copy of nativeAds, or empty.
        adItems = new ArrayList<>();
        if (nativeAds != null && nativeAds.size() > 0) {
            adItems = new ArrayList<>();
            adItems.addAll(nativeAds);
        }

        // Set before the list is filled, so another thread can see listBuilt true while entries
        // are still being added.
        listBuilt = true;




        if (UIApplication.puzzleItems == null) {
            UIApplication.puzzleItems = new ArrayList<>();
        }

        if (UIApplication.puzzleItems != null && UIApplication.puzzleItems.size() > 0) {
            UIApplication.puzzleItems.clear();
        }


        Size s = null;
        // The list was just cleared, so this adds puzzles 0..inAppsEnabled-1 ahead of every ad
        // slot.
        for (int i = UIApplication.puzzleItems.size(); i < AppConstants.inAppsEnabled; i++) {
            s = new Size(1, i);
            UIApplication.puzzleItems.add(s);
        }

        // Example: 20 puzzles, inAppsEnabled 2 and a skipper of 6 give (20-2)/6 = 3 full groups
        // that can each take an ad.
        int fixedRows = (UIApplication.puzzles.size()-AppConstants.inAppsEnabled)/AppConstants.nativeAdsRowsSkipper; // number of fixed puzzle groups
        int fixedRemainingItems = (UIApplication.puzzles.size()-AppConstants.inAppsEnabled)%AppConstants.nativeAdsRowsSkipper;

        int adSpaces = 0;
        if (adItems != null) {
            adSpaces += adItems.size();
        }
        // With at least one ad per full group, every group gets a slot. Otherwise, in the else
        // branch, only the first adSpaces groups get one.
        if (fixedRows <= adSpaces) {

            // puzzleIndex starts at inAppsEnabled-1, so the tail loop below begins at
            // inAppsEnabled when there are no full groups.
            int puzzleIndex = AppConstants.inAppsEnabled-1, nativeIndex = 0, wbIndex = 0;

            // Build sized for the beginning (fixed size)

            for (int y=0; y<fixedRows; y++) {
                for (int x=0; x<AppConstants.nativeAdsRowsSkipper; x++) {
                    puzzleIndex = AppConstants.inAppsEnabled+AppConstants.nativeAdsRowsSkipper*y+x; // puzzles of this group, after the leading ones
                    s = new Size(1, puzzleIndex);
                    UIApplication.puzzleItems.add(s);
                }

                // With a master-app ad enabled, the first slot is the Size(4) entry and later
                // slots take natives. Otherwise every slot takes natives. In both cases a width-3
                // entry follows when natives run out and enableWebelinxAds is "YES".
                if (!UIApplication.masterAppEmpty && UIApplication.masterAppAdEnabled) {
                    if (!adInserted) {
                        s = new Size(4);
                        UIApplication.puzzleItems.add(s);
                        adInserted = true;
                    }
                    else {
                        if (adItems != null && nativeIndex<adItems.size()) {
                            s = new Size(2, nativeIndex); // add a native ad
                            nativeIndex++;
                        }
                        else if (getResources().getString(R.string.enableWebelinxAds).equalsIgnoreCase("YES")) {
                            s = new Size(3, wbIndex); // add a Weberlinx ad
                            wbIndex++;
                        }
                        UIApplication.puzzleItems.add(s);
                    }
                }
                else {
                    if (adItems != null && nativeIndex<adItems.size()) {
                        s = new Size(2, nativeIndex); // add a native ad
                        nativeIndex++;
                    }
                    else if (getResources().getString(R.string.enableWebelinxAds).equalsIgnoreCase("YES")) {
                        s = new Size(3, wbIndex); // add a Weberlinx ad
                        wbIndex++;
                    }
                    UIApplication.puzzleItems.add(s);
                }
            }

            // Adds the puzzles after the last grouped one, up to the end of UIApplication.puzzles.
            for (int i = puzzleIndex+1; i < UIApplication.puzzles.size(); i++) {
                s = new Size(1, i);
                UIApplication.puzzleItems.add(s);
            }

            // chech if any native / weberlinx ads are not added...
            if (getString(R.string.fillListWithAllAds).equalsIgnoreCase("YES")) { // recycle mode
                // In fill mode, natives left unused after the groups are appended, but only when
                // width-3 ads are disabled.
                if (!getResources().getString(R.string.enableWebelinxAds).equalsIgnoreCase("YES")) {
                    while (adItems != null && nativeIndex < adItems.size()) {
                        s = new Size(2, nativeIndex); // add a native ad
                        UIApplication.puzzleItems.add(s);
                        nativeIndex++;
                    }
                }
            }
            else { // normal mode - cut empty spaces
                // Removes non-puzzle entries from the tail, walking backwards, until the count is
                // a multiple of 3 so the grid has no partial last row. Puzzle entries are never
                // removed here. After a removal the same place from the end holds the entry before
                // the removed one, so the walk moves on only past puzzle entries.
                int cnt = 1;
                while (UIApplication.puzzleItems.size()%3 > 0 && cnt <= UIApplication.puzzleItems.size()) {
                    // Example: 2 leading puzzles, three groups of 6 each followed by an ad, gives
                    // 23 entries. The trailing ad is removed (22), six puzzles are skipped, the ad
                    // after puzzle 13 is removed, and 21 entries remain.
                    if (UIApplication.puzzleItems.get(UIApplication.puzzleItems.size()-cnt).width != 1) {
                        UIApplication.puzzleItems.remove(UIApplication.puzzleItems.size() - cnt);
                    }
                    else cnt++;
                }
            }
        }
        else {
        // Variable size, depending how many ads are loaded

            if (adItems != null && adItems.size() != 0) { // ADS WILL BE ADDED AFTER THE FIRST SKIPPER
                // adSpaces is at least 1 here, so the group loop runs and sets puzzleIndex before
                // the tail loop uses it.
                int puzzleIndex = 0, nativeIndex = 0, wbIndex = 0;

                for (int y=0; y<adSpaces; y++) {
                    for (int x=0; x<AppConstants.nativeAdsRowsSkipper; x++) {
                        puzzleIndex = AppConstants.inAppsEnabled+AppConstants.nativeAdsRowsSkipper*y+x; // puzzles of this group
                        s = new Size(1, puzzleIndex);
                        UIApplication.puzzleItems.add(s);
                    }

                    if (!UIApplication.masterAppEmpty && UIApplication.masterAppAdEnabled) {
                        if (!adInserted) {
                            s = new Size(4);
                            UIApplication.puzzleItems.add(s);
                            adInserted = true;
                        }
                        else {
                            if (adItems != null && nativeIndex<adItems.size()) {
                                s = new Size(2, nativeIndex); // add a native ad
                                nativeIndex++;
                            }
                            else if (getResources().getString(R.string.enableWebelinxAds).equalsIgnoreCase("YES")) {
                                s = new Size(3, wbIndex); // add a Weberlinx ad
                                wbIndex++;
                            }
                            UIApplication.puzzleItems.add(s);
                        }
                    }
                    else {
                        if (adItems != null && nativeIndex<adItems.size()) {
                            s = new Size(2, nativeIndex); // add a native ad
                            nativeIndex++;
                        }
                        else if (getResources().getString(R.string.enableWebelinxAds).equalsIgnoreCase("YES")) {
                            s = new Size(3, wbIndex); // add a Weberlinx ad
                            wbIndex++;
                        }
                        UIApplication.puzzleItems.add(s);
                    }
                }

                for (int i = puzzleIndex+1; i < UIApplication.puzzles.size(); i++) {
                    s = new Size(1, i);
                    UIApplication.puzzleItems.add(s);
                }

                // Trimming happens only outside fill mode. In fill mode this branch appends no
                // leftover natives, since every native is already placed.
                if (!getString(R.string.fillListWithAllAds).equalsIgnoreCase("YES")) {
                    int cnt = 1;
                    while (UIApplication.puzzleItems.size()%3 > 0 && cnt <= UIApplication.puzzleItems.size()) {
                        if (UIApplication.puzzleItems.get(UIApplication.puzzleItems.size()-cnt).width != 1) {
                            UIApplication.puzzleItems.remove(UIApplication.puzzleItems.size() - cnt);
                        }
                        else cnt++;
                    }
                }
            }
            else { // no ads
                // With no native ads but a master-app ad, one group of puzzles is followed by the
                // Size(4) entry, then the rest.
                if (!UIApplication.masterAppEmpty && UIApplication.masterAppAdEnabled) {

                    for (int x=0; x<AppConstants.nativeAdsRowsSkipper; x++) {
                        s = new Size(1, AppConstants.inAppsEnabled+x); // puzzles of the first group
                        UIApplication.puzzleItems.add(s);
                    }

                    if (!UIApplication.masterAppEmpty && UIApplication.masterAppAdEnabled) {
                        s = new Size(4);
                        UIApplication.puzzleItems.add(s);
                    }

                    // The list size is now inAppsEnabled+skipper+1, so i starts at the puzzle
                    // after the first group. Example: 2 and 6 give size 9, and puzzles resume at
                    // 8.
                    for (int i = UIApplication.puzzleItems.size()-1; i < UIApplication.puzzles.size(); i++) {
                        s = new Size(1, i);
                        UIApplication.puzzleItems.add(s);
                    }
                }
                else {
                    // With no ads of any kind, the puzzles after the leading ones are appended in
                    // order.
                    for (int i = AppConstants.inAppsEnabled; i < UIApplication.puzzles.size(); i++) {
                        s = new Size(1, i);
                        UIApplication.puzzleItems.add(s);
                    }
                }
            }
        }
    }

    /**
     * A long-start async task that loads puzzles from assets, reads category data, parses it and builds list
     */
    public class LoadPuzzlesTask extends AsyncTask<Void, Void, Integer>
    {

        /**
         * The application context, passed to CategoryParser.loadCategory.
         */
        Context context;

        public LoadPuzzlesTask(Context context)
        {
            this.context = context;
        }

        // Before the task execution, show the progress dialog
        @Override
        protected void onPreExecute()
        {
            // Shows the dialog only while the activity is resumed and not finishing, and only when
            // the load has not been cancelled.
            if (!isFinishing() && isActive && !loadCancelled && progressDialog != null && !progressDialog.isShowing())
            {
                progressDialog.show();
            }
        }

        @Override
        protected void onCancelled()
        {
            // Cancellation has been handled by the dialog listener, so the flag is cleared for any
            // later load.
            loadCancelled = false;
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // Runs on a worker thread. buildPuzzleList is called from here as well as from the
            // main thread, which leaves it to this task while loadingInProgress is set.
            return loadPuzzles(params);
        }

        // After the task is executed, dismiss the progress dialog and update list
        @Override
        protected void onPostExecute(Integer result)
        {
            onLoadFinished(result);
        }

        protected Integer loadPuzzles(Void... params)
        {
            // Returns -5 when cancelled before starting; otherwise returns the result of
            // loadCategory, or 0 when an exception is thrown, also one from building the list. The
            // list is built only when that result is positive.
            int retVal = 0;

            // -5 tells onLoadFinished to close the activity; the flag is cleared so a later load
            // is not affected.
            try {
                if (loadCancelled) {
                    loadCancelled = false;
                    return -5;
                }

                // Assets are scanned before parsing so UIApplication.puzzles is filled when
                // buildPuzzleList reads its size.
                loadPuzzleAssets(); // load assets first

                // Only a positive result from loadCategory leads to buildPuzzleList.
                retVal = new CategoryParser().loadCategory(context, selectedCategory);

                if(retVal > 0)
                    buildPuzzleList();
            } catch(Exception e) {
                e.printStackTrace();
                retVal = 0;
            }

            return retVal;
        }

        protected void onLoadFinished(Integer result)
        {
            // Binds the list on a positive result with entries. -5 finishes the activity. Zero,
            // negative results and an empty list show the retry dialog.
            if (result > 0)
            {
                if (UIApplication.puzzleItems != null && UIApplication.puzzleItems.size() > 0)
                {

                    // Three columns match the trimming in buildPuzzleList to a multiple of 3
                    // entries.
                    recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(),3));
                    adapter = new PuzzleAdapter(PuzzlesActivity.this, UIApplication.puzzleItems, adItems,false);

                    recyclerView.setAdapter(adapter);
                    recyclerView.setHasFixedSize(true);

                    // set gap dinamically
                    recyclerView.addItemDecoration(new GridSpacingDecoration(3, UIApplication.gridSpacing, false, 0));

                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }

                    // A successful load after Retry also closes a still-visible no-internet
                    // dialog.
                    if (noInternetDialog != null && noInternetDialog.isShowing())
                    {
                        noInternetDialog.dismiss();
                    }
                }
                else {
                    showRetryDialog();
                }
            }
            else if (result == -5) { // Load cancelled
                if (!isFinishing()) finish();
            }
            else
            {
                showRetryDialog();
            }

            // loadingInProgress stays true for another 200 ms, so native-ad callbacks arriving
            // right after binding do not rebuild the list immediately.
            new TickTimer(200L, 100L) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    loadingInProgress = false;

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }.start();





            // After 2 seconds, an available stickee is shown while the activity is resumed.
            new TickTimer(2000L, 100L) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    if (isActive) {
                        if (CmsManager.isAdAvailable(PuzzlesActivity.this, getString(R.string.cms_stickeez))) {
                            try {
                                CmsManager.displayStickee(PuzzlesActivity.this, getString(R.string.cms_stickeez));
                            } catch (Exception e) {}
                        }
                    }
                    // Set even when the activity is not resumed, so later showStickee calls can
                    // display the stickee.
                    stickeezReady = true;
                }
            }.start();
        }

        void showRetryDialog() {

            // Shown only if not already visible; its Retry button restarts the load.
            if (noInternetDialog != null && !noInternetDialog.isShowing())
                noInternetDialog.show();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set before the rebuild below, so callbacks in this resume see the activity as active.
        isActive = true;

        // On return, native ads are dropped and the list is rebuilt without them until
        // onNativeAdLoaded delivers new ones. A running load builds the list itself.
        if (listBuilt && !loadingInProgress) {
            // Native ads are dropped here; onNativeAdLoaded puts fresh ones back into the list.
            if (nativeAds != null && nativeAds.size() > 0) {
                nativeAds.clear();
            }

            buildPuzzleList();
            adapter = new PuzzleAdapter(this, UIApplication.puzzleItems, adItems, false);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Clearing isActive stops onPreExecute from showing the dialog and stops the delayed
        // stickee display while stopped.
        isActive = false;

        // The static listeners are released if they still point at this screen.
        if (isFinishing()) {
            // The static references are cleared only when they still point here, so a newer
            // instance's registration is kept.
            if (PuzzleRecord.listener == this) PuzzleRecord.listener = null;
            if (LevelSetupActivity.dimensionListener == this) LevelSetupActivity.dimensionListener = null;
        }

    }

    @Override
    public void onBackPressed() {

        // While an ad is showing, back only finishes if a back press already started the exit
        // flow.
        if (CmsManager.isAdShowing()) {
            if (backPressedOnce) {
                finish();
            }
        }
        else {
            // Recorded before the ad is shown, so onExitAdClosed finishes the activity when that
            // ad closes.
            backPressedOnce = true;

            if (UIApplication.masterAppEmpty) {
                // The cms_back ad is used with an empty master app and cms_app_exit otherwise; if
                // showAd returns false, the activity closes at once.
                if (!CmsManager.showAd(this, getString(R.string.cms_back))) {
                    finish();
                }
            }
            else {
                if (!CmsManager.showAd(this, getString(R.string.cms_app_exit))) {
                    finish();
                }
            }
        }
    }

    @Override
    public void hideLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.hide();
        }
    }

    @Override
    public void onExitAdClosed(String cmsAdName) {
        // Closing either exit ad name counts as an exit, but only after back was pressed.
        boolean exit = cmsAdName.equalsIgnoreCase(getString(R.string.cms_app_exit)) || cmsAdName.equalsIgnoreCase(getString(R.string.cms_back));

        if (exit && backPressedOnce) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();

        // The back transition animation is applied only when the master app is empty.
        if (UIApplication.masterAppEmpty) {
            AppUtils.transitionBack(this);
        }
    }

    @Override
    public void onDimensionChanged(int puzzleId) {
        // Only the first entry whose height equals puzzleId is refreshed.
        if (UIApplication.puzzleItems != null && UIApplication.puzzleItems.size() > 0) {
            for (int i=0; i < UIApplication.puzzleItems.size(); i++) {
                // Entries are matched by their height field against the puzzle id.
                if (UIApplication.puzzleItems.get(i).height == puzzleId) {
                    if (adapter != null) {
                        adapter.notifyItemChanged(i);
                    }
                    break;
                }
            }
        }
    }

    /******************************************************************************************************************
    *
    *                                                    EXTRA FUNCTIONS
    *
      ******************************************************************************************************************/

    /**
     * Searches through assets, collects puzzle paths and saves them in a temporary list
     */
    public void loadPuzzleAssets()
    {
        // Cleared in place because the list object is shared; a null list is created further down
        // instead.
        if (UIApplication.puzzles != null && UIApplication.puzzles.size() > 0)
        {
            UIApplication.puzzles.clear();
        }

        AssetManager assetManager = getResources().getAssets();

        String puzzleFileName = "";
        String iconFileName = "";
        ArrayList<LevelProgress> tmpPuzzleList = new ArrayList<LevelProgress>();

        try {
            // Only the names directly inside internal_puzzles are listed.
            String[] filesInPuzzlesDir = assetManager.list("internal_puzzles");


            int currentPosition = 0;

            if (filesInPuzzlesDir != null && filesInPuzzlesDir.length > 0)
            {
                for (int i=0; i<filesInPuzzlesDir.length; i++)
                {
                    Log.d("", filesInPuzzlesDir[i]);

                    // Names containing "icon" are skipped. The remaining names must contain
                    // selectedCategory with an empty master app, or SettingsParser.category
                    // otherwise. A null category makes String.contains throw, which the catch
                    // below absorbs, leaving the list empty.
                    if ((UIApplication.masterAppEmpty && !filesInPuzzlesDir[i].contains("icon") && (filesInPuzzlesDir[i].contains(selectedCategory)))
                            || (!UIApplication.masterAppEmpty && !filesInPuzzlesDir[i].contains("icon") && (filesInPuzzlesDir[i].contains(SettingsParser.category)))) {
                        puzzleFileName = filesInPuzzlesDir[i];
                        // Example: "cat_1.jpg" loses its 4-character extension and becomes
                        // "cat_1icon.jpg".
                        iconFileName = puzzleFileName.substring(0, puzzleFileName.length()-4);
                        iconFileName = iconFileName.concat("icon.jpg");

                        boolean exists = AppUtils.assetExists(this, "internal_puzzles"+"/"+iconFileName); // check if a separate icon file exists

                        if (!exists) {
                            // Dropping "icon.jpg" (8 characters) and adding ".jpg" turns
                            // "cat_1icon.jpg" back into "cat_1.jpg".
                            iconFileName = iconFileName.substring(0, iconFileName.length()-8);
                            iconFileName = iconFileName.concat(".jpg"); // otherwise use the puzzle image itself
                        }

                        // currentPosition counts only the accepted files, so each LevelProgress id
                        // matches its index in the list.
                        tmpPuzzleList.add(new LevelProgress(currentPosition, puzzleFileName, AppUtils.resolveAssetPath(iconFileName), AppUtils.resolveAssetPath(puzzleFileName)));

                        currentPosition++;
                    }
                }

                if (UIApplication.puzzles == null) {
                    UIApplication.puzzles = new ArrayList<>();
                }

                // The cleared list receives the accepted files at the front, in the order
                // AssetManager.list returned them.
                UIApplication.puzzles.addAll(0, tmpPuzzleList);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}//PuzzlesActivity
