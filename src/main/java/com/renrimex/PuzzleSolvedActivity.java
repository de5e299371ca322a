/*
 * Shows the screen that follows a solved puzzle: the finished picture, the elapsed time, share and
 * save buttons, a leaderboard button and a continue button. onCreate either hides the content
 * behind a finishing interstitial or shows the rate dialog at once, then starts a background load
 * of a larger copy of the picture into puzzleBitmap, which the share and save buttons hand to a
 * ShareHelper task. Ad callbacks inherited from CmsActivity drive the native ad pager: onAdsLoaded
 * stores the ads and calls showNativeAds, which shrinks the picture and rearranges the views
 * around the pager. The flags animationStarted, hasNativeAds, nativeAdsShown and backPressedOnce
 * carry state between onCreate, those callbacks and the back handling.
 */
package com.renrimex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.renrimex.customComponents.AppRaterDialog;
import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.customComponents.NativeAdsPager;
import com.renrimex.customComponents.TickTimer;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.AppUtils;
import com.renrimex.util.ConnectivityUtils;
import com.renrimex.util.ShareHelper;
import com.renrimex.util.SoundManager;
import com.kovacnicaCmsLibrary.CmsActivity;
import com.kovacnicaCmsLibrary.CmsManager;
import com.kovacnicaCmsLibrary.model.CmsAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * One onClick serves every button and tells them apart by view id. puzzleBitmap stays null until
 * the background load completes and is passed as is to share tasks. The static savedImageFile
 * outlives this instance and is read when request 301 returns. hasNativeAds is written only by
 * onAdsLoaded, and nativeAdsShown marks that the pager's setup has already run.
 */
public class PuzzleSolvedActivity extends CmsActivity implements View.OnClickListener {

	// image object
	ImageView solvedPuzzleImage;

	// the elapsed time it took to finish the puzzle
	TextView solvedTimeText;

	// references to share buttons
	ImageView facebookShareButton, twitterShareButton, instagramShareButton, googlePlusShareButton, nativeShareButton,
			saveToGalleryButton, leaderboardButton, continueButton;

	// bitmap of image to be shared
	Bitmap puzzleBitmap;

	// target size of the image loaded for sharing
	ImageSize imageSize;

	// share Task
	ShareHelper.ShareTask shareTask;

	// file of the last saved image
	public static File savedImageFile;

	// layouts that holds timer and leaderboards, which we move if ads are
	// shown
	LinearLayout timerLeaderboardHolder;

	// holder of continue button
	RelativeLayout continueButtonHolder;

	// Native ads viewpager
	NativeAdsPager nativeAdsPager;

	// list of all native ads
	ArrayList<CmsAd> nativeAds;

	// has native ads;
	boolean hasNativeAds;

	// has back button been pressed once flag
	boolean backPressedOnce = false;

	// blocks leaderboard click when clicked
	boolean leaderboardClickBlocked = false;

	// is animation started
	boolean animationStarted = false;
	
	// have natives been shown
	boolean nativeAdsShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_puzzle_solved);

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// showInterstitial is always called first, so the finish interstitial is tried on every
		// creation. The content is hidden if it reports an ad or if enableRateDialog is not "YES"
		// in any letter case. Only when no interstitial is shown and the rate dialog is enabled
		// does the else branch show the dialog right away.
		if (CmsManager.showInterstitial(this, getString(R.string.cms_finish)) || !getString(R.string.enableRateDialog).equalsIgnoreCase("YES")) {
			// hide main content
			animationStarted = true;
			// Alpha 0 keeps the views laid out but unseen, so a later fade to 1 can reveal them
			// without another layout pass.
			findViewById(R.id.rlContent).setAlpha(0);

			// After 2 seconds the content fades in over 500 ms, but only if no native ads have
			// arrived by then. If ads have arrived, showNativeAds has already run the same fade.
			new TickTimer(2000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					//if native ads aren't shown or they have failed loading
					if (!hasNativeAds)
						findViewById(R.id.rlContent).animate().alpha(1).setDuration(500);
				}
			}.start();
		} else {
			showRateDialog();
			// When finish natives are enabled and a network is available, setupNativeAdsPager runs
			// next and sets the pager back to INVISIBLE.
			findViewById(R.id.nativeAdsPager).setVisibility(View.GONE);
		}
		
		// This runs after animationStarted is decided, because that flag decides whether natives
		// may be shown from here.
		setupNativeAdsPager();

		solvedTimeText = (TextView) findViewById(R.id.txtPuzzleSolvedTime);
		// timeTextColor must be hex digits without the '#', for example "FFFFFF" becomes
		// "#FFFFFF"; a malformed value makes Color.parseColor throw. The next line needs the
		// launching intent to carry extras.
		solvedTimeText.setTextColor(Color.parseColor("#" + SettingsParser.timeTextColor));

		// set the text of the elapsed time
		solvedTimeText.setText(getIntent().getExtras().getString("elapsedChrono"));

		// initialize the button reference and set listeners on them
		facebookShareButton = (ImageView) findViewById(R.id.btnFbShare);
		// All eight buttons register this activity as their listener.
		facebookShareButton.setOnClickListener(this);

		twitterShareButton = (ImageView) findViewById(R.id.btnTwitterShare);
		twitterShareButton.setOnClickListener(this);

		instagramShareButton = (ImageView) findViewById(R.id.btnInstagramShare);
		instagramShareButton.setOnClickListener(this);

		googlePlusShareButton = (ImageView) findViewById(R.id.btnGooglePlusShare);
		googlePlusShareButton.setOnClickListener(this);
		
		saveToGalleryButton = (ImageView) findViewById(R.id.btnSaveToGallery);
		saveToGalleryButton.setOnClickListener(this);

		nativeShareButton = (ImageView) findViewById(R.id.btnNativeShare);
		nativeShareButton.setOnClickListener(this);

		continueButton = (ImageView) findViewById(R.id.btnContinue);
		continueButton.setOnClickListener(this);

		leaderboardButton = (ImageView) findViewById(R.id.btnLeaderBoard);
		leaderboardButton.setOnClickListener(this);
		
		timerLeaderboardHolder = (LinearLayout) findViewById(R.id.llTimerLeaderboardHolder);
		
		continueButtonHolder = (RelativeLayout) findViewById(R.id.rlContinueButtonHolder);

		solvedPuzzleImage = (ImageView) findViewById(R.id.imgSolvedPuzzle);
		// The image view is sized from UIApplication.puzzleImageSize's width and height, centered,
		// with a 20 dp top margin.
		RelativeLayout.LayoutParams imageHolderLayoutParams = new RelativeLayout.LayoutParams(UIApplication.puzzleImageSize.getWidth(),
				UIApplication.puzzleImageSize.getHeight());
		imageHolderLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		imageHolderLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		imageHolderLayoutParams.topMargin = AppUtils.dpToPx(20, getApplicationContext());
		solvedPuzzleImage.setLayoutParams(imageHolderLayoutParams);

		// loads the image inside the displaying area
		if (UIApplication.cachedBitmap != null) {
			// A recycled cached bitmap can no longer be drawn, so the thumbnail is loaded again at
			// puzzleImageSize. If there is no cached bitmap at all, nothing is put in the view
			// here.
			if (UIApplication.cachedBitmap.isRecycled()) {
				ImageLoader.getInstance().displayImage(UIApplication.selectedPuzzle.thumbPath, solvedPuzzleImage, UIApplication.puzzleImageSize);
			} else {
				solvedPuzzleImage.setImageBitmap(UIApplication.cachedBitmap);
			}
		}

		// if the screen width is 700px or less, load an image that is resized
		// to 800x800 max
		if (UIApplication.screenWidth <= 700 && (UIApplication.cachedBitmap != null && UIApplication.cachedBitmap.getWidth() != 0)) {
			// 800x800
			imageSize = new ImageSize(800, 800);
		}

		// otherwise load a higher resolution version of the image that is resized to 1200
		// max
		else {
			// 1200x1200
			imageSize = new ImageSize(1200, 1200);
		}

		// imageSize is 800x800 only when the screen is at most 700 px wide and a cached bitmap
		// with nonzero width exists. Otherwise it is 1200x1200, including when cachedBitmap is
		// null. A 600 px screen with a cached bitmap gets 800x800, and a 1080 px screen gets
		// 1200x1200. The options decode to full-colour ARGB_8888 and scale the picture down to
		// that target.
		DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		// loadImage runs asynchronously and is bound to no view, so its result arrives only
		// through this listener. A failed or cancelled load leaves puzzleBitmap as it was.
		ImageLoader.getInstance().loadImage(UIApplication.selectedPuzzle.thumbPath, imageSize, options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

				// if image is cached in memory
				if (!MemoryCacheUtils.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache()).isEmpty()) {

				}
				// not in the memory cache, look it up in the disk cache
				else {
					File imgFileFromFileCache = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());

					if (imgFileFromFileCache != null && !imgFileFromFileCache.exists()) {

					}
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// This stores the larger copy for later share and save clicks; the image view
				// keeps the smaller picture it already shows.
				puzzleBitmap = loadedImage;

			}
		});

		ShareHelper.resetShareImageUri();
	}
	
	/**
	 * The pager stays INVISIBLE at alpha 0, so it holds its place while showing nothing until
	 * showNativeAds fades it in. Setting nativeAdsShown here keeps showNativeAds from running
	 * setup a second time. The pager is shown from here only if the content was never hidden and
	 * ads have already loaded.
	 */
	private void setupNativeAdsPager() {
		nativeAdsPager = (NativeAdsPager) findViewById(R.id.nativeAdsPager);
		
		//if nativesFinish is set to YES and if there is internet connection
		if (SettingsParser.nativesFinish.equalsIgnoreCase("YES") && ConnectivityUtils.isNetworkAvailable(this)) {
			nativeAdsShown = true;
			nativeAdsPager.setVisibility(View.INVISIBLE);
			nativeAdsPager.setAlpha(0);
			
			//setup nativeAdsPager
			nativeAdsPager.setup(NativeAdsPager.CreativeType.HORIZONTAL,
					NativeAdsPager.Orientation.HORIZONTAL, NativeAdsPager.LoadingStyle.PROGRESS_BAR, 0, false,
					AppUtils.parseColor(SettingsParser.nativesFinishColor),
					AppUtils.parseColor(SettingsParser.nativesFinishColor));
			
			//showNatives
			if (!animationStarted && hasNativeAds) {
				showNativeAds();
			}
		} else {
			nativeAdsPager.setVisibility(View.GONE);
		}
	}
	
	/**
	 * This does nothing until onAdsLoaded has found at least one ad. nativeAdsShown stops setup
	 * from running a second time after setupNativeAdsPager has already called it.
	 */
	public void showNativeAds() {
		if (hasNativeAds) {
			if (!nativeAdsShown) {
				nativeAdsShown = true;
				//setup nativeAdsPager
				nativeAdsPager.setup(NativeAdsPager.CreativeType.HORIZONTAL,
						NativeAdsPager.Orientation.HORIZONTAL, NativeAdsPager.LoadingStyle.PROGRESS_BAR, 0, false,
						AppUtils.parseColor(SettingsParser.nativesFinishColor),
						AppUtils.parseColor(SettingsParser.nativesFinishColor));
			}
			
		
			// Screens of 6 inches or more give the pager 60% of the screen width, smaller ones
			// 70%, and its height is 3/4 of that width. For example, a 1080 px wide 5-inch screen
			// gives 1080*7/10 = 756 and 756*3/4 = 567.
			int nativePagerLayoutWidth = 0;
			// scale size of native pager depending on screen size
			if (UIApplication.screenInches >= 6) {
				nativePagerLayoutWidth = Math.round(UIApplication.screenWidth * 6 / 10.0f);
			} else {
				nativePagerLayoutWidth = Math.round(UIApplication.screenWidth * 7 / 10.0f);
			}
	
			// set holders layout params
			int nativePagerLayoutHeight = Math.round(nativePagerLayoutWidth * 3 / 4.0f);
	
			RelativeLayout.LayoutParams nativePagerLayoutParams = new RelativeLayout.LayoutParams(nativePagerLayoutWidth,
					nativePagerLayoutHeight);
			nativePagerLayoutParams.addRule(RelativeLayout.BELOW, R.id.imgSolvedPuzzle);
			nativePagerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	
			// The BELOW rule set here is replaced further down, where the pager is placed under
			// the timer holder instead.
			nativeAdsPager.setLayoutParams(nativePagerLayoutParams);
			
			
			// This fade covers the case where the start-up timer skipped its own fade because
			// hasNativeAds was already true.
			findViewById(R.id.rlContent).animate().alpha(1).setDuration(500);
			
			// scale solved image
			RelativeLayout.LayoutParams solvedPuzzleImageLayoutParams = new RelativeLayout.LayoutParams(
					Math.round(UIApplication.puzzleImageSize.getWidth() * 0.6f),
					Math.round(UIApplication.puzzleImageSize.getHeight() * 0.6f));
			// With ads showing, the picture shrinks to 60% of puzzleImageSize and its top margin
			// drops from 20 dp to 5 dp; a 900x900 picture becomes 540x540. The views then stack as
			// picture, timer holder, pager and continue holder. The pager's -10 dp margin pulls it
			// up to overlap the holder.
			solvedPuzzleImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			solvedPuzzleImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			solvedPuzzleImageLayoutParams.topMargin = AppUtils.dpToPx(5, getApplicationContext());
			solvedPuzzleImage.setLayoutParams(solvedPuzzleImageLayoutParams);
			
			// scale timerHolder
			((RelativeLayout.LayoutParams) timerLeaderboardHolder.getLayoutParams()).addRule(RelativeLayout.BELOW,
					R.id.imgSolvedPuzzle);
			((RelativeLayout.LayoutParams) timerLeaderboardHolder.getLayoutParams()).topMargin = AppUtils.dpToPx(5, getApplicationContext());
	
			// scale nativePager
			((RelativeLayout.LayoutParams) nativeAdsPager.getLayoutParams()).addRule(RelativeLayout.BELOW,
					R.id.llTimerLeaderboardHolder);
			((RelativeLayout.LayoutParams) nativeAdsPager.getLayoutParams()).topMargin = -AppUtils.dpToPx(10, getApplicationContext());
			
			// show natives in puzzleSolved option
			nativeAdsPager.setVisibility(View.VISIBLE);
			solvedPuzzleImage.setVisibility(View.VISIBLE);
			timerLeaderboardHolder.setVisibility(View.VISIBLE);
			nativeAdsPager.animate().alpha(1).setDuration(500);
			solvedPuzzleImage.animate().alpha(1).setDuration(500);
			timerLeaderboardHolder.animate().alpha(1).setDuration(500);
			solvedPuzzleImage.animate().setListener(null);
	
			// scale continue button holder
			((RelativeLayout.LayoutParams) continueButtonHolder.getLayoutParams()).addRule(RelativeLayout.BELOW,
					R.id.nativeAdsPager);
			((RelativeLayout.LayoutParams) continueButtonHolder.getLayoutParams()).topMargin = 0;
			
			// scale continue button
			((RelativeLayout.LayoutParams) continueButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
			
			if (!nativeAdsPager.isInitialized()) {
				//redo it if it didn't have the layout parameters set
				nativeAdsPager.setup(NativeAdsPager.CreativeType.HORIZONTAL,
						NativeAdsPager.Orientation.HORIZONTAL, NativeAdsPager.LoadingStyle.PROGRESS_BAR, 0, false,
						AppUtils.parseColor(SettingsParser.nativesFinishColor),
						AppUtils.parseColor(SettingsParser.nativesFinishColor));
			}
			
			if (nativeAds != null && nativeAds.size() > 0) {
				// The pager receives its own shallow copy of the list, so it does not share the
				// list object with this activity; the CmsAd objects themselves are shared.
				nativeAdsPager.setAds(this, (ArrayList<CmsAd>) nativeAds.clone());
			}
		}
		
	}
	
	/**
	 * A new dialog is built and shown on each call, using the shared preferences and string
	 * resources. It is called from onCreate, or from onAdClosed after the finish interstitial
	 * closes.
	 */
	private void showRateDialog() {
		new AppRaterDialog(this, UIApplication.preferences, 24, 2, 4, getString(R.string.ratePopupMessage),
				getString(R.string.ratingError), getString(R.string.feedbackSubject), getString(R.string.feedbackMail),
				getString(R.string.feedbackPopupMessage), getString(R.string.feedbackDialogSubject),
				getString(R.string.feedbackPopupYesButton), getString(R.string.feedbackPopupNoButton),
				getString(R.string.writeFeedbackText), getString(R.string.feedbackError)).show();
	}

	@Override
	public void onClick(View v) {
		Activity activity = this;
		String messageFailedSharing = null;

		switch (v.getId()) {
		case R.id.btnFbShare:
		case R.id.btnTwitterShare:
		case R.id.btnInstagramShare:
		case R.id.btnGooglePlusShare:
		case R.id.btnNativeShare:

			// All five share buttons write under one fixed file name with forceOnly false. Saving
			// uses the puzzle's name with forceOnly true.
			shareOrSaveImage(activity, v.getId(), puzzleBitmap, "sharable_puzzle.png", false);
			break;
		case R.id.btnSaveToGallery:

			shareOrSaveImage(activity, v.getId(), puzzleBitmap, UIApplication.selectedPuzzle.name, true);
			break;
		case R.id.btnContinue:

			SoundManager.getInstance(this).playSounds(new int[] { R.raw.click });

			finish();
			AppUtils.transitionBack(this);

			break;

		case R.id.btnLeaderBoard:

			// if leaderboard wasn't clicked
			if (!leaderboardClickBlocked) {
				// The flag is set on the first tap, so repeated taps start only one leaderboard.
				// It is cleared in onResume when the user returns, or after 2 seconds when there
				// is no network.
				leaderboardClickBlocked = true;
				SoundManager.getInstance(this).playSounds(new int[] { R.raw.click });

				if (ConnectivityUtils.isNetworkAvailable(getApplicationContext())) {

					View view = AppUtils.getContentView(this);

					// if got activities view, get it's snapshot and store it as
					// ChangeNameDialog blurred image
					if (view != null) {

						// The screen is captured and blurred with radius 20 into the static
						// ChangeNameDialog.blurredBitmap, so that dialog can use it later. If the
						// capture fails, the field is left null.
						ChangeNameDialog.blurredBitmap = AppUtils.captureView(view);

						// if we successfully got screenshot, blur it
						if (ChangeNameDialog.blurredBitmap != null) {
							ChangeNameDialog.blurredBitmap = AppUtils.blurBitmap(getApplicationContext(),
									ChangeNameDialog.blurredBitmap, 20);
						}
					}

					// The leaderboard activity is started 150 ms after the tap.
					new TickTimer(150, 10) {

						@Override
						public void onTick(long millisUntilFinished) {
						}

						@Override
						public void onFinish() {

							startActivity(new Intent(PuzzleSolvedActivity.this, LeaderboardActivity.class));
						}
					}.start();

				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.noInternetError),
							Toast.LENGTH_SHORT).show();

					new TickTimer(2000, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {

						}

						@Override
						public void onFinish() {
							leaderboardClickBlocked = false;
						}
					}.start();
				}
			}

			break;
		default:
			break;
		}

		if (messageFailedSharing != null && !messageFailedSharing.equalsIgnoreCase("")) {
			Toast.makeText(this, messageFailedSharing, Toast.LENGTH_SHORT).show();
		}
	}

	// shares or saves the given bitmap in a background task
	public void shareOrSaveImage(Activity activity, int buttonId, Bitmap bitmap, String fileName, boolean forceOnly) {
		// Each call replaces the shareTask reference, while earlier tasks keep running. From
		// Honeycomb on, the thread pool lets the task run in parallel rather than wait behind
		// other AsyncTasks on the serial default executor.
		shareTask = new ShareHelper.ShareTask(activity, buttonId, bitmap, fileName, forceOnly);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			shareTask.execute();
	}

	@Override
	public void onAdReady(String markerHolderName) {
		// Banners load only on screens taller than 480 px; at 480 px or less, the holder is left
		// as it is.
		if (UIApplication.screenHeight > 480) {
			// show banner ad
			AppUtils.loadCmsBanner(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder), markerHolderName);
		}
	}

	@Override
	public void onAdFailed(String markerHolderName) {
		super.onAdFailed(markerHolderName);
		// Only a failed banner hides its holder; any other failure goes only to the base class.
		if (markerHolderName.equalsIgnoreCase(getString(R.string.cms_banner))) {
			findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
		}
	}

	@Override
	public void onAdsLoaded(String markerHolderName) {
		// The checks are the same as in setupNativeAdsPager, plus a marker match. hasNativeAds is
		// recomputed on every call, so an empty or null result sets it back to false.
		if (markerHolderName.equalsIgnoreCase(getString(R.string.cms_native)) && SettingsParser.nativesFinish.equalsIgnoreCase("YES")
				&& ConnectivityUtils.isNetworkAvailable(this)) {
			if (nativeAdsPager != null) {
				nativeAds = CmsManager.getNativeAds(this, markerHolderName);
				hasNativeAds = nativeAds != null && nativeAds.size() > 0;
				if (hasNativeAds) {
					showNativeAds();
				} 
			}
		}
	}

	@Override
	public void onResume() {
		leaderboardClickBlocked = false;

		if (nativeAdsPager != null) {
			// The pager is restarted on each resume and released in onStop, so it works only while
			// this screen is visible.
			nativeAdsPager.restart();
		}

		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (nativeAdsPager != null) {
			nativeAdsPager.release();
		}
	}

	@Override
	public void onAdOpened(String markerHolderName) {
		if (nativeAdsPager != null) {
			// Any opened ad destroys the pager, and onAdClosed resumes it.
			nativeAdsPager.destroy();
		}
	}

	@Override
	public void onAdClosed(String markerHolderName) {
		
		if (nativeAdsPager != null) {
			nativeAdsPager.resume();
		}
		
		// Closing the back interstitial after a back press finishes the screen. Closing the finish
		// interstitial shows the rate dialog if it is enabled, and shows natives if the content
		// was hidden at start. showNativeAds does nothing until ads have loaded.
		if (markerHolderName.equalsIgnoreCase(getString(R.string.cms_back)) && backPressedOnce) {
			finish();
		} else if (markerHolderName.equalsIgnoreCase(getString(R.string.cms_finish))) {
			if (getString(R.string.enableRateDialog).equalsIgnoreCase("YES")) {
				showRateDialog();
			}
			if (animationStarted && SettingsParser.nativesFinish.equalsIgnoreCase("YES") && ConnectivityUtils.isNetworkAvailable(this)) {
				showNativeAds();
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case 301:

			// After a successful save, the file is scanned so media apps list it and its path is
			// shown in a toast. If savedImageFile is null, for example in a recreated process, the
			// scan and the toast are both skipped.
			if (resultCode == RESULT_OK) {
				// The saved file is scanned so that media apps index it. A recreated process no
				// longer knows the file, and then neither scans nor tells.
				if (savedImageFile != null && savedImageFile.getPath() != null) {
					MediaScannerConnection.scanFile(this, new String[] { savedImageFile.toString() }, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									Log.i("ExternalStorage", "Scanned " + path + ":");
									Log.i("ExternalStorage", "-> uri=" + uri);
								}
							});
					Toast.makeText(this, savedImageFile.getPath() + "\n" + getString(R.string.successfullySavedImage),
							Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, getString(R.string.savingImageCancelled), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onBackPressed() {

		// While an ad is showing, back finishes only if it was pressed once before. Otherwise the
		// first press sets the flag and tries the back interstitial. With no interstitial the
		// screen finishes at once; with one, onAdClosed finishes it when the ad closes.
		if (CmsManager.isShowingAd()) {
			if (backPressedOnce) {
				finish();
			}
		} else {
			backPressedOnce = true;
			if (!CmsManager.showInterstitial(this, getString(R.string.cms_back)))
				finish();
		}

	}
	
	@Override
	public void finish() {
		
		super.finish();
		// Every finish, from the continue button, the back button or the ad callbacks, runs the
		// back transition.
		AppUtils.transitionBack(this);
	}

}
