/*
 * Lets the player pick jigsaw or slide mode for one puzzle whose id, name, icon URL and image URL
 * arrive as intent extras. initViews reads those extras, sets the weights of the button, spacer
 * and native-ad rows, and loads the icon in the background; once it arrives, createMaskedIcon cuts
 * it into two mode-shaped previews. A click on either button stores the mode and a new
 * PuzzleRecord in UIApplication's static fields, serializes the record into preferences and opens
 * LevelSetupActivity. The ad callbacks fill the banner, sticky and native-ad areas as their
 * placements become ready, and the arrival of native ads shifts the row weights to give the pager
 * more room.
 */
package com.renrimex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.drmanager.ads.AdManager;
import com.renrimex.customComponents.NativeAdsPager;
import com.renrimex.model.GameMode;
import com.renrimex.model.PuzzleRecord;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.AppUtils;
import com.renrimex.util.ConnectivityUtils;
import com.renrimex.util.ObjectSerializer;
import com.kovacnicaCmsLibrary.CmsManager;
import com.kovacnicaCmsLibrary.CmsNativeActivity;
import com.kovacnicaCmsLibrary.model.CmsAd;

import java.util.ArrayList;

public class ChoosePuzzleModeActivity extends CmsNativeActivity implements View.OnClickListener {

	String puzzleImage, puzzleIcon, puzzleName, puzzleId;

	RelativeLayout buttonsHolder, emptyHolder, nativeAdsHolder;

	ImageView jigsawButton, slideButton, jigsawMask, slideMask;

	/**
	 * These two values are only compared inside createMaskedIcon to choose the mask drawable; the
	 * mode that is stored uses GameMode instead.
	 */
	final int modeJigsaw = 0, modeSlide = 1;

	NativeAdsPager nativeAdsPager;
	ArrayList<CmsAd> cmsNativeAds;
	DisplayImageOptions imageOptions;

	public ChoosePuzzleModeActivity() {
		super();
		// Both icon loads share these options: cached in memory and on disk, and decoded as
		// RGB_565, which keeps no alpha and uses half the bytes of ARGB_8888.
		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_puzzle_mode);

		// The bonus time is in seconds and is turned into milliseconds here; the 1000L factor also
		// makes the product a long.
		AdManager.getInstance().scheduleNotification(this, SettingsParser.bonusTime * 1000L, R.drawable.ic_launcher,
				getString(R.string.notificationTitle), getString(R.string.notificationMessage),
				getString(R.string.notificationMessage), R.raw.reward_ready);

		initViews();
	}

	private void initViews() {

		// The id stays a String until a click, when it is parsed to an int for the PuzzleRecord.
		puzzleId = getIntent().getStringExtra("puzzleID");
		puzzleIcon = getIntent().getStringExtra("puzzleIcon");
		puzzleImage = getIntent().getStringExtra("puzzleImage");
		puzzleName = getIntent().getStringExtra("puzzleName");

		nativeAdsHolder = (RelativeLayout) findViewById(R.id.rlNativeAdsPagerHolder);
		buttonsHolder = (RelativeLayout) findViewById(R.id.rlButtonsHolder);
		// Without native ads the rows below share their LinearLayout by weight as buttons 2,
		// spacer 1.5 and ads 1.5; onNativeAdsReady later changes them to 2, 0.5 and 3.
		emptyHolder = (RelativeLayout) findViewById(R.id.rlEmptyHolder);
		((LinearLayout.LayoutParams) buttonsHolder.getLayoutParams()).weight = 2;
		((LinearLayout.LayoutParams) emptyHolder.getLayoutParams()).weight = 1.5f;
		((LinearLayout.LayoutParams) nativeAdsHolder.getLayoutParams()).weight = 1.5f;

		jigsawButton = (ImageView) findViewById(R.id.btnJigsaw);
		slideButton = (ImageView) findViewById(R.id.btnSlide);
		jigsawMask = (ImageView) findViewById(R.id.imgJigsawMask);
		slideMask = (ImageView) findViewById(R.id.imgSlideMask);

		jigsawButton.setOnClickListener(this);
		slideButton.setOnClickListener(this);

		nativeAdsPager = (NativeAdsPager) findViewById(R.id.nativeAdsPager);
		// The pager is set up only when the settings flag equals "YES" in any letter case and a
		// network is available; otherwise it is hidden with GONE.
		if (SettingsParser.nativesChoice.equalsIgnoreCase("YES") && ConnectivityUtils.isNetworkAvailable(this)) {
			// The pager is 70% of the screen width, or 60% on screens of 7 inches or more, and its
			// height is three quarters of its width; a 1080 px wide phone gives 756 by 567 px.
			int nativeAdsWidth = Math.round(7 * UIApplication.screenWidth / 10.0F);
			if (UIApplication.screenInches >= 7)
				nativeAdsWidth = Math.round(6 * UIApplication.screenWidth / 10.0F);
			int nativeAdsHeight = Math.round(3 * nativeAdsWidth / 4f);
			RelativeLayout.LayoutParams pagerLayoutParam = new RelativeLayout.LayoutParams(nativeAdsWidth,
					nativeAdsHeight);
			pagerLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
			nativeAdsPager.setLayoutParams(pagerLayoutParam);
			nativeAdsPager.setup(NativeAdsPager.CreativeType.HORIZONTAL,
					NativeAdsPager.Orientation.HORIZONTAL, NativeAdsPager.LoadingStyle.PROGRESS_BAR, 0, false,
					AppUtils.parseColor(SettingsParser.nativesChoiceColor),
					AppUtils.parseColor(SettingsParser.nativesChoiceColor));
			nativeAdsPager.setCutText(true);

			// cmsNativeAds is filled only by onNativeAdsReady, so this passes on any list received
			// before this point.
			if (cmsNativeAds != null && cmsNativeAds.size() > 0)
				nativeAdsPager.setAds(this, cmsNativeAds);
		} else {
			nativeAdsPager.setVisibility(View.GONE);
		}

		// The masks are set only in onLoadingComplete; a failed or cancelled load leaves both mask
		// views as the layout defines them.
		ImageLoader.getInstance().loadImage(puzzleIcon, imageOptions, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String uri, View view) {
			}

			@Override
			public void onLoadingFailed(String uri, View view, FailReason reason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				// Both previews come from the same loaded bitmap, and only when it has a positive
				// width and height.
				if (loadedImage != null && loadedImage.getWidth() > 0 && loadedImage.getHeight() > 0) {

					jigsawMask.setImageBitmap(createMaskedIcon(modeJigsaw, loadedImage));
					slideMask.setImageBitmap(createMaskedIcon(modeSlide, loadedImage));
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	/**
	 * The size is left unchanged up to 6 inches, doubled from 9 inches up, and multiplied by 1.5
	 * in between; 48 dp on a 7-inch screen becomes 72.
	 */
	private int scaleByScreenSize(double screenSizeInInches, int sizeToScale) {

		if (screenSizeInInches <= 6) {
			return sizeToScale;
		} else if (screenSizeInInches >= 9) {
			return Math.round(sizeToScale * 2f);
		}
		return Math.round(sizeToScale * 1.5f);
	}

	private Bitmap createMaskedIcon(int mode, Bitmap photo) {
        // The base icon is 48 by 43 dp, first scaled for the screen and then converted to pixels.
        // The photo and the mask are both stretched to exactly this size, so they line up when
        // each is drawn at the origin.
        int iconSizeWidthDip = 48, iconSizeHeightDip = 43;
        int iconSizeWidth = AppUtils.dpToPx(scaleByScreenSize(UIApplication.screenInches, iconSizeWidthDip), this),
                iconSizeHeight = AppUtils.dpToPx(scaleByScreenSize(UIApplication.screenInches, iconSizeHeightDip), this);
        Bitmap scaledPhoto = Bitmap.createScaledBitmap(photo,
                iconSizeWidth,
                iconSizeHeight,false);

		Bitmap scaledMask = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(),
						mode == modeJigsaw ? R.drawable.puzzle_icon_mask : R.drawable.slide_icon_mask),
				iconSizeWidth,
                iconSizeHeight, false);

		// The photo is drawn first with no paint, then the mask with DST_IN, which keeps photo
		// pixels only where the mask is opaque and scales them by the mask's alpha. The result
		// needs ARGB_8888 to hold the transparent areas.
		Bitmap result = Bitmap.createBitmap(scaledMask.getWidth(), scaledMask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mCanvas.drawBitmap(scaledPhoto, 0, 0, null);
		mCanvas.drawBitmap(scaledMask, 0, 0, paint);
		paint.setXfermode(null);

		// Both scaled bitmaps have already been drawn into result; only result is returned. A photo
		// already of the icon's size comes back unscaled and is kept for the other mode's icon.
		if (scaledPhoto != photo)
			scaledPhoto.recycle();
		scaledMask.recycle();

		return result;
	}

	@Override
	public void onClick(View choice) {

		// Only the two mode buttons register this listener; the default case keeps whatever mode
		// was stored before.
		switch (choice.getId()) {
		case R.id.btnJigsaw:
			UIApplication.puzzleMode = GameMode.JIGSAW;
			break;

		case R.id.btnSlide:
			UIApplication.puzzleMode = GameMode.SLIDE;
			break;

		default:
			break;
		}

		// The puzzleID extra must be a decimal integer string, or parseInt throws
		// NumberFormatException.
		UIApplication.selectedPuzzle = new PuzzleRecord(Integer.parseInt(puzzleId), puzzleName, puzzleIcon,
				puzzleImage, UIApplication.puzzleMode);
		// The record is serialized under "currentSelectedPuzzleItem" in preferences; apply()
		// writes it in the background.
		UIApplication.preferences.edit()
				.putString("currentSelectedPuzzleItem", ObjectSerializer.serialize(UIApplication.selectedPuzzle))
				.apply();

		Intent setupLevel = new Intent(this, LevelSetupActivity.class);
		setupLevel.putExtra("puzzleID", puzzleId);
		startActivity(setupLevel);
	}

	@Override
	public void onResume() {
		// The pager is restarted here and released in onStop, so it runs only while the screen is
		// visible.
		if (nativeAdsPager != null)
			nativeAdsPager.restart();
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (nativeAdsPager != null)
			nativeAdsPager.release();
	}

	@Override
	public void onBannerReady(String placementName) {
		AppUtils.loadCmsBanner(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder), placementName);
	}

	@Override
	public void onAdFailed(String placementName) {
		super.onAdFailed(placementName);
		// Only a failure of the banner placement hides the banner holder; other placements go only
		// to the superclass.
		if (placementName.equalsIgnoreCase(getString(R.string.cms_banner)))
			findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
	}

	@Override
	public void onAdReady(String placementName) {
		super.onAdReady(placementName);
		try {
			// Any exception thrown while showing the ad is caught, so the screen keeps running.
			CmsManager.showAd(this, placementName);
		} catch (Exception e) {
		}
	}

	@Override
	public void onStickeezReady(String placementName) {
		super.onStickeezReady(placementName);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.stickyR);
		if (rl != null) {
			// The sticky view is made a square of thumbnailSize, and the holder is emptied first
			// so repeated callbacks do not stack views.
			ViewGroup stickeez = CmsManager.getStickeez(this, getString(R.string.cms_stickeez));
			if (stickeez != null) {
				stickeez.setLayoutParams(
						new RelativeLayout.LayoutParams(UIApplication.thumbnailSize, UIApplication.thumbnailSize));
				rl.removeAllViews();
				rl.addView(stickeez);
			}
		}
	}

	@Override
	public void onNativeAdsReady(String placementName) {
		if (ConnectivityUtils.isNetworkAvailable(this)) {
			if (placementName.equalsIgnoreCase(getString(R.string.cms_native))
					&& SettingsParser.nativesChoice.equalsIgnoreCase("YES")) {

				// This uses the same sizing as initViews. The pager is set up here only if
				// initViews did not already do it.
				int nativeAdsWidth = Math.round(7 * UIApplication.screenWidth / 10.0F);
				if (UIApplication.screenInches >= 7)
					nativeAdsWidth = Math.round(6 * UIApplication.screenWidth / 10.0F);
				int nativeAdsHeight = Math.round(3 * nativeAdsWidth / 4f);
				RelativeLayout.LayoutParams pagerLayoutParam = new RelativeLayout.LayoutParams(nativeAdsWidth,
						nativeAdsHeight);
				pagerLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
				nativeAdsPager.setLayoutParams(pagerLayoutParam);

				if (!nativeAdsPager.isInitialized()) {

					nativeAdsPager.setup(NativeAdsPager.CreativeType.HORIZONTAL,
							NativeAdsPager.Orientation.HORIZONTAL, NativeAdsPager.LoadingStyle.PROGRESS_BAR,
							0, false,
							AppUtils.parseColor(SettingsParser.nativesChoiceColor),
							AppUtils.parseColor(SettingsParser.nativesChoiceColor));
					nativeAdsPager.setCutText(true);
				}
				cmsNativeAds = CmsManager.getNativeAds(this, placementName);
				// The pager receives a shallow copy, so it does not hold the same list object that
				// is kept in cmsNativeAds.
				nativeAdsPager.setAds(this, (ArrayList<CmsAd>) cmsNativeAds.clone());

				((LinearLayout.LayoutParams) emptyHolder.getLayoutParams()).weight = 0.5f;
				((LinearLayout.LayoutParams) nativeAdsHolder.getLayoutParams()).weight = 3;
				((LinearLayout.LayoutParams) buttonsHolder.getLayoutParams()).weight = 2;

				// The weights above shift space from the spacer to the ad row. The pager is then
				// made visible, since initViews may have set it to GONE.
				nativeAdsPager.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onAdsPaused(String placementName) {
		// A pause destroys the pager, and onAdsResumed only calls resume() on it.
		if (nativeAdsPager != null)
			nativeAdsPager.destroy();
	}

	@Override
	public void onAdsResumed(String placementName) {
		if (nativeAdsPager != null)
			nativeAdsPager.resume();
	}

	@Override
	public void finish() {
		super.finish();
		// The back transition is applied after finish().
		AppUtils.transitionBack(ChoosePuzzleModeActivity.this);
	}
}
