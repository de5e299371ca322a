/*
 * Runs one sliding-puzzle game: shortly after creation it fills a PuzzleBoardView, either fresh or
 * from a saved file depending on game mode 100 or 101, then waits for the board's onBoardReady
 * callback. It then fades out the loading cover and starts the chronometer from the time stored
 * for the current mode. Hints, pause, the shop and CMS back and move actions stop or restart that
 * chronometer; pausing, or tapping hints with none left, writes the board to a file keyed by
 * picture name and dimension. State is shared through static fields of UIApplication and of this
 * class, and short CountDownTimers keep dialogs from opening twice. On completion the board fades
 * away and PuzzleSolvedActivity takes over.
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
import com.drmanager.ads.AdEventListener;
import com.drmanager.ads.AdManager;
import com.renrimex.customComponents.ActionCallback;
import com.renrimex.customComponents.PausedPuzzleDialog;
import com.renrimex.customComponents.PuzzleBoardView;
import com.renrimex.customComponents.ShopDialog;
import com.renrimex.model.Piece;
import com.renrimex.model.PuzzleBoard;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.AppUtils;
import com.renrimex.util.SoundManager;
import com.kovacnicaCmsLibrary.CmsActivity;
import com.kovacnicaCmsLibrary.CmsManager;
import com.kovacnicaCmsLibrary.model.CmsAd;
import me.grantland.widget.AutofitTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

public class PlayPuzzleActivity extends CmsActivity implements AdEventListener, ActionCallback, PausedPuzzleDialog.DismissListener,
        ShopDialog.ShopDialogListener {

    RelativeLayout rootLayout, puzzleViewHolder;
    public PuzzleBoardView puzzleView;
    private ImageView pauseButton;

    /**
     * 100 starts a new board and 101 continues from the saved file; onCreate and
     * onRestoreInstanceState overwrite this default.
     */
    private int gameMode = 100;

    int puzzleDimension = 3, boardSize, buttonSize;

    /**
     * isPuzzleReady turns true once the board is laid out; isDisabled turns true when the puzzle
     * is completed and then blocks hints, pause and the back transition in finish.
     */
    boolean isPuzzleReady = false, isDisabled = false, isTimerRunning = false, hintCooldown = false;

    /**
     * Static, so it outlives this instance; while true, the hint button and the pause dialog do
     * nothing. onCreate resets it, and the dialog dismiss callbacks or a short timer clear it.
     */
    public static boolean dialogGuard = false;

    /**
     * isCmsActionPending stops the pause dialog from opening while a CMS back or move action runs;
     * isBackBlocked ignores back presses until the loading cover has faded.
     */
    boolean isCmsActionPending = false, isBackBlocked = false;

    /**
     * Static so other code can reach the running clock; onDestroy clears it only if it still
     * belongs to this instance.
     */
    public static Chronometer chronometer;
    TextView timerText;
    AutofitTextView hintsCountText;
    LinearLayout hintsButton;
    public static ActionCallback gameListener;
    PausedPuzzleDialog pauseDialog;
    ArrayList<CmsAd> nativeAds;

    RelativeLayout loadingLayout;
    public static RelativeLayout adViewHolder;

    String puzzleName;

    @Override
    public void onStart(){
        super.onStart();
        if(!isPuzzleReady) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.setAlpha(1f);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_puzzle);
        // Volume keys change the music stream, the one the game sounds use, while this screen is
        // in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        dialogGuard = false;

        // Back stays blocked until resumeGame runs at the end of the loading fade.
        isBackBlocked = true;

        adViewHolder = (RelativeLayout)findViewById(R.id.rlAdViewHolder);

        puzzleViewHolder = (RelativeLayout)findViewById(R.id.rlPuzzleViewHolder);

        // Scales a 720-pixel design to the screen and takes 60 percent, with integer division at
        // each step: a 1080-wide screen gives 1080*588/720 = 882, then 882*6/10 = 529.
        boardSize = ((UIApplication.screenWidth * 588) / 720) * 6 / 10;
        // Same scaling: 720 pixels wide gives 70*6/10 = 42.
        buttonSize = ((UIApplication.screenWidth * 70) / 720) * 6 / 10;

        pauseButton = (ImageView)findViewById(R.id.btnPause);
        if(pauseButton != null) {
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPauseDialog();
                }
            });
        }

        hintsButton = (LinearLayout)findViewById(R.id.llHints);
        hintsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored after the puzzle is completed or while another dialog has just
                // opened.
                if(!isDisabled && !dialogGuard) {
                    if (UIApplication.hintCount > 0) {
                        if (puzzleView != null) {
                            SoundManager.getInstance(PlayPuzzleActivity.this).playSounds(new int[]{R.raw.use_hint});

                            // using a hint costs time: two seconds per row of the puzzle
                            long currentMillis = AppUtils.parseDurationMillis(chronometer.getText().toString());
                            chronometer.stop();
                            // Moves the base back so the clock shows the current time plus the
                            // penalty. For a 4x4 puzzle showing 01:10, base = now - 70000 - 8000,
                            // so it reads 01:18. The penalty is applied before placeRandomPiece,
                            // so it stays even when that call returns zero or less and no hint is
                            // spent.
                            chronometer.setBase(SystemClock.elapsedRealtime() - currentMillis - puzzleDimension * 2000);
                            chronometer.start();

                            if (puzzleView.placeRandomPiece() > 0) {
                                // The count is decremented and written to preferences only after a
                                // piece was placed.
                                UIApplication.preferencesEditor.putInt("numOfHints", --UIApplication.hintCount).apply();
                                // The label is capped at 999, so 1200 hints show as 999.
                                hintsCountText.setText(String.valueOf(UIApplication.hintCount < 999 ? UIApplication.hintCount : 999));

                                // isDisabled is checked again because onPuzzleCompleted may have
                                // set it by now; if it has, the clock stays stopped.
                                if (!isDisabled) {
                                    chronometer.start();
                                } else {
                                    chronometer.stop();
                                }
                            }
                        }
                    } else {
                        SoundManager.getInstance(PlayPuzzleActivity.this).playSounds(new int[]{R.raw.no_hints});

                        // The root view is captured and blurred with radius 25 into
                        // cachedBitmapSecond, which onStop recycles when the screen finishes.
                        UIApplication.cachedBitmapSecond = AppUtils.captureView(rootLayout);
                        UIApplication.cachedBitmapSecond = AppUtils.blurBitmap(PlayPuzzleActivity.this, UIApplication.cachedBitmapSecond, 25);

                        final ShopDialog dialog = new ShopDialog(PlayPuzzleActivity.this);
                        dialog.setListener(PlayPuzzleActivity.this);

                        // With the pause dialog already showing, nothing below runs: no shop, no
                        // save and no timer stop.
                        if(pauseDialog == null || !pauseDialog.isShowing()) {

                            // While the solved flow has set solvedScreenPending, the shop is not opened,
                            // but the timer below still stops.
                            if (!UIApplication.solvedScreenPending) {
                                if (!dialog.isShowing() && !hintCooldown) {
                                    // A 500 ms cooldown keeps quick repeated taps from opening the
                                    // shop again.
                                    hintCooldown = true;
                                    new CountDownTimer(500, 100) {
                                        public void onTick(long millisUntilFinished) { }

                                        public void onFinish() {
                                            hintCooldown = false;
                                        }
                                    }.start();


                                    if(dialog != null && !dialog.isShowing()) {
                                        dialog.show();
                                    }
                                }
                            }

                            // Saves the board before the clock stops, to the same file that
                            // loadPuzzle reads in continue mode.
                            if(!isDisabled)
                                puzzleView.savePuzzleState(AppUtils.buildFilesPath(getApplicationContext(), puzzleName, puzzleDimension));

                            chronometer.stop();
                            isTimerRunning = false;

                            // Sets dialogGuard for 500 ms so the hint and pause buttons stay inert
                            // while the shop opens; onShopDismissed also clears it.
                            if (!isFinishing() && !dialogGuard) {
                                dialogGuard = true;

                                new CountDownTimer(500, 100) {
                                    public void onTick(long millisUntilFinished) { }

                                    public void onFinish() {
                                        dialogGuard = false;
                                    }
                                }.start();
                            }

                        }
                    }
                }
            }
        });

        rootLayout = (RelativeLayout)findViewById(R.id.rlRoot);

        loadingLayout = (RelativeLayout)findViewById(R.id.rlLoading);

        // Both listeners are static, so the board and pieces call back into whichever screen set
        // them last; onResume sets them again and onDestroy clears them.
        PuzzleBoard.boardListener = this;
        Piece.gameListener = this;

        Intent intent = getIntent();
        // Falls back to 0 if the intent carries no dimension.
        puzzleDimension = intent.getIntExtra("puzzleDimension", 0);
        // The saved board is keyed by the picture's name: "puzzleID" is only its place in the list.
        puzzleName = UIApplication.selectedPuzzle.name;
        gameMode = intent.getIntExtra("puzzleGameMode", 100);

        chronometer = (Chronometer)findViewById(R.id.chronometer);
        timerText = (TextView)findViewById(R.id.txtTimer);
        timerText.setTextColor(Color.parseColor("#"+ SettingsParser.timeTextColor));
        // Each tick copies the chronometer's text into the visible timer label, so the label shows
        // the hint penalties and resumes too.
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            public void onChronometerTick(Chronometer chrono) {
                timerText.setText(chrono.getText());
            }
        });

        // The view is created here but only added to the layout in onBoardReady, once its board is
        // built.
        puzzleView = new PuzzleBoardView(getApplicationContext());

        // Loading runs 300 ms later on the main thread, after onCreate has returned. While a
        // recycled picture is still being reloaded, it waits another 300 ms.
        new CountDownTimer(300, 100) {
            public void onTick(long millisUntilFinished) { }

            public void onFinish() {
                if (UIApplication.cachedBitmap == null || !UIApplication.cachedBitmap.isRecycled())
                    loadPuzzle();
                else if (!isFinishing())
                    start();
            }
        }.start();

        hintsCountText = (AutofitTextView)findViewById(R.id.txtNumOfHints);
        hintsCountText.setTextColor(Color.parseColor("#"+ SettingsParser.hintTextColor));
        // Same 999 cap as the other hint-count updates.
        hintsCountText.setText(String.valueOf(UIApplication.hintCount >= 999 ? 999 : UIApplication.hintCount));

        // The picture is fetched again only if a cached bitmap exists but was recycled; if the
        // load fails, the recycled one stays in place and loading keeps waiting.
        if(UIApplication.cachedBitmap != null && UIApplication.cachedBitmap.isRecycled()) {
            ImageLoader.getInstance().loadImage(UIApplication.selectedPuzzle.thumbPath, UIApplication.puzzleImageSize, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) { }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) { }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    UIApplication.cachedBitmap = bitmap;
                }

                @Override
                public void onLoadingCancelled(String s, View view) { }
            });
        }
    }

    /**
     * Runs on the main thread from the delayed timer in onCreate. Any game mode other than 100 or
     * 101 loads nothing, so onBoardReady never comes and the loading cover stays.
     */
    void loadPuzzle() {

        // One save file per picture name and dimension, so a 3x3 and a 4x4 game of the same
        // picture are kept apart.
        File savedFile = new File(AppUtils.buildFilesPath(getApplicationContext(), puzzleName, puzzleDimension));

        if (gameMode == 100) {
            // A new game resets the stored time and move count for the current mode, so resumeGame
            // later starts the clock at zero.
            UIApplication.timestamps[UIApplication.puzzleMode.getValue()] = 0;
            UIApplication.moveCounts[UIApplication.puzzleMode.getValue()] = 0;
            puzzleView.loadPuzzle(puzzleDimension, puzzleName);
        }
        else if (gameMode == 101) {

            // Continue mode falls back to a fresh board when no save file exists yet.
            if (savedFile != null && savedFile.exists())
                puzzleView.loadPuzzleFile(AppUtils.buildFilesPath(getApplicationContext(), puzzleName, puzzleDimension));
            else
                puzzleView.loadPuzzle(puzzleDimension, puzzleName);
        }
    }

    @Override
    public void showAd(String cmdData){
        // Loads the CMS banner named by cmdData into the ad holder.
        AppUtils.loadCmsBanner(this, (RelativeLayout)findViewById(R.id.rlAdViewHolder), cmdData);
    }
    @Override
    public void hideBannerAd(String cmdData) {
        super.hideBannerAd(cmdData);

        // Hides the holder only for the banner command; other commands get just the superclass
        // handling.
        if(cmdData.equalsIgnoreCase(getString(R.string.cms_banner)))
            findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
    }
    @Override
    public void onNativeAdLoaded(String commandData) {
        if(commandData.equalsIgnoreCase(getString(R.string.cms_native))) {
            // Keeps the latest native ads so the next pause dialog gets them at creation.
            this.nativeAds = CmsManager.getNativeAds(this, commandData);

            if(pauseDialog != null && pauseDialog.isShowing() && pauseDialog.getAdsPager() != null && this.nativeAds != null && this.nativeAds.size() > 0) {
                // A showing pause dialog gets a shallow copy of the list, so the dialog and this
                // field hold separate lists.
                pauseDialog.loadAds((ArrayList)this.nativeAds.clone());
            }
        }
    }

    @Override
    public void refreshHintsCount() {
        // Grants the reward hints first, so the label below shows the new total.
        AppUtils.addHintsReward(this, true, AppConstants.adRewardHints);

        if(hintsCountText != null) {
            hintsCountText.setText(String.valueOf(UIApplication.hintCount < 999 ? UIApplication.hintCount : 999));
        }
    }

    @Override
    public void onResume() {

        // The pause dialog's ad pager is restarted before the superclass resume runs.
        if(pauseDialog != null && pauseDialog.isShowing() && pauseDialog.getAdsPager() != null)
            pauseDialog.getAdsPager().restart();

        super.onResume();

        // Coming back to this screen clears any pending solved-screen state, which lets back
        // presses and the shop work again.
        UIApplication.solvedScreenPending = false;

        AdManager.getInstance().onActivityResumed(this);

        PuzzleBoard.boardListener = this;
        Piece.gameListener = this;
    }

    /**
     * The board is saved and the clock stopped whenever the game is live, even if the dialog
     * itself is then not shown because the screen is finishing, a CMS action is pending or
     * dialogGuard is set.
     */
    void showPauseDialog() {
        if(!isDisabled && puzzleView != null && (pauseDialog == null || !pauseDialog.isShowing())) {
            if(!isDisabled)
                puzzleView.savePuzzleState(AppUtils.buildFilesPath(getApplicationContext(), puzzleName, puzzleDimension));
            chronometer.stop();
            isTimerRunning = false;

            if(!isFinishing() && !isCmsActionPending) {

                UIApplication.cachedBitmapSecond = AppUtils.captureView(rootLayout);
                UIApplication.cachedBitmapSecond = AppUtils.blurBitmap(this, UIApplication.cachedBitmapSecond, 25);

                // The dialog gets its own copy of the native ads, or null when none are loaded
                // yet.
                pauseDialog = new PausedPuzzleDialog(this, this, nativeAds != null && nativeAds.size() > 0 ? (ArrayList)nativeAds.clone() : null);
                // dialogGuard is held for 300 ms so the hint button and a second pause request
                // cannot open another dialog meanwhile.
                if(!dialogGuard) {
                    dialogGuard = true;

                    new CountDownTimer(300, 100) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            dialogGuard = false;
                        }
                    }.start();

                    if (pauseDialog != null && !pauseDialog.isShowing())
                        pauseDialog.show();
                }
            }
        }
    }
    @Override
    public void onPause() {

        super.onPause();

        // Leaving the screen pauses the game unless rewardedVideoShowing is set.
        if(!UIApplication.rewardedVideoShowing)
            showPauseDialog();
    }

    @Override
    public void onStop() {

        super.onStop();

        // The ad pager is released on stop; onResume restarts it if the dialog is still showing.
        if(pauseDialog != null && pauseDialog.isShowing() && pauseDialog.getAdsPager() != null)
            pauseDialog.getAdsPager().release();

        AdManager.getInstance().onActivityStopped(this);

        // Cleanup runs only when the screen is really closing: the listener is notified with slot
        // + 3 as on every exit path, the board bitmaps are recycled and the blurred screenshot is
        // freed.
        if (isFinishing()) {
            if (gameListener != null) gameListener.onSelect(UIApplication.selectedPuzzle.slot + 3);

            if(puzzleView != null) {
                puzzleView.recycleBitmaps();
                puzzleView = null;
            }

            if(UIApplication.cachedBitmapSecond != null) {
                if(!UIApplication.cachedBitmapSecond.isRecycled()) UIApplication.cachedBitmapSecond.recycle();
                UIApplication.cachedBitmapSecond = null;
            }
        }
    }

    @Override
    public void onCountdownTick(long millisUntilFinished) {

    }

    @Override
    public void releaseAds() {
        AdManager.getInstance().release(getApplicationContext());
    }

    @Override
    public void onBackPressed() {

        // While blocked, during loading, back does nothing at all.
        if(!isBackBlocked) {

            // The first back press only closes the pause dialog; onDismissed then restarts the
            // clock.
            if(pauseDialog != null && pauseDialog.isShowing()) {
                pauseDialog.dismiss();
            }
            else if (isPuzzleReady && !UIApplication.solvedScreenPending) {
                // When the CMS takes the back action, the screen stays open and is closed later in
                // onCmsActionFinished. When the puzzle is not ready or the solved screen is
                // pending, back is ignored.
                if (CmsManager.handleAction(this, getString(R.string.cms_back))) {
                    isCmsActionPending = true;
                    if (gameListener != null) gameListener.onSelect(UIApplication.selectedPuzzle.slot + 3);
                }
                else {
                    if (gameListener != null) gameListener.onSelect(UIApplication.selectedPuzzle.slot + 3);
                    super.onBackPressed();
                }
            }
        }
    }
    @Override
    public void onCmsActionStarting(String action) {

        if(pauseDialog != null && pauseDialog.isShowing() && pauseDialog.getAdsPager() != null)
            pauseDialog.getAdsPager().destroy();

        // Only the back and move actions mark a pending action, which keeps the pause dialog from
        // opening during them; other actions only destroy the ad pager.
        if(action.equalsIgnoreCase(getString(R.string.cms_back)) || action.equalsIgnoreCase(getString(R.string.cms_move)))
            isCmsActionPending = true;
    }

    @Override
    public void onCmsActionFinished(String action) {

        if(pauseDialog != null && pauseDialog.isShowing() && pauseDialog.getAdsPager() != null)
            pauseDialog.getAdsPager().resume();

        if(action.equalsIgnoreCase(getString(R.string.cms_back))) {

            // The back action closes any open dialog, notifies the listener, plays the back
            // transition and closes the screen before the pending flag is cleared.
            if(pauseDialog != null && pauseDialog.isShowing()) pauseDialog.dismiss();

            if (gameListener != null) gameListener.onSelect(UIApplication.selectedPuzzle.slot + 3);

            AppUtils.transitionBack(this);
            finish();

            isCmsActionPending = false;
        }
        else if (action.equalsIgnoreCase(getString(R.string.cms_move))) {

            // The move action resumes the clock from the stored time for the current mode, only if
            // the game is ready and the clock is not already running.
            if (chronometer != null && isPuzzleReady && !isTimerRunning) {
                chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.timestamps[UIApplication.puzzleMode.getValue()]);
                chronometer.start();

                isTimerRunning = true;
            }

            isCmsActionPending = false;
        }
    }
    @Override
    public void finish() {
        super.finish();

        // After completion the back transition is skipped, since the solved flow plays the forward
        // transition instead.
        if(!isDisabled) AppUtils.transitionBack(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The static listeners and views are released if they still point at this screen.
        if (PuzzleBoard.boardListener == this) PuzzleBoard.boardListener = null;
        if (Piece.gameListener == this) Piece.gameListener = null;
        if (chronometer != null && chronometer.getContext() == this) chronometer = null;
        if (adViewHolder != null && adViewHolder.getContext() == this) adViewHolder = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key is named as an ID but stores the picture name used for the save file path.
        super.onSaveInstanceState(outState);

        outState.putString("currentSelectedPuzzleID", puzzleName);
        outState.putInt("puzzleDimension", puzzleDimension);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        puzzleName = savedInstanceState.getString("currentSelectedPuzzleID");
        puzzleDimension = savedInstanceState.getInt("puzzleDimension");

        // After recreation the delayed load takes the board from the saved file, not from the
        // intent's game mode.
        gameMode = 101;
    }
    @Override
    public void onSelect(int dimension) {}
    @Override
    public void onBoardReady(){
        if(puzzleView != null) {
            // The view fills the holder; adding it here is what makes the board visible under the
            // loading cover.
            puzzleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            puzzleViewHolder.addView(puzzleView);

            int pauseLocData[] = new int[2];
            pauseButton.getLocationOnScreen(pauseLocData);

            int activeLocationX = pauseLocData[0];
            int activeLocationY = pauseLocData[1];

            new CountDownTimer(200, 100) {
                public void onTick(long millisUntilFinished) { }

                public void onFinish() {
                    // Bounds are computed 200 ms after the view is added, to give the holder time
                    // to lay it out; only then does isPuzzleReady turn true.
                    PuzzleBoardView.computeBounds(getApplicationContext(), puzzleViewHolder);
                    isPuzzleReady = true;
                }
            }.start();
        }

        if (loadingLayout != null)
            loadingLayout.postDelayed(new LoadingFadeTask(), 100);
    }
    @Override
    public void onPuzzleCompleted(){ // puzzle is completed
        // Setting isDisabled first stops hints, pause and the back transition before the solved
        // flow starts.
        isDisabled = true;
        onPuzzleSolved();
    }

    @Override
    public void onDismissed() {
        // Clearing the guard and restarting the clock from the stored time for the current mode
        // undoes what showPauseDialog did, unless the game is not ready yet or the clock already
        // runs.
        dialogGuard = false;

        if (chronometer != null && isPuzzleReady && !isTimerRunning) {
            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.timestamps[UIApplication.puzzleMode.getValue()]);
            chronometer.start();

            isTimerRunning = true;
        }
    }

    @Override
    public void onShopDismissed() {
        // The same clock restart as after the pause dialog, then the label is refreshed since
        // hints may have been bought.
        dialogGuard = false;

        if (chronometer != null && isPuzzleReady && !isTimerRunning) {
            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.timestamps[UIApplication.puzzleMode.getValue()]);
            chronometer.start();

            isTimerRunning = true;
        }

        if(hintsCountText != null) {
            hintsCountText.setText(String.valueOf(UIApplication.hintCount < 999 ? UIApplication.hintCount : 999));
        }
    }

    /**
     * Called at the end of the loading fade: it starts the clock from the stored time for the
     * current mode, which is zero for a new game, marks the game ready and allows back presses.
     */
    void resumeGame() {
        if(chronometer != null) {
            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.timestamps[UIApplication.puzzleMode.getValue()]);
            chronometer.start();

            isTimerRunning = true;
        }

        isPuzzleReady = true;
        isBackBlocked = false;
    }

    void onPuzzleSolved() {
        SoundManager.getInstance(this).playSounds(new int[]{R.raw.puzzle_solved});

        // The text is read before stopping the clock, and both the saved progress and the solved
        // screen use this exact value.
        final String elapsedText = chronometer.getText().toString();
        chronometer.stop();
        isTimerRunning = false;

        UIApplication.selectedPuzzle.updateProgress(UIApplication.selectedPuzzle.slot, 7, AppUtils.parseDurationMillis(elapsedText), UIApplication.puzzleMode);
        UIApplication.selectedPuzzleItem.save(4, UIApplication.selectedPuzzle.slot, 7);

        if (gameListener != null) gameListener.onSelect(UIApplication.selectedPuzzle.slot + 3);

        // solvedScreenPending holds off back and the shop until the solved screen opens.
        UIApplication.solvedScreenPending = true;

        // The board fades to transparent over 500 ms after a 1000 ms delay, and only when that
        // fade ends does the solved screen open.
        puzzleView.animate()
        .setInterpolator(new DecelerateInterpolator())
        .setStartDelay(1000)
        .setDuration(500)
        .alpha(0)
        .setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {

                Intent solvedIntent  = new Intent(PlayPuzzleActivity.this, PuzzleSolvedActivity.class);
                solvedIntent.putExtra("elapsedChrono", elapsedText);
                startActivity(solvedIntent);
                AppUtils.transitionForward(PlayPuzzleActivity.this);
                // solvedScreenPending is cleared after finish so back stays blocked up to this point.
                PlayPuzzleActivity.this.finish();

                UIApplication.solvedScreenPending = false;
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * A TimerTask is used only as the Runnable passed to postDelayed, so run executes on the main
     * thread and not on a Timer thread.
     */
    class LoadingFadeTask extends TimerTask implements Animator.AnimatorListener {

        @Override
        public void run() {
            // The animator uses this task as its listener, so onAnimationEnd below continues the
            // start-up once the cover is transparent.
            loadingLayout.animate()
            .setInterpolator(new AccelerateInterpolator())
            .setDuration(1000)
            .alpha(0)
            .setListener(this);
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

            // The clock starts as soon as the cover is fully transparent, even though the cover is
            // only set to GONE 500 ms later.
            resumeGame();

            new CountDownTimer(500, 100) {
                public void onTick(long millisUntilFinished) { }

                public void onFinish() {
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.GONE);
                    }

                }
            }.start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
