/*
 * Header bar showing the daily-reward countdown, a bonus-hint count and a shop button. It listens
 * to AdManager: timer events show the remaining time, and reward-ready events hide the text and
 * switch the background to a collect image. Clicking the shop button or the timer background blurs
 * a capture of the activity's root layout into UIApplication.cachedBitmapSecond and opens a
 * ShopDialog. The header rechecks the reward state when that dialog closes. The AdManager listener
 * is added on every resume and removed only in onDestroy.
 */
package com.renrimex.customComponents;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import me.grantland.widget.AutofitTextView;
import com.drmanager.ads.AdEventListener;
import com.drmanager.ads.AdManager;
import com.renrimex.UIApplication;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.AppUtils;
import com.renrimex.util.SoundManager;

public class HeaderFragment extends Fragment implements
        View.OnClickListener, AdEventListener {
    AutofitTextView timerText;
    TextView bonusHintsText;
    ImageView timerBackground;
    ImageView shopButton;
    private long rewardEndTime;
    RelativeLayout rootLayout;
    // Blocks opening the shop again for one second after a click
    public static boolean clickLocked = false;

    public HeaderFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_header, container, false);
        timerBackground = (ImageView) v.findViewById(R.id.imgTimerBgd);
        timerText = (AutofitTextView) v
                .findViewById(R.id.txtDailyRewardTimer);
        // Settings colors are stored without the leading '#', so it is prepended before parsing.
        timerText.setTextColor(Color.parseColor("#"
                + SettingsParser.dailyRewardTimerColor));
        // Uses pixel units because getDimension already returns the size in pixels.
        timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                UIApplication.appResources
                        .getDimension(R.dimen.timerHeaderTextSize));
        bonusHintsText = (TextView) v.findViewById(R.id.txtBonusHints);
        bonusHintsText.setTextColor(Color.parseColor("#"
                + SettingsParser.dailyRewardRewardColor));
        bonusHintsText.setText(String.valueOf(SettingsParser.bonusHints));

        shopButton = (ImageView) v.findViewById(R.id.btnShop);

        timerBackground.setOnClickListener(this);
        shopButton.setOnClickListener(this);

        return v;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up from the activity here, so before the first onResume rootLayout is still null
        // and a click has no root layout to capture.
        rootLayout = (RelativeLayout) getActivity().findViewById(R.id.rlRoot);
        AdManager.getInstance().addListener(this);
        // The initial look is set again on each resume because the reward state may have changed
        // while the fragment was paused.
        if (AdManager.getInstance().isRewardAvailable(getContext())) {
            showRewardReady();
        } else {
            if (timerBackground != null)
                timerBackground
                        .setBackgroundResource(R.drawable.reward_counter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Removes the listener added in onResume() so AdManager does not keep calling this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AdManager.getInstance().removeListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnShop
                || v.getId() == R.id.imgTimerBgd) {
            SoundManager.getInstance(getContext()).playSounds(
                    new int[] { R.raw.click });
            // The capture is blurred with radius 25 before the dialog is created, so the stored
            // bitmap is ready when a dialog reads it.
            UIApplication.cachedBitmapSecond = AppUtils
                    .captureView(rootLayout);
            UIApplication.cachedBitmapSecond = AppUtils.blurBitmap(
                    getActivity(), UIApplication.cachedBitmapSecond, 25);
            ShopDialog shopDlg = new ShopDialog(getActivity());

            // clickLocked is static, so the one-second lock covers every HeaderFragment. A second
            // click within that second still captures and blurs, but does not show its dialog.
            if (!clickLocked) {
                clickLocked = true;

                new CountDownTimer(1000, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        clickLocked = false;
                    }
                }.start();
                if (shopDlg != null) {
                    if (!shopDlg.isShowing())
                        shopDlg.show();
                }
            }

            // On close the header is refreshed: a ready reward shows the collect image, otherwise
            // the counter background and timer text come back.
            if (shopDlg != null)
                shopDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        if (AdManager.getInstance().isRewardAvailable(HeaderFragment.this.getContext())) {
                            showRewardReady();
                        } else {
                            if (timerBackground != null)

                                timerBackground
                                        .setBackgroundResource(R.drawable.reward_counter);
                            // Restores the timer text that showRewardReady may have hidden.
                            timerText.setVisibility(View.VISIBLE);
                        }

                    }
                });
        } else if (v.getId() == R.id.rlTimerHolder) {

        }
    }

    /**
     * Used at resume, after the shop closes and from the ad callback; the null checks cover calls
     * that arrive before onCreateView has run.
     */
    private void showRewardReady() {
        if (timerText != null) {
            timerText.setVisibility(View.GONE);
        }

        if (timerBackground != null) {
            timerBackground.setBackgroundResource(R.drawable.collect_reward);
        }
    }

    /**
     * Keeps the end time and shows the text again, because showRewardReady sets it to GONE.
     */
    @Override
    public void onRewardTimer(long endTime) {
        // setTimeText writes the time remaining until endTime into the text view.
        this.rewardEndTime = endTime;
        if (timerText != null) {
            timerText.setVisibility(View.VISIBLE);
            AppUtils.setTimeText(endTime, timerText, false);
        }
    }

    @Override
    public void onRewardReady() {
        showRewardReady();
    }
}
