/*
 * Runs one slide-puzzle game screen. It builds a SlidePuzzleView from a copy of the cached
 * picture, keeps a loading cover up until the board reports ready, and then runs a Chronometer for
 * the elapsed time. A hint swaps misplaced pieces and adds a time penalty; with no hints left, a
 * shop dialog opens instead. Pausing saves the board, stops the clock and shows a pause dialog,
 * and closing a dialog restarts the clock from the time stored in UIApplication.timestamps for the
 * current mode. Several static fields are shared with other classes, and on completion the board
 * fades out before PuzzleSolvedActivity starts.
 */
package com.renrimex;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.drmanager.ads.AdEventListener;
import com.drmanager.ads.AdManager;
import com.renrimex.customComponents.ActionCallback;
import com.renrimex.customComponents.PausedPuzzleDialog;
import com.renrimex.customComponents.ShopDialog;
import com.renrimex.model.SlidePuzzleView;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.AppUtils;
import com.renrimex.util.SoundManager;
import com.kovacnicaCmsLibrary.CmsActivity;
import com.kovacnicaCmsLibrary.CmsManager;
import com.kovacnicaCmsLibrary.model.CmsAd;
import me.grantland.widget.AutofitTextView;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Takes callbacks from the ad manager, the puzzle board (ready and completed), the pause dialog
 * and the shop dialog, and joins them to one clock and one input lock.
 */
public class PlaySlideActivity extends CmsActivity implements View.OnClickListener, AdEventListener, ActionCallback, PausedPuzzleDialog.DismissListener, ShopDialog.ShopDialogListener {

    /**
     * The value 100 clears the stored time and move count for the current mode before the board is
     * built; any other value keeps them.
     */
    private int gameMode = 100;
    /**
     * Worked example: on a 720-pixel-wide screen, maxBoardSize is 720*588/720 = 588 and boardSize
     * is 588*6/10 = 352.
     */
    int boardSize;
    String puzzleName;
    TextView timerText;
    AutofitTextView hintsText;
    public SlidePuzzleView puzzleView;
    /**
     * Static. Exit paths call onSelect with the puzzle's slot plus 3, so slot 2 gives 5.
     */
    public static ActionCallback gameListener;
    int puzzleDimension = 3;
    /**
     * Becomes true only in resumeTimer, after the loading cover fades. Back handling and clock
     * restarts wait for it.
     */
    boolean isReady = false;
    RelativeLayout loadingLayout;
    boolean isSolved = false;
    RelativeLayout rootLayout;
    /**
     * Guards the clock restarts in the dialog and ad callbacks, so a running clock isn't rebased a
     * second time.
     */
    boolean isTimerRunning = false;
    /**
     * Blocks a second shop dialog for 500 ms after one is opened.
     */
    boolean isShopDialogPending = false;
    RelativeLayout puzzleViewHolder;
    /**
     * Static, so it is shared with other classes. It is set for short windows of 300 or 500 ms
     * while dialogs open, and useHint returns at once while it is set.
     */
    public static boolean inputLocked;
    LinearLayout hintsLayout;
    PausedPuzzleDialog pauseDialog;

    public static RelativeLayout adViewHolder;
    public static Chronometer gameChronometer;
    public static HintListener hintListener;
    private ImageView pauseButton;
    ArrayList<CmsAd> nativeAds;
    /**
     * Set on back-ad exits. While it is set, pauseGame stops the clock but builds no pause dialog.
     */
    boolean isExiting = false;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_play_slide);

        // The hardware volume keys then change the music stream that the game sounds use.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Registers this screen as the board's static listener. onResume registers it again, and
        // onDestroy clears it only while it still points here.
        SlidePuzzleView.completionListener = this;

        // The flag is static and outlives any one screen, so each new screen starts unlocked.
        inputLocked = false;

        adViewHolder = (RelativeLayout)findViewById(R.id.rlAdViewHolder);
        puzzleViewHolder = (RelativeLayout)findViewById(R.id.rlPuzzleViewHolder);

        // Board size is derived from the screen width

        int maxBoardSize;
        maxBoardSize = (UIApplication.screenWidth * 588) / 720;

        boardSize = maxBoardSize * 6 / 10;

        pauseButton = (ImageView)findViewById(R.id.btnPause);

        rootLayout = (RelativeLayout)findViewById(R.id.rlRoot);
        loadingLayout = (RelativeLayout)findViewById(R.id.rlLoading);

        Intent i = getIntent();

        // When the extra is missing, this gives 0.
        puzzleDimension = i.getIntExtra("puzzleDimension",0);
        // The saved board is keyed by the picture's name: "puzzleID" is only its place in the list.
        puzzleName = UIApplication.selectedPuzzle.name;
        gameMode = i.getIntExtra("puzzleGameMode",100);

        gameChronometer = (Chronometer)findViewById(R.id.chronometer);

        timerText = (TextView)findViewById(R.id.txtTimer);

        timerText.setTextColor(Color.parseColor("#" + SettingsParser.timeTextColor));

        // On each tick, the chronometer's formatted text is copied into the styled timerText.
        gameChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                timerText.setText(chronometer.getText());
            }
        });



        hintsText = (AutofitTextView)findViewById(R.id.txtNumOfHints);
        hintsText.setTextColor(Color.parseColor("#" + SettingsParser.hintTextColor));
        // The display is capped, so a count of 1200 shows as 999.
        hintsText.setText(String.valueOf(UIApplication.hintCount >= 999 ? 999 : UIApplication.hintCount));

        hintsLayout = (LinearLayout)findViewById(R.id.llHints);
        pauseButton = (ImageView)findViewById(R.id.btnPause);

        hintsLayout.setOnClickListener(this);
        pauseButton.setOnClickListener(this);

        // Postpone the start of the puzzle a little

        new CountDownTimer(300, 100) {


            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                // While a recycled picture is still being reloaded, the start waits another 300 ms.
                if (!UIApplication.cachedBitmap.isRecycled())
                    startPuzzle();
                else if (!isFinishing())
                    start();
            }
        }.start();

        // A recycled cached bitmap is reloaded in the background, and the callback replaces
        // cachedBitmap only on completion. startPuzzle copies cachedBitmap once it is no longer
        // recycled. A null cachedBitmap is not reloaded here.
        if (UIApplication.cachedBitmap != null && UIApplication.cachedBitmap.isRecycled()) {
            // On failure or cancel, cachedBitmap stays recycled, so the delayed start above keeps
            // re-arming its 300 ms timer.
            ImageLoader.getInstance().loadImage(UIApplication.selectedPuzzle.thumbPath, UIApplication.puzzleImageSize, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    UIApplication.cachedBitmap = bitmap;
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });

        }

    }

    /**
     * Each time the screen becomes visible before the board is ready, the loading cover is shown
     * again at full opacity.
     */
    public void onStart() {
        super.onStart();
        if (!isReady) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.setAlpha(1);
        }
    }


    private void startPuzzle() {
        // Mode 100 is also the default when the extra is missing. It starts the puzzle from zero
        // by clearing the stored time and moveCounts entry for the current mode. Other
        // modes keep them, so the clock later resumes from the stored time.
        if (gameMode == 100) {
            UIApplication.timestamps[UIApplication.puzzleMode.getValue()] = 0;
            UIApplication.moveCounts[UIApplication.puzzleMode.getValue()] = 0;

        }
        // The board gets a mutable copy (copy with true), so the shared cachedBitmap is kept apart
        // from the bitmap the board works on.
        puzzleView = new SlidePuzzleView(this,gameMode,puzzleName,puzzleDimension,UIApplication.cachedBitmap.copy(UIApplication.cachedBitmap.getConfig(),true));

        // The pieces are set up before the view joins the layout.
        puzzleView.initPieces();

        puzzleViewHolder.addView(puzzleView);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.llHints:
                // The static animating flag works as a tap guard. It is set before the hint runs
                // and cleared by onResume, the pause timer and onShopDismissed.
                if (!SlidePuzzleView.animating) {
                    SlidePuzzleView.animating = true;

                    // The hint listener hears of the tap only once the board has moved.
                    if (SlidePuzzleView.moved && hintListener != null) hintListener.onHintUsed();

                    useHint();
                }
                break;
            case R.id.btnPause:
                pauseGame();
                break;
        }
    }

    /**
     * Does nothing once the puzzle is solved or while input is locked. With hints left, it spends
     * one; with none, it pauses the clock and opens the shop.
     */
    private void useHint() {
        if (isSolved || inputLocked) return;

        if (UIApplication.hintCount > 0) {
            if (puzzleView != null) {
                SoundManager.getInstance(this).playSounds(new int[]{R.raw.use_hint});

                // Using a hint adds a time penalty of two seconds per puzzle dimension

                String elapsedTime = gameChronometer.getText().toString();
                long timestamp = AppUtils.parseDurationMillis(elapsedTime);

                gameChronometer.stop();
                // Worked example: a display of "01:30" parses to 90000 ms, and with dimension 4
                // the base moves back 90000 + 8000 ms, so the clock jumps to 01:38.
                gameChronometer.setBase(SystemClock.elapsedRealtime() - (timestamp) - 2000 * puzzleDimension);
                gameChronometer.start();

                // The swap happens first; then the count drops by one and is stored under
                // "numOfHints" with apply, which writes in the background.
                puzzleView.swapMisplacedPieces();
                UIApplication.hintCount--;
                UIApplication.preferencesEditor.putInt("numOfHints", UIApplication.hintCount).apply();
                hintsText.setText(String.valueOf(UIApplication.hintCount < 999 ? UIApplication.hintCount : 999));

                // If the board's completion callback set isSolved during the swap, the clock is
                // stopped again rather than left running.
                if (!isSolved) {
                    gameChronometer.start();
                } else {
                    gameChronometer.stop();
                }
            }
        }
        else {
            SoundManager.getInstance(this).playSounds(new int[]{R.raw.no_hints});

            // A blurred snapshot of the whole screen, with radius 25, is kept in
            // cachedBitmapSecond. onStop recycles it when the screen finishes.
            UIApplication.cachedBitmapSecond = AppUtils.captureView(rootLayout);
            UIApplication.cachedBitmapSecond = AppUtils.blurBitmap(this, UIApplication.cachedBitmapSecond, 25);

            ShopDialog shopDialog = new ShopDialog(this);

            shopDialog.setListener(this);

            // Nothing below runs while the pause dialog is open, so the shop and pause dialogs
            // never stack.
            if (pauseDialog == null || !pauseDialog.isShowing()) {
                // No shop opens while the solved screen is pending or another shop request is less
                // than 500 ms old.
                if (!UIApplication.solvedScreenPending && !shopDialog.isShowing() && !isShopDialogPending) {
                    isShopDialogPending = true;
                    new CountDownTimer(500, 100) {
                        public void onTick(long millisUntilFinished) {}

                        public void onFinish() {
                            isShopDialogPending = false;
                        }
                    }.start();
                    if (shopDialog != null && !shopDialog.isShowing())
                        shopDialog.show();
                }
                // The board is saved before the clock stops, so closing the shop can resume from
                // the stored state.
                if (!isSolved)
                    puzzleView.saveState();

                gameChronometer.stop();
                isTimerRunning = false;

                // Taps are ignored for 500 ms while the shop appears. An existing lock is left
                // alone, without starting a second timer.
                if (!isFinishing() && !inputLocked) {
                    inputLocked = true;
                    new CountDownTimer(500, 100) {
                        public void onTick(long millisUntilFinished) {}

                        public void onFinish() {
                            inputLocked = false;
                        }
                    }.start();

                }
            }
        }

    }

    @Override
    public void loadBannerAd(String name) {
        // The banner goes into the same holder that onCreate stores in the static adViewHolder.
        AppUtils.loadCmsBanner(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder),name);
    }

    @Override
    public void onAdLoadFailed(String name) {
        super.onAdLoadFailed(name);
        // When the banner named by the cms_banner string fails, its holder is hidden so it takes
        // no space.
        if (name.equalsIgnoreCase(getString(R.string.cms_banner))) {
            findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNativeAdLoaded(String name) {
        // The fetched ads are kept for later pause dialogs. If a pause dialog with an ads pager is
        // already open, it gets its own shallow copy at once.
        if (name.equalsIgnoreCase(getString(R.string.cms_native))) {
            nativeAds = CmsManager.getCmsAds(this,name);
            if (pauseDialog != null && pauseDialog.isShowing() && null != pauseDialog.getAdsPager() &&
                    nativeAds != null && nativeAds.size() > 0)
                pauseDialog.loadAds((ArrayList<CmsAd>)nativeAds.clone());
        }
    }

    @Override
    public void refreshHintCount() {
        // Adds the rewarded hints with AppConstants.adRewardHints, then refreshes the capped
        // display.
        AppUtils.addHintsReward(this, true, AppConstants.adRewardHints);
        if (hintsText != null)
            hintsText.setText(String.valueOf(UIApplication.hintCount < 999 ? UIApplication.hintCount : 999));
    }

    @Override
    public void onResume() {
        // The pause dialog's ad pager is restarted before super.onResume.
        if (pauseDialog != null && pauseDialog.isShowing() && null != pauseDialog.getAdsPager()) {
            pauseDialog.getAdsPager().restart();
        }

        super.onResume();
        // Coming back clears the solved-screen flag and the tap guard, and registers this screen
        // again with the board and the ad manager.
        UIApplication.solvedScreenPending = false;
        SlidePuzzleView.animating = false;

        SlidePuzzleView.completionListener = this;

        AdManager.getInstance().registerListener(this);
    }


    /**
     * Runs only for an unsolved, built board with no pause dialog already showing. It saves the
     * board and stops the clock before any dialog work.
     */
    void pauseGame() {
        if (!isSolved && puzzleView != null && (pauseDialog == null || !pauseDialog.isShowing())) {


            if (!isSolved)
                puzzleView.saveState();

            gameChronometer.stop();
            isTimerRunning = false;

            if (!isFinishing() && !isExiting) {
                UIApplication.cachedBitmapSecond = AppUtils.captureView(rootLayout);
                UIApplication.cachedBitmapSecond = AppUtils.blurBitmap(this, UIApplication.cachedBitmapSecond, 25);

                // The dialog gets its own shallow copy of the native ads, or null when none have
                // loaded.
                pauseDialog = new PausedPuzzleDialog(this, this, nativeAds != null && nativeAds.size() > 0 ? (ArrayList<CmsAd>)nativeAds.clone() : null);

                // The dialog is shown only when input isn't already locked. After 300 ms, the lock
                // and the tap guard are both released.
                if (!inputLocked) {
                    inputLocked = true;
                    new CountDownTimer(300, 100) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            inputLocked = false;
                            SlidePuzzleView.animating = false;
                        }
                    }.start();

                    if (pauseDialog != null && !pauseDialog.isShowing())
                        pauseDialog.show();

                    // As with the hint tap, the hint listener is told only after the board has
                    // moved.
                    if (SlidePuzzleView.moved && hintListener != null) hintListener.onHintUsed();

                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The game is auto-paused only while rewardedVideoShowing is false.
        if (!UIApplication.rewardedVideoShowing) {


            pauseGame();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ad callbacks stop here and start again in onResume.
        AdManager.getInstance().unregisterListener(this);

        // Cleanup happens only when the screen is really closing. It notifies the listing,
        // recycles the blurred snapshot and the board's bitmaps, and drops the board.
        if (isFinishing()) {
            if (gameListener != null) gameListener.onSelect(UIApplication.selectedPuzzle.slot + 3);

            if (UIApplication.cachedBitmapSecond != null) {
                if (!UIApplication.cachedBitmapSecond.isRecycled())
                    UIApplication.cachedBitmapSecond.recycle();

                UIApplication.cachedBitmapSecond = null;
            }

            if (puzzleView != null) {
                puzzleView.recycleBitmaps();
                puzzleView = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The static listeners and views are released if they still point at this screen.
        if (SlidePuzzleView.completionListener == this) SlidePuzzleView.completionListener = null;
        if (hintListener instanceof View && ((View) hintListener).getContext() == this) hintListener = null;
        if (gameChronometer != null && gameChronometer.getContext() == this) gameChronometer = null;
        if (adViewHolder != null && adViewHolder.getContext() == this) adViewHolder = null;
    }

    @Override
    public void onCountdownTick(long millisUntilFinished) {

    }

    @Override
    public void unregisterAds() {
        // Unregisters by the application context, not by this activity.
        AdManager.getInstance().unregisterListener(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        // While the pause dialog is open, back only closes it.
        if (pauseDialog != null && pauseDialog.isShowing()) {
            pauseDialog.dismiss();
        } else {
            // Back is ignored until the board is ready and while the solved screen is pending.
            if (isReady && !UIApplication.solvedScreenPending) {

                // With no back ad due, the screen closes at once. Otherwise it is marked as
                // exiting, and onAdAction for the back ad performs the close.
                if (!CmsManager.shouldShowAd(this, getString(R.string.cms_back))) {
                    if (gameListener != null)
                        gameListener.onSelect(UIApplication.selectedPuzzle.slot + 3);
                    super.onBackPressed();
                } else {
                    isExiting = true;
                    if (gameListener != null) gameListener.onSelect(UIApplication.selectedPuzzle.slot + 3);
                }
            }
        }
    }

    @Override
    public void onAdClosed(String name) {
        if (pauseDialog != null && pauseDialog.isShowing() && null != pauseDialog.getAdsPager()) {
            pauseDialog.getAdsPager().destroy();
        }
        if (name.equalsIgnoreCase(getString(R.string.cms_back)) || name.equalsIgnoreCase(getString(R.string.cms_move))) {
            isExiting = true;
        }
    }

    @Override
    public void onAdAction(String name) {
        if (pauseDialog != null && pauseDialog.isShowing() && null != pauseDialog.getAdsPager()) {
            pauseDialog.getAdsPager().resume();
        }
        if (name.equalsIgnoreCase(getString(R.string.cms_back))) {
            if (pauseDialog != null && pauseDialog.isShowing()) {
                pauseDialog.dismiss();
            }
            if (gameListener != null) gameListener.onSelect(UIApplication.selectedPuzzle.slot + 3);
            AppUtils.transitionBack(this);
            finish();
            isExiting = false;
        } else if (name.equalsIgnoreCase(getString(R.string.cms_move))) {
            if (PlaySlideActivity.gameChronometer != null && isReady && !isTimerRunning) {
                // Restarts the clock from the elapsed time stored for the current mode,
                // but only once the puzzle is ready and the clock isn't already running.
                PlaySlideActivity.gameChronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.timestamps[UIApplication.puzzleMode.getValue()]);
                PlaySlideActivity.gameChronometer.start();
                isTimerRunning = true;
            }
            isExiting = false;
        }
    }

    @Override
    public void finish() {
        // A solved puzzle leaves through onPuzzleSolved, which runs transitionForward before
        // finish.
        super.finish();
        // Don't transition back here if the puzzle is being solved
        if (!isSolved) {
            AppUtils.transitionBack(this);
        }
    }

    @Override
    public void onDismissed() {
        inputLocked = false;
        if (gameChronometer != null && isReady && !isTimerRunning) {
            gameChronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.timestamps[UIApplication.puzzleMode.getValue()]);
            gameChronometer.start();
            isTimerRunning = true;
        }
    }

    @Override
    public void onShopDismissed() {
        SlidePuzzleView.animating = false;
        inputLocked = false;
        if (gameChronometer != null && isReady && !isTimerRunning) {
            gameChronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.timestamps[UIApplication.puzzleMode.getValue()]);
            gameChronometer.start();
            isTimerRunning = true;
        }
        if (hintsText != null)
            hintsText.setText(String.valueOf(UIApplication.hintCount < 999 ? UIApplication.hintCount : 999));
    }

    @Override
    public void onSelect(int dimension) {

    }

    /**
     * A single implementation is kept in the static hintListener. It is called on hint taps and on
     * pauses after the board has moved.
     */
    public interface HintListener {
        void onHintUsed();
    }

    @Override
    public void onBoardReady() {
        if (loadingLayout != null) {
            loadingLayout.postDelayed(new LoadingFadeTask(),100);
        }

    }

    @Override
    public void onPuzzleCompleted() {
        onPuzzleSolved();
    }

    /**
     * Sets the clock base back by the stored time for the current mode, so a stored 45000 ms shows
     * as 00:45, and marks the board ready.
     */
    void resumeTimer() {
        if (gameChronometer != null) {
            gameChronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.timestamps[UIApplication.puzzleMode.getValue()]);
            gameChronometer.start();
            isTimerRunning = true;
        }
        isReady = true;

    }
    /**
     * Posted through postDelayed as a plain Runnable, since TimerTask implements Runnable. It also
     * listens to its own fade.
     */
    class LoadingFadeTask extends TimerTask implements Animator.AnimatorListener{

        public void run(){
            loadingLayout.animate().setInterpolator(new AccelerateInterpolator())
                    .setDuration(500)
                    .alpha(0)
                    .setListener(this);
        }

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // The clock starts only after the cover has fully faded. The cover is removed from
            // layout 500 ms later.
            resumeTimer();
            new CountDownTimer(500, 100) {
                public void onTick(long millisUntilFinished) {}

                public void onFinish() {
                    if (loadingLayout != null)
                        loadingLayout.setVisibility(View.GONE);
                }
            }.start();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }

    /**
     * Marks the puzzle solved, stops the clock, saves progress with the parsed time, and notifies
     * the listing.
     */
    void onPuzzleSolved() {
        isSolved = true;

        SoundManager.getInstance(this).playSounds(new int[]{R.raw.puzzle_solved});

        // The text is read before stop, so the recorded time matches the last displayed value.
        String elapsedTime = gameChronometer.getText().toString();
        gameChronometer.stop();
        isTimerRunning = false;

        UIApplication.selectedPuzzle.updateProgress(UIApplication.selectedPuzzle.slot,7,AppUtils.parseDurationMillis(elapsedTime), UIApplication.puzzleMode);

        UIApplication.selectedPuzzleItem.save(4,UIApplication.selectedPuzzle.slot,7);

        if (PlaySlideActivity.gameListener != null) {
            PlaySlideActivity.gameListener.onSelect(UIApplication.selectedPuzzle.slot + 3);
        }

        // While this flag is set, back and the shop dialog are held off, until the next screen
        // starts.
        UIApplication.solvedScreenPending = true;

        // The board stays visible for one second, then fades over 500 ms before the result screen
        // opens.
        puzzleView.animate().setInterpolator(new DecelerateInterpolator())
                .setStartDelay(1000)
                .setDuration(500)
                .alpha(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        Intent i = new Intent(PlaySlideActivity.this, PuzzleSolvedActivity.class);
                        // The result screen receives the formatted time text, not milliseconds.
                        i.putExtra("elapsedChrono", elapsedTime);
                        startActivity(i);
                        AppUtils.transitionForward(PlaySlideActivity.this);
                        // Because isSolved is set, finish skips transitionBack and keeps the
                        // forward transition.
                        finish();
                        UIApplication.solvedScreenPending = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
    }
}
