/*
 * Shows the top scores of one leaderboard, chosen by game mode and puzzle dimension, and first
 * submits the player's best time for that dimension when one exists. onCreate computes levelId and
 * starts the LeaderboardClient, and its callbacks then run as a chain. onInitialized either asks
 * for a name, when no "registerUser" preference exists, or submits or loads scores.
 * onScoreSubmitted loads scores, and onScoresLoaded fills the list and a pinned row for the local
 * user. The name dialog reports back through onNameChanged and onUserNameChanged, which continue
 * the same chain. A time is sent as a score of 100000000 minus its seconds, so a shorter time
 * gives a larger score.
 */
package com.renrimex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import me.grantland.widget.AutofitTextView;
import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.customComponents.ChangeNameDialog.NameChangeListener;
import com.renrimex.customComponents.TickTimer;
import com.renrimex.adapter.BottomSpacingDecoration;
import com.renrimex.model.GameMode;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.AppUtils;
import com.kovacnicaCmsLibrary.CmsActivity;
import com.leaderboard.LeaderboardClient;
import com.leaderboard.model.LeaderboardEntry;

import java.util.ArrayList;

public class LeaderboardActivity extends CmsActivity implements LeaderboardClient.Listener, NameChangeListener {

    @SuppressWarnings("unchecked")
    class LeaderboardAdapter extends RecyclerView.Adapter {

        class ItemViewHolder extends RecyclerView.ViewHolder {

            AutofitTextView positionView, nameView, bestTimeView;
            RelativeLayout rootLayout;

            public ItemViewHolder(View itemView) {
                super(itemView);

                positionView = (AutofitTextView) itemView.findViewById(R.id.txtUserPosition);
                nameView = (AutofitTextView) itemView.findViewById(R.id.txtUserName);
                bestTimeView = (AutofitTextView) itemView.findViewById(R.id.txtUserBestTime);
                rootLayout = (RelativeLayout) itemView.findViewById(R.id.rlLeaderBordItemRoot);
            }
        }

        Activity activity;
        LayoutInflater inflater;
        ArrayList<?> entries;
        Chronometer timer;

        public LeaderboardAdapter(Activity activity, ArrayList<LeaderboardEntry> users) {
            super();

            this.activity = activity;
            inflater = LayoutInflater.from(activity);
            entries = users;

            timer = new Chronometer(this.activity);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            bindItemView((ItemViewHolder) holder, position);
        }

        public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(inflater.inflate(R.layout.leaderboard_item, parent, false));
        }

        public void bindItemView(final ItemViewHolder holder, int position) {

            LeaderboardEntry entry = (LeaderboardEntry) entries.get(position);

            holder.positionView.setText(entry.getPosition());

            try {
                // A name of maxNameLength characters or more is cut to its first maxNameLength
                // characters plus "...", so a 16-character name with a limit of 14 shows 14
                // characters and then the dots.
                holder.nameView.setText(entry.getName().toString().length() >= maxNameLength ? (entry.getName().toString()
                        .substring(0, maxNameLength) + "...") : entry.getName().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On small phones, meaning under 6 inches and narrower than 720 px, names are set to
            // 16 sp.
            if (UIApplication.screenInches < 6 && UIApplication.screenWidth < 720)
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            // A null or empty score shows "no data". A score of 99999910 means 90 seconds, so the
            // base is set 90000 ms back and the text reads "01:30".
            if (entry.getScore() != null && !entry.getScore().equalsIgnoreCase("")) {

                // the score holds 100000000 minus the best time in seconds
                timer.setBase(
                        SystemClock.elapsedRealtime()
                                - (1000 * (100000000 - Integer.parseInt(entry.getScore()))));
                holder.bestTimeView.setText(timer.getText());
            } else
                holder.bestTimeView.setText("no data");

            // The colour settings are hex strings without the leading '#', which is added here; a
            // malformed value makes Color.parseColor throw.
            holder.bestTimeView.setTextColor(Color.parseColor("#"
                    + SettingsParser.leaderboardEntryScoreColor));
            holder.nameView.setTextColor(Color.parseColor("#"
                    + SettingsParser.leaderboardEntryNameColor));
            // Holders are recycled, so the default background and colours are set on every bind,
            // and the local user's row then overrides them.
            holder.rootLayout.setBackgroundResource(R.drawable.leaderboard_tab);
            holder.positionView.setTextColor(Color.parseColor("#"
                    + SettingsParser.leaderboardEntryRankColor));

            if (entry.isLocalUser()) {
                holder.rootLayout.setBackgroundResource(R.drawable.leaderboard_tab_green);
                holder.positionView.setTextColor(Color.parseColor("#"
                        + SettingsParser.leaderboardUserRankColor));
                holder.nameView.setTextColor(Color.parseColor("#"
                        + SettingsParser.leaderboardUserNameColor));
                holder.bestTimeView.setTextColor(Color.parseColor("#"
                        + SettingsParser.leaderboardUserScoreColor));
            }
        }

        @Override
        public int getItemCount() {

            // At most 100 rows are shown, however many entries there are.
            return entries.size() > 100 ? 100 : entries.size();

        }
    }

    /**
     * This is set when the progress dialog is cancelled. Every client callback checks it first, so
     * results that arrive after a cancel are ignored.
     */
    boolean cancelled;

    RelativeLayout localUserHolder;

    ImageView changeNameButton;

    RecyclerView leaderboardList;

    ProgressDialog progressDialog;

    LeaderboardClient apiClient;

    ArrayList<LeaderboardEntry> entries;
    LeaderboardEntry localUserEntry;

    int levelId;

    /**
     * onScoresLoaded can run more than once, for example after a rename; this flag keeps the
     * bottom spacing from being added again each time.
     */
    boolean decorationAdded = false;

    /**
     * onCreate sets this to 14 for screens under 9 inches and to 20 for larger ones.
     */
    int maxNameLength = 14;

    ChangeNameDialog nameDialog;

    TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_leaderboard);

        // On this screen the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The level id is puzzleDimension, multiplied by 10 for slide mode only when both modes are
        // enabled. Dimension 4 then gives 4 for jigsaw and 40 for slide.
        levelId = SettingsParser.slide.equalsIgnoreCase("YES")
                && SettingsParser.jigsaw.equalsIgnoreCase("YES")
                && UIApplication.puzzleMode == GameMode.SLIDE ? UIApplication.puzzleDimension * 10
                : UIApplication.puzzleDimension;
        maxNameLength = UIApplication.screenInches < 9 ? 14 : 20;

        titleView = (TextView) findViewById(R.id.txtLeaderBoardTitle);
        titleView.setTextColor(Color.parseColor("#" + SettingsParser.leaderboardTitleColor));

        localUserHolder = (RelativeLayout) findViewById(R.id.rlLocalUserHolder);

        changeNameButton = (ImageView) findViewById(R.id.btnChangeName);

        leaderboardList = (RecyclerView) findViewById(R.id.rvContent);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txtLoading));

        apiClient = new LeaderboardClient(this);
        apiClient.setListener(this);

        // The slide identity string is used in slide mode and the jigsaw one in every other mode;
        // each later submit or load repeats the same choice.
        apiClient.initialize(UIApplication.puzzleMode == GameMode.SLIDE ? getString(R.string.leaderBoardSlideIdentityID)
                        : getString(
                        R.string.leaderBoardIdentityID)
                ,
                new String[]{

                });

        // The progress dialog is shown only while the activity is not finishing; the same check
        // comes before each later show().
        if (!isFinishing())
            progressDialog.show();

        // The dialog's static listener points at this activity and is cleared in onDestroy.
        ChangeNameDialog.listener = this;
        changeNameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showNameDialog();
            }
        });

        // A touch outside the dialog does not close it, but a cancel with the back key sets
        // cancelled and finishes the screen.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                cancelled = true;
                finish();
            }
        });

    }

    @Override
    public void onBannerReady(String placementName) {
        AppUtils.loadCmsBanner(this, (RelativeLayout)findViewById(R.id.rlAdViewHolder), placementName);
    }

    /**
     * The progress dialog is closed so it does not cover the name dialog, which is created once
     * and then reused.
     */
    private void showNameDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (nameDialog == null)
            nameDialog = new ChangeNameDialog(this);

        if (nameDialog != null && !nameDialog.isShowing())
            nameDialog.show();
    }

    @Override
    public void onInitialized(boolean success) {

        if (!cancelled) {

            if (success) {

                // "registerUser" holds the name saved after a successful rename. If it is missing,
                // the user is asked for a name before anything is submitted.
                if (UIApplication.preferences.getString("registerUser", null) != null) {

                    if (!isFinishing() && progressDialog != null
                            && !progressDialog.isShowing())
                        progressDialog.show();

                    // bestTimes is indexed from dimension 3, so puzzleDimension must be at least 3. Only
                    // a best time below Long.MAX_VALUE is submitted; without one, scores are only
                    // loaded.
                    if (UIApplication.selectedPuzzle.bestTimes[UIApplication.puzzleDimension - 3] < Long.MAX_VALUE) {
                        if (!cancelled)
                            apiClient.submitScore(String.valueOf(levelId),
                                    String.valueOf(100000000 - (UIApplication.selectedPuzzle.bestTimes[UIApplication.puzzleDimension - 3]) / 1000),
                                    false,
                                    UIApplication.puzzleMode == GameMode.SLIDE ? getString(R.string.leaderBoardSlideIdentityID)
                                            : getString(
                                            R.string.leaderBoardIdentityID)
                            );
                    } else {
                        if (!cancelled)
                            apiClient.loadScores(String.valueOf(levelId),
                                    "alltime", UIApplication.puzzleMode == GameMode.SLIDE ? getString(R.string.leaderBoardSlideIdentityID)
                                            : getString(
                                            R.string.leaderBoardIdentityID));
                    }

                } else
                    showNameDialog();

            } else {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // If initialization fails, the screen shows a toast and closes.
                Toast.makeText(LeaderboardActivity.this,
                        getString(R.string.registerUserError),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }

    }

    @Override
    public void onScoresLoaded(boolean success, ArrayList<LeaderboardEntry> records) {
        if (!cancelled) {

            // Both a failed load and an empty result take the error branch below.
            if (success && records != null && records.size() > 0) {

                // The same list object is kept across reloads, so the adapter built below reads
                // whatever it holds.
                if (entries == null)
                    entries = new ArrayList<LeaderboardEntry>();
                else
                    entries.clear();

                entries.addAll(records);

                if (entries != null && entries.size() > 0
                        && entries.get(0).isLocalUser()) {

                    localUserEntry = entries.remove(0);
                }

                // A position of 0 or less, or no local user entry, means the local user is
                // unranked, so the pinned row is hidden.
                if (localUserEntry != null && Integer.parseInt(localUserEntry.getPosition()) > 0) {

                    View rowView = getLayoutInflater().inflate(
                            R.layout.leaderboard_item, null);

                    AutofitTextView position = (AutofitTextView) rowView
                            .findViewById(R.id.txtUserPosition);
                    AutofitTextView name = (AutofitTextView) rowView
                            .findViewById(R.id.txtUserName);
                    AutofitTextView bestTime = (AutofitTextView) rowView
                            .findViewById(R.id.txtUserBestTime);

                    position.setText(localUserEntry.getPosition());
                    position.setTextColor(Color.parseColor("#"
                            + SettingsParser.leaderboardUserRankColor));

                    name.setText(localUserEntry.getName().toString().length() >= maxNameLength ? localUserEntry.getName().toString()
                            .substring(0, maxNameLength) + "..." : localUserEntry.getName().toString());
                    name.setTextColor(Color
                            .parseColor("#"
                                    + SettingsParser.leaderboardUserNameColor));
                    if (UIApplication.screenInches < 6 && UIApplication.screenWidth < 720)
                        name.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                16);

                    // A new Chronometer formats the time using the same score-to-seconds
                    // conversion as the adapter.
                    Chronometer chronometer = new Chronometer(LeaderboardActivity.this);

                    chronometer.setBase(
                            SystemClock.elapsedRealtime()
                                    - (1000 * (100000000 - Integer.parseInt(localUserEntry
                                    .getScore()))));

                    bestTime.setText(chronometer.getText());

                    bestTime.setTextColor(Color
                            .parseColor("#"
                                    + SettingsParser.leaderboardUserScoreColor));

                    rowView
                            .findViewById(R.id.rlLeaderBordItemRoot)
                            .setBackgroundResource(R.drawable.leaderboard_tab_green);

                    // A reload replaces the pinned row of the previous load.
                    localUserHolder.removeAllViews();
                    localUserHolder.addView(rowView);
                    localUserHolder.setVisibility(View.VISIBLE);

                    // The row was inflated without a parent, so it has layout params only after
                    // addView above; they are the holder's RelativeLayout params, which the
                    // bottomMargin cast relies on. Screens of 6.5 inches or more get a 70 dp row
                    // at 80% of the screen width, so 864 px on a 1080 px screen.
                    if (UIApplication.screenInches >= 6.5) {
                        rowView.getLayoutParams().height = AppUtils.dpToPx(
                                70,
                                getApplicationContext());
                        rowView.getLayoutParams().width = 8 * UIApplication.screenWidth / 10;

                    } else {

                        rowView.getLayoutParams().height = (int) getResources()
                                .getDimension(R.dimen.headerHeight);

                        ((RelativeLayout.LayoutParams) rowView.getLayoutParams()).bottomMargin = AppUtils
                                .dpToPx(5, getApplicationContext());

                    }
                } else {
                    localUserHolder.setVisibility(View.GONE);
                }

                // Each load sets a new layout manager and a new adapter over the shared entries
                // list.
                leaderboardList.setLayoutManager(new LinearLayoutManager(
                        getApplicationContext(), LinearLayoutManager.VERTICAL,
                        false));
                leaderboardList.setHasFixedSize(true);
                if (!decorationAdded) {
                    decorationAdded = true;
                    leaderboardList
                            .addItemDecoration(new BottomSpacingDecoration(
                                    AppUtils.dpToPx(5,
                                            getApplicationContext())));
                }
                leaderboardList.setAdapter(new LeaderboardAdapter(
                        LeaderboardActivity.this, entries));

                // The list is narrowed to 80% of the screen width only on screens larger than 6.5
                // inches.
                if (UIApplication.screenInches > 6.5)
                    leaderboardList.getLayoutParams().width = (8 * UIApplication.screenWidth / 10);

                // The progress dialog is closed in the TickTimer's onFinish, not at once.
                new TickTimer(500, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                    }
                }.start();

            } else {

                Toast.makeText(LeaderboardActivity.this,
                        getString(R.string.loadingLeaderboardError),
                        Toast.LENGTH_SHORT).show();

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                finish();
            }
        }

    }

    @Override
    public void onScoreSubmitted(boolean success, String submitId) {
        if (!cancelled) {

            // After a successful submit, the same board is loaded again so the new score appears;
            // a failure shows a toast and closes the screen.
            if (success && apiClient != null) {

                apiClient.loadScores(String.valueOf(levelId),
                        "alltime", UIApplication.puzzleMode == GameMode.SLIDE ? getString(R.string.leaderBoardSlideIdentityID)
                                : getString(
                                R.string.leaderBoardIdentityID));
            } else {
                Toast.makeText(LeaderboardActivity.this,
                        getString(R.string.loadingLeaderboardError),
                        Toast.LENGTH_SHORT).show();

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                finish();
            }
        }

    }

    @Override
    public void onUserNameChanged(boolean success) {

        if (!cancelled) {

            if (success && apiClient != null) {

                // The name returned by the client is saved under "registerUser", which
                // onInitialized and onBackPressed check to decide whether the user is registered.
                UIApplication.preferencesEditor.putString("registerUser",
                        apiClient.getUserName()).apply();

                if (!isFinishing() && progressDialog != null && !progressDialog.isShowing())
                    progressDialog.show();
                // This makes the same choice as onInitialized: submit when a best time exists,
                // otherwise only load.
                if (UIApplication.selectedPuzzle.bestTimes[UIApplication.puzzleDimension - 3] < Long.MAX_VALUE) {

                    apiClient.submitScore(String.valueOf(
                            levelId),
                            String.valueOf(100000000
                                    - (UIApplication.selectedPuzzle.bestTimes[UIApplication.puzzleDimension - 3]) / 1000),
                            false,
                            UIApplication.puzzleMode == GameMode.SLIDE ? getString(R.string.leaderBoardSlideIdentityID)
                                    : getString(R.string.leaderBoardIdentityID)
                    );
                } else
                    apiClient.loadScores(String.valueOf(levelId),
                            "alltime", UIApplication.puzzleMode == GameMode.SLIDE ? getString(R.string.leaderBoardSlideIdentityID)
                                    : getString(
                                    R.string.leaderBoardIdentityID));

            } else {
                Toast.makeText(LeaderboardActivity.this,
                        getString(R.string.changeUserNameError),
                        Toast.LENGTH_SHORT).show();

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                finish();
            }
        }

    }

    /**
     * The dialog's new name goes to the client, and its result comes back through
     * onUserNameChanged.
     */
    @Override
    public void onNameChanged(String newName) {

        if (apiClient != null) {

            if (!isFinishing() && progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
            apiClient.changeUserName(newName);
        }
    }

    /**
     * Skipping the name dialog closes the whole screen.
     */
    @Override
    public void onSkip() {

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        finish();
    }

    @Override
    public void onBackPressed() {
        // With the name dialog open, a registered user only closes the dialog and stays on the
        // list. An unregistered user leaves the screen as well, because nothing has been loaded
        // for them yet.
        if (nameDialog != null && nameDialog.isShowing()) {
            if (UIApplication.preferences.getString("registerUser", null) != null) {
                nameDialog.dismiss();
            } else {
                nameDialog.dismiss();
                AppUtils.transitionBack(LeaderboardActivity.this);
                super.onBackPressed();
            }
        } else {
            AppUtils.transitionBack(LeaderboardActivity.this);
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The name dialog's static listener is released if it still points at this screen.
        if (ChangeNameDialog.listener == this)
            ChangeNameDialog.listener = null;
    }
}
