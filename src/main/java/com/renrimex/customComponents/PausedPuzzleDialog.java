/*
 * Full-screen pause dialog showing the puzzle preview over a blurred background, with a sound
 * toggle, a close button and an optional pager of native ads. onCreate builds the views and sets
 * up the pager when pause natives are enabled and the network is up. loadAds can then be called
 * later with new ad items to resize the preview and pager and fill the pager. Every dismiss,
 * whatever its cause, notifies the DismissListener taken from the constructor's context.
 */
package com.renrimex.customComponents;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrimex.UIApplication;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.AppUtils;
import com.renrimex.util.ConnectivityUtils;
import com.renrimex.util.SoundManager;
import com.kovacnicaCmsLibrary.model.CmsAd;

import java.util.ArrayList;

public class PausedPuzzleDialog extends PopupDialog {
    ImageView closeButton;
    ImageView soundButton;
    ImageView previewImage;

    ImageView blurBackground;
    RelativeLayout pauseRoot;
    /**
     * Assigned in onCreate, so getAdsPager returns null before the dialog is first shown.
     */
    NativeAdsPager adsPager;
    Activity activity;
    ArrayList<CmsAd> cmsItems;
    boolean adsShown = false;
    DismissListener dismissListener;

    public PausedPuzzleDialog(Activity activity, Context context,
                              ArrayList<CmsAd> cmsItems) {
        super(context);
        this.activity = activity;
        // The context must implement DismissListener, or this cast throws ClassCastException at
        // construction.
        dismissListener = (DismissListener) context;
        this.cmsItems = cmsItems;
    }

    public NativeAdsPager getAdsPager() {
        return adsPager;
    }

    /**
     * Needs onCreate to have run, since previewImage and adsPager are assigned there. A null or
     * empty list, or natives turned off, leaves the layout unchanged.
     */
    public void loadAds(ArrayList<CmsAd> cmsItems) {

        this.cmsItems = cmsItems;
        if (cmsItems != null && cmsItems.size() > 0 && SettingsParser.nativesPause.equalsIgnoreCase("YES")) {

            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // Screens over 6 inches get a 40 dp top margin and others 10 dp; the pager below uses
            // the same rule.
            params.setMargins(0, AppUtils.dpToPx((UIApplication.screenInches > 6) ? 40 : 10 , getContext()), 0, 0);

            previewImage.setLayoutParams(params);

            int width;
            // Example: a 1080-pixel-wide phone under 7 inches gets 70%, so width 756 and height
            // 756 * 3 / 4 = 567; a screen of 7 inches or more gets 60%.
            if (UIApplication.screenInches >= 7)
                width = Math.round((UIApplication.screenWidth * 6) / 10.0F);
            else
                width = Math.round((UIApplication.screenWidth * 7) / 10.0F);
            int height = Math.round((width * 3) / 4.0F);

            params = new LayoutParams(width, height);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.BELOW, R.id.btnSound);
            params.setMargins(0, AppUtils.dpToPx(((UIApplication.screenInches > 6) ? 40 : 10), getContext()), 0, 0);

            adsPager.setLayoutParams(params);

            // Skips a second setup when onCreate has already set the pager up.
            if (!adsPager.isInitialized()) {
                adsPager.setup(
                        activity,
                        NativeAdsPager.CreativeType.HORIZONTAL,
                        NativeAdsPager.Orientation.HORIZONTAL,
                        NativeAdsPager.LoadingStyle.PROGRESS_BAR,
                        0,
                        false,
                        AppUtils.parseColor(SettingsParser.nativesPauseColor),
                        AppUtils.parseColor(SettingsParser.nativesPauseColor));

            }
            adsPager.setAds(activity, cmsItems);

            adsPager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paused_puzzle_dialog_layout);

        getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        pauseRoot = (RelativeLayout) findViewById(R.id.rlPauseRoot);
        closeButton = (ImageView) findViewById(R.id.btnClose);
        soundButton = (ImageView) findViewById(R.id.btnSound);
        previewImage = (ImageView) findViewById(R.id.imgPuzzlePreview);
        blurBackground = (ImageView) findViewById(R.id.imgBluredBgd);

        soundButton.setImageResource(UIApplication.soundOn ? R.drawable.sound_on
                : R.drawable.sound_off);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        previewImage.setLayoutParams(params);

        adsPager = (NativeAdsPager) findViewById(R.id.nativeAdsPager);

        // The network is checked only here; without it the pager stays hidden unless loadAds later
        // makes it visible.
        if (SettingsParser.nativesPause.equalsIgnoreCase("YES") && ConnectivityUtils.isNetworkAvailable(this.getContext())) {
            adsPager.setup(
                    activity,
                    NativeAdsPager.CreativeType.HORIZONTAL,
                    NativeAdsPager.Orientation.HORIZONTAL,
                    NativeAdsPager.LoadingStyle.PROGRESS_BAR,
                    0,
                    false,
                    AppUtils.parseColor(SettingsParser.nativesPauseColor),
                    AppUtils.parseColor(SettingsParser.nativesPauseColor));
            // Items passed to the constructor are shown at once; later items arrive through
            // loadAds.
            if (this.cmsItems != null && this.cmsItems.size() > 0)
                loadAds(this.cmsItems);
        } else {
            adsPager.setVisibility(View.GONE);
        }





        // Uses the blurred capture that HeaderFragment stores when it opens the shop, stretched to
        // fill the dialog.
        if (UIApplication.cachedBitmapSecond != null
                && !UIApplication.cachedBitmapSecond.isRecycled()) {
            blurBackground.setImageBitmap(UIApplication.cachedBitmapSecond);
            blurBackground.setScaleType(ScaleType.FIT_XY);
        }

        // A recycled cached bitmap cannot be drawn, so the preview falls back to the selected
        // puzzle's thumbPath. If cachedBitmap is null, the layout's default image stays.
        if (UIApplication.cachedBitmap != null) {
            if (UIApplication.cachedBitmap.isRecycled())
                ImageLoader.getInstance().displayImage(UIApplication.selectedPuzzle.thumbPath,
                        previewImage, UIApplication.puzzleImageSize);
            else
                previewImage.setImageBitmap(UIApplication.cachedBitmap);
        }

        soundButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The new state is saved under "soundOn" and passed to SoundManager before the
                // click, so the click only plays when sound has just been turned on.
                UIApplication.soundOn = !UIApplication.soundOn;
                UIApplication.preferencesEditor.putBoolean("soundOn",
                        UIApplication.soundOn).apply();

                SoundManager.getInstance(getContext()).setSoundEnabled(
                        UIApplication.soundOn);

                if (UIApplication.soundOn) {
                    SoundManager.getInstance(getContext()).playSounds(
                            new int[]{R.raw.click});
                }
                soundButton
                        .setImageResource(UIApplication.soundOn ? R.drawable.sound_on
                                : R.drawable.sound_off);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                PausedPuzzleDialog.this.dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // super.dismiss plays PopupDialog's popup_out sound before the listener is called.
        super.dismiss();
        if (dismissListener != null)
            dismissListener.onDismissed();
    }

    public interface DismissListener {
        void onDismissed();
    }


}
