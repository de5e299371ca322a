/*
 * Sets up a puzzle before play: the player picks a grid size from 3 x 3 up to
 * AppConstants.maxGridSize and the screen shows a blurred preview, a grid overlay, the best time
 * and either Play or Resume/Restart. In onCreate the slide mode first builds grid PNGs on a
 * background task and then loads the puzzle image, while the jigsaw mode loads the image at once.
 * The loaded image goes into UIApplication.cachedBitmap, and startPuzzle needs it before it will
 * open PlaySlideActivity or PlayPuzzleActivity. The seek bar, onSelect and both load paths all end
 * in showDimension, which redraws the screen for the chosen size.
 */
package com.renrimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.drmanager.ads.AdManager;
import com.renrimex.customComponents.ActionCallback;
import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.customComponents.TickTimer;
import com.renrimex.model.GameMode;
import com.renrimex.model.LevelProgress;
import com.renrimex.model.PuzzleRecord;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.AppUtils;
import com.renrimex.util.BitmapResizer;
import com.renrimex.util.BitmapScaler;
import com.renrimex.util.ConnectivityUtils;
import com.renrimex.util.ObjectSerializer;
import com.renrimex.util.SoundManager;
import com.kovacnicaCmsLibrary.CmsActivity;
import com.kovacnicaCmsLibrary.CmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Registers itself as the static gameListener of both play activities, so they can call onSelect
 * back while this screen stays below them.
 */
public class LevelSetupActivity extends CmsActivity implements View.OnClickListener,
		ActionCallback {

	/**
	 * puzzleSizePx is the side in pixels of the square preview and overlay, and puzzleDimension is
	 * the grid side, kept between 3 and AppConstants.maxGridSize.
	 */
	int puzzleSizePx, puzzleDimension;
	ImageView previewImage, loadingView, schemaImage, statusImage, playButton,
			resumeButton, restartButton, leaderboardButton;
	TextView lastDimensionText, bestTimeText;
	RelativeLayout previewLayout, playPanel;
	LinearLayout resumeRestartLayout;
	SeekBar dimensionSeekBar;

	AlertDialog noInternetDialog;

	/**
	 * Bitmaps the image loader already holds in memory for the puzzle's imagePath; loadPreview
	 * uses the first one.
	 */
	List<Bitmap> previewBitmaps;

	/**
	 * Static, so whichever screen sets it gets told the puzzle id when a size is chosen or a game
	 * starts.
	 */
	public static DimensionListener dimensionListener;

	/**
	 * The busy flags ignore repeated taps until a timer or onResume clears them; backPressedOnce
	 * lets a later back press leave while the back ad is showing.
	 */
	boolean leaderboardBusy = false, playBusy = false, backPressedOnce = false;
	/**
	 * Makes sure the loading image fades out only once, on the first showDimension after content
	 * arrives.
	 */
	boolean schemaAnimated = false;

	String puzzleId = "";
	DisplayImageOptions thumbnailOptions;
	DisplayImageOptions schemaOptions;
	/**
	 * Slide-mode overlay owned by this activity; it is recycled each time a new size replaces it.
	 */
	Bitmap schemaBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_setup);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// bonusTime is in seconds and is multiplied by 1000 to get milliseconds, so 30 becomes
		// 30000.
		AdManager.getInstance().scheduleNotification(
				this,
				SettingsParser.bonusTime * 1000L,
				R.drawable.ic_launcher,
				getString(R.string.notificationTitle),
				getString(R.string.notificationMessage),
				getString(R.string.notificationMessage),
				R.raw.reward_ready);

		// Restores the selected puzzle from preferences when the static field is empty, such as
		// after the process was recreated; later lines read it without any null check.
		if (UIApplication.selectedPuzzle == null) {
			UIApplication.selectedPuzzle = (PuzzleRecord) ObjectSerializer
					.deserialize(UIApplication.preferences.getString(
							"currentSelectedPuzzleItem", null));
		}

		schemaAnimated = false;

		// Thumbnails are cached in memory as well, and loadPreview later looks for them there
		// before it downloads anything.
		thumbnailOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Schema images are cached only on disk and decoded at the exact target size.
		schemaOptions = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		SoundManager.getInstance(this).loadSounds(R.raw.use_hint,
				R.raw.no_hints, R.raw.puzzle_connect, R.raw.puzzle_drop,
				R.raw.puzzle_pickup, R.raw.puzzle_solved);

		// The intent extra wins; otherwise the id comes from the selected puzzle.
		puzzleId = getIntent().getStringExtra("puzzleID") != null ? getIntent()
				.getStringExtra("puzzleID") : String
						.valueOf(UIApplication.selectedPuzzle.puzzleId);

		loadingView = (ImageView) findViewById(R.id.imgLoading);
		previewImage = (ImageView) findViewById(R.id.imgPuzzlePreview);
		schemaImage = (ImageView) findViewById(R.id.imgPuzzleSchema);
		statusImage = (ImageView) findViewById(R.id.imgPuzzleStatus);
		dimensionSeekBar = (SeekBar) findViewById(R.id.seekBar);

		playButton = (ImageView) findViewById(R.id.btnPlay);
		playButton.setOnClickListener(this);
		restartButton = (ImageView) findViewById(R.id.btnRestart);
		restartButton.setOnClickListener(this);
		resumeButton = (ImageView) findViewById(R.id.btnResume);
		resumeButton.setOnClickListener(this);
		leaderboardButton = (ImageView) findViewById(R.id.btnLeaderboard);
		leaderboardButton.setOnClickListener(this);

		lastDimensionText = (TextView) findViewById(R.id.txtLastPlayedDimension);
		lastDimensionText.setTextColor(Color
				.parseColor("#" + SettingsParser.puzzleSizeTextColor));

		bestTimeText = (TextView) findViewById(R.id.txtBestTime);
		bestTimeText.setTextColor(Color
				.parseColor("#" + SettingsParser.timeTextColor));

		playPanel = (RelativeLayout) findViewById(R.id.rlPlay);
		previewLayout = (RelativeLayout) findViewById(R.id.rlPuzzlePreview);
		resumeRestartLayout = (LinearLayout) findViewById(R.id.llResumeRestart);

		PlayPuzzleActivity.gameListener = this;
		PlaySlideActivity.gameListener = this;

		puzzleDimension = UIApplication.preferences.getInt(
				"lastPuzzleDimensionPlayed", 4);

		// A stored slot above 0 overrides the saved size, since slot is the size minus 3; slot 0
		// (3 x 3) keeps the saved preference.
		if (UIApplication.selectedPuzzle.slot > 0) {
			puzzleDimension = UIApplication.selectedPuzzle.slot + 3;
		}

		UIApplication.puzzleDimension = puzzleDimension;

		UIApplication.preferencesEditor
				.putInt("lastPuzzleDimensionPlayed", puzzleDimension).apply();

		// Screens of 6 to under 10 inches use 85% of the width; other screens use 90% only when
		// the height is over 900 and at most 1280, otherwise 85%. A 5-inch screen 720 x 1280 gets
		// 720 * 90 / 100 = 648 px.
		if (UIApplication.screenInches >= 6.0 && UIApplication.screenInches < 10.0) {
			puzzleSizePx = UIApplication.screenWidth * 85 / 100;
		} else if (UIApplication.screenInches < 6.0 || UIApplication.screenInches >= 10.0) {
			if (UIApplication.screenHeight <= 900) {
				puzzleSizePx = UIApplication.screenWidth * 85 / 100;
			} else if (UIApplication.screenHeight > 900
					&& UIApplication.screenHeight <= 1280) {
				puzzleSizePx = UIApplication.screenWidth * 90 / 100;
			} else {
				puzzleSizePx = UIApplication.screenWidth * 85 / 100;
			}
		}

		UIApplication.puzzleImageSize = new ImageSize(puzzleSizePx, puzzleSizePx);

		previewImage.setLayoutParams(new RelativeLayout.LayoutParams(
				puzzleSizePx, puzzleSizePx));
		previewImage.setScaleType(ImageView.ScaleType.FIT_XY);

		schemaImage.setLayoutParams(new RelativeLayout.LayoutParams(
				puzzleSizePx, puzzleSizePx));

		// Retry runs loadPuzzleImage again, and both Cancel and a back-button cancel close the
		// screen, because play cannot start without the image.
		noInternetDialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.noInternetError))
				.setPositiveButton(
						getString(R.string.dialogRetry),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int id) {
								loadPuzzleImage();
							}
						})
				.setNegativeButton(getString(R.string.dialogCancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int id) {
								finish();
							}
						}).create();

		// Slide mode has to build its grid PNGs before loading the image; from Honeycomb on the
		// task runs on the thread pool so it does not wait behind other AsyncTasks.
		if (UIApplication.puzzleMode == GameMode.SLIDE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new SchemaLoadTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new SchemaLoadTask().execute();
			}
		} else {
			loadPuzzleImage();
		}

		// Set slider range and default selection
		dimensionSeekBar.setMax(AppConstants.maxGridSize - 3);
		// Progress 0 means 3 x 3; for a 6 x 6 grid the progress is 3.
		dimensionSeekBar.setProgress(puzzleDimension - 3);

		dimensionSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// With a step of 1 the rounding leaves progress unchanged; the new size is
						// progress + 3 and is saved at once as the last played size.
						int stepSize = 1;
						progress = stepSize * (Math.round(progress / stepSize));

						seekBar.setProgress(progress);

						puzzleDimension = progress + 3;

						UIApplication.puzzleDimension = puzzleDimension;

						UIApplication.preferencesEditor
								.putInt("lastPuzzleDimensionPlayed",
										puzzleDimension).apply();

						showDimension(puzzleDimension);
					}
				});

		noInternetDialog.setCanceledOnTouchOutside(false);
		noInternetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
	}

	/**
	 * Shows the full image blurred with radius 10 and scaled to puzzleSizePx, taken from memory
	 * when possible and downloaded otherwise; both routes then reveal the preview and call
	 * showDimension.
	 */
	private void loadPreview() {
		previewBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(UIApplication.selectedPuzzle.imagePath,
				ImageLoader.getInstance().getMemoryCache());

		if (previewBitmaps != null && previewBitmaps.size() > 0) {
			if (previewBitmaps.size() > 0) {
				previewImage.setImageBitmap(BitmapScaler.scaleBitmap(
						getApplicationContext(), AppUtils.blurBitmap(
								getApplicationContext(), previewBitmaps.get(0),
								10), puzzleSizePx, puzzleSizePx));

				previewLayout.setVisibility(View.VISIBLE);
				showDimension(puzzleDimension);
			}
		} else {
			// A failed load leaves the preview hidden and shows no error.
			ImageLoader.getInstance().loadImage(UIApplication.selectedPuzzle.imagePath,
					thumbnailOptions, new ImageLoadingListener() {

						boolean cached = false;
						View imageView;

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							imageView = view;

							cached = !MemoryCacheUtils.findCacheKeysForImageUri(
									imageUri, ImageLoader.getInstance().getMemoryCache()).isEmpty();

							if (!cached) {
								File cachedFileURL = DiskCacheUtils.findInCache(
										imageUri,
										ImageLoader.getInstance().getDiskCache());

								if (cachedFileURL != null) {
									cached = cachedFileURL.exists();
								}
							}
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							previewImage.setImageBitmap(BitmapScaler
									.scaleBitmap(getApplicationContext(), AppUtils
											.blurBitmap(getApplicationContext(),
													loadedImage, 10), puzzleSizePx,
													puzzleSizePx));

							previewLayout.setVisibility(View.VISIBLE);
							showDimension(puzzleDimension);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
		}
	}

	/**
	 * Loads the thumbnail at puzzleImageSize and stores it in UIApplication.cachedBitmap, the
	 * image startPuzzle checks, then loads the preview; on failure it shows the retry dialog
	 * unless that dialog is already up.
	 */
	void loadPuzzleImage() {

		ImageLoader.getInstance().loadImage(
				UIApplication.selectedPuzzle.thumbPath,
				UIApplication.puzzleImageSize, schemaOptions,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View arg1) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						UIApplication.cachedBitmap = loadedImage;

						loadPreview();
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());

						if (noInternetDialog != null) {
							// Keeps a second failure from stacking another dialog on top of the
							// first.
							if (!noInternetDialog.isShowing()) {
								noInternetDialog.show();
							}
						}
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Coming back from the leaderboard unlocks its button, and the listeners are set again so
		// this instance gets the callbacks.
		leaderboardBusy = false;

		PlayPuzzleActivity.gameListener = this;
		PlaySlideActivity.gameListener = this;
	}

	/**
	 * Tiles the glow drawable in a dimension x dimension grid on a square ARGB bitmap whose side
	 * is imgWidth rounded to a multiple of dimension. For 1000 px and dimension 3 the remainder is
	 * 1, and 1001 is not divisible, so the side shrinks to 999 with 333 px tiles. For 1000 and 6,
	 * the remainder 4 gives 1004, which is not divisible, so the side is 996 with 166 px tiles.
	 */
	private Bitmap createGlowBitmap(Context context, int dimension, int imgWidth) {
		Bitmap glowBitmap;
		int tileSize = 0;

		// Calculate initial backgroundRect size
		int backgroundRectSize = imgWidth;

		// Remainder of backgroundRectSize/dimension
		int remainder = backgroundRectSize % dimension;

		// Grow by the remainder if that keeps the size divisible
		// by dimension, otherwise shrink by it
		if ((backgroundRectSize + remainder) % dimension != 0) {
			remainder *= -1;
		}

		// Final backgroundRect size
		backgroundRectSize += remainder;

		tileSize = backgroundRectSize / dimension;

		glowBitmap = Bitmap.createBitmap(backgroundRectSize, backgroundRectSize,
				Bitmap.Config.ARGB_8888);

		// The drawable is decoded near the tile size and then scaled to exactly tileSize, so the
		// tiles meet with no gaps.
		Bitmap tile = BitmapResizer.decodeResource(context.getResources(),
				R.drawable.glow, tileSize, tileSize, BitmapResizer.ScaleMode.FIT);
		tile = BitmapResizer.createScaledBitmap(tile, tileSize, tileSize, BitmapResizer.ScaleMode.FIT);

		final Canvas canvas = new Canvas(glowBitmap);

		for (int row = 0; row < dimension; row++) { // Draw
													// rows
			for (int col = 0; col < dimension; col++) { // Draw
														// columns
				canvas.drawBitmap(tile, col * tileSize, row * tileSize, null);
			}
		}

		// The tile's pixels are already drawn into glowBitmap, so it can be released here.
		tile.recycle();

		return glowBitmap;
	}

	/**
	 * Writes schema_<dimension>.png under files/slide_schemas only when it is missing, so existing
	 * files are kept and never redrawn at a new width. IO errors are rethrown unchecked and end
	 * the background task.
	 */
	void saveSchemaPng(Context context, int dimension, int imgWidth) {
		File file;
		String schemaBaseDir = context.getFilesDir() + "/slide_schemas";

		try {
			file = new File(schemaBaseDir, "schema_" + dimension + ".png");

			if (!file.exists()) {
				File baseFolder = new File(schemaBaseDir);
				baseFolder.mkdirs();

				file.createNewFile();
				FileOutputStream fOut = new FileOutputStream(file);

				Bitmap glowBitmap = createGlowBitmap(context, dimension, imgWidth);
				glowBitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
				fOut.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Redraws the screen for one size: the size label, the best time, the overlay and the buttons.
	 * dimension - 3 indexes the per-size arrays, so the value must be between 3 and maxGridSize.
	 */
	private void showDimension(int dimension) {
		lastDimensionText.setText(String.format("%d x %d", dimension, dimension));

		// The Chronometer is used only to format milliseconds: with its base set to now minus the
		// time, its text shows that span, so 75000 ms reads 01:15.
		Chronometer timeText = new Chronometer(this);

		// Long.MAX_VALUE marks a size with no best time, and then the stored time for that size is
		// shown instead.
		if (UIApplication.selectedPuzzle.bestTimes[dimension - 3] < Long.MAX_VALUE) {
			timeText.setBase(SystemClock.elapsedRealtime()
					- UIApplication.selectedPuzzle.bestTimes[dimension - 3]);
		} else {
			timeText.setBase(SystemClock.elapsedRealtime()
					- UIApplication.selectedPuzzle.times[dimension - 3]);
		}

		bestTimeText.setText(timeText.getText().toString());

		if (UIApplication.puzzleMode == GameMode.JIGSAW) {
			int id = getResources().getIdentifier(
					"schema_" + dimension, "drawable", getPackageName());

			ImageLoader.getInstance().loadImage("drawable://" + id,
					UIApplication.puzzleImageSize, schemaOptions, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View arg1) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View arg1,
						Bitmap loadedImg) {
					schemaImage.setImageBitmap(loadedImg);

					if (!schemaAnimated) {
						schemaAnimated = true;

						AlphaAnimation fadeOutAnimation = new AlphaAnimation(
								1.0f, 0.0f);
						fadeOutAnimation.setDuration(500);

						loadingView.startAnimation(fadeOutAnimation);
						fadeOutAnimation
						.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(
									Animation arg0) {
							}

							@Override
							public void onAnimationRepeat(
									Animation arg0) {
							}

							@Override
							public void onAnimationEnd(
									Animation arg0) {
								loadingView.setVisibility(View.GONE);
							}
						});
					}
				}
			});
		} else {
			// In slide mode the first call only fades out the loading view, since SchemaLoadTask
			// has already set the overlay; later calls load the overlay for the new size.
			if (!schemaAnimated) {
				schemaAnimated = true;

				AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f,
						0.0f);
				fadeOutAnimation.setDuration(500);

				loadingView.startAnimation(fadeOutAnimation);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						loadingView.setVisibility(View.GONE);
					}
				});
			} else {
				if (schemaBitmap != null) {
					if (!schemaBitmap.isRecycled()) {
						schemaBitmap.recycle();
					}
					schemaBitmap = null;
				}

				// Falls back to drawing the grid in memory when the PNG is missing or cannot be
				// decoded.
				schemaBitmap = BitmapFactory.decodeFile(getFilesDir()
						+ "/slide_schemas/schema_"
						+ dimension
						+ ".png");

				if (schemaBitmap == null) {
					schemaBitmap = createGlowBitmap(
							getApplicationContext(), dimension,
							puzzleSizePx);
				}

				schemaImage.setImageBitmap(schemaBitmap);
			}
		}

		// moves values 4 and 7 show the Play panel with the play or the solved image; any other
		// value shows Resume and Restart with the pause image.
		if (UIApplication.selectedPuzzle.moves[dimension - 3] == 4
				|| UIApplication.selectedPuzzle.moves[dimension - 3] == 7) {
			resumeRestartLayout.setVisibility(View.GONE);
			playPanel.setVisibility(View.VISIBLE);
			if (UIApplication.selectedPuzzle.moves[dimension - 3] == 7) {
				statusImage.setImageResource(R.drawable.puzzle_solved);
			} else {
				statusImage.setImageResource(R.drawable.puzzle_play);
			}
		} else {
			resumeRestartLayout.setVisibility(View.VISIBLE);
			playPanel.setVisibility(View.GONE);
			statusImage.setImageResource(R.drawable.pause_btn);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeaderboard:
			if (!leaderboardBusy) {
				leaderboardBusy = true;

				SoundManager.getInstance(this).playSounds(R.raw.click);

				// Before the leaderboard opens, a blurred capture of this screen is kept in
				// ChangeNameDialog.blurredBitmap, and the new screen starts 150 ms later. Offline,
				// a toast is shown and the button unlocks after 2 seconds.
				if (ConnectivityUtils.isNetworkAvailable(getApplicationContext())) {
					View view = AppUtils.getContentView(this);

					if (view != null) {
						ChangeNameDialog.blurredBitmap = AppUtils.captureView(view);
						if (ChangeNameDialog.blurredBitmap != null) {
							ChangeNameDialog.blurredBitmap = AppUtils
									.blurBitmap(getApplicationContext(),
											ChangeNameDialog.blurredBitmap, 20);
						}
					}

					new TickTimer(150, 10) {

						@Override
						public void onTick(long arg0) {
						}

						@Override
						public void onFinish() {
							startActivity(new Intent(LevelSetupActivity.this,
									LeaderboardActivity.class));
						}
					}.start();
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.noInternetError),
							Toast.LENGTH_SHORT).show();
					new TickTimer(2000, 1000) {

						@Override
						public void onTick(long arg0) {
						}

						@Override
						public void onFinish() {
							leaderboardBusy = false;
						}
					}.start();
				}
			}
			break;
		// Play and Restart both start a game with mode 100, and Resume uses 101; each button stays
		// locked for one second so a double tap cannot open two games.
		case R.id.btnPlay:
		case R.id.btnRestart:
			if (!playBusy) {
				playBusy = true;
				startPuzzle(100);

				new CountDownTimer(1000, 100) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						playBusy = false;
					}
				}.start();
			}
			break;
		case R.id.btnResume:
			if (!playBusy) {
				playBusy = true;
				startPuzzle(101);

				new CountDownTimer(1000, 100) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						playBusy = false;
					}
				}.start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing but show the retry dialog until loadPuzzleImage has filled cachedBitmap.
	 * Otherwise it stores the chosen size as the slot, updates progress, tells dimensionListener,
	 * and opens the play activity for the current mode with the size, id and game mode as extras.
	 */
	private void startPuzzle(int gameMode) {
		if (UIApplication.cachedBitmap != null) {

			SoundManager.getInstance(this).playSounds(R.raw.click);

			if (UIApplication.selectedPuzzle != null) {
				UIApplication.selectedPuzzle.slot = puzzleDimension - 3;
				UIApplication.selectedPuzzle.updateProgress(UIApplication.selectedPuzzle.slot,
						6, 0L, UIApplication.puzzleMode);
			}

			// When there is no list item, it is only restored from preferences here and is not
			// saved on this call.
			if (UIApplication.selectedPuzzleItem != null) {
				UIApplication.selectedPuzzleItem.save(
						4, UIApplication.selectedPuzzle.slot, 6);
			} else {
				UIApplication.selectedPuzzleItem = (LevelProgress) ObjectSerializer
						.deserialize(UIApplication.preferences.getString(
								"currentSelectedListItem", null));
			}

			if (dimensionListener != null) {
				dimensionListener
				.onDimensionChanged(UIApplication.selectedPuzzle.puzzleId);
			}

			Intent puzzleIntent = new Intent(this,
					UIApplication.puzzleMode == GameMode.SLIDE ?
							PlaySlideActivity.class : PlayPuzzleActivity.class);

			puzzleIntent.putExtra("puzzleDimension", puzzleDimension);
			puzzleIntent.putExtra("puzzleID", puzzleId);
			puzzleIntent.putExtra("puzzleGameMode", gameMode);

			startActivityForResult(puzzleIntent, 11);
			AppUtils.transitionForward(this);
		} else {
			if (noInternetDialog != null) {
				if (!noInternetDialog.isShowing()) {
					noInternetDialog.show();
				}
			}
		}
	}

	/**
	 * Tells another screen which puzzle was just set up or resized.
	 */
	public interface DimensionListener {
		public void onDimensionChanged(int puzzleId);
	}

	/**
	 * Called by the play activities through gameListener to show a size's state again, such as
	 * after a game ends.
	 */
	@Override
	public void onSelect(int dimension) {
		// dimension must be 3..maxGridSize.
		showDimension(dimension);

		if (dimensionListener != null) {
			dimensionListener
					.onDimensionChanged(UIApplication.selectedPuzzle.puzzleId);
		}
	}

	@Override
	public void onBoardReady() {
	}

	@Override
	public void onPuzzleCompleted() {
	}

	@Override
	public void loadBannerAd(String location) {
		// Banners load only on screens taller than 480 px.
		if (UIApplication.screenHeight > 480) {
			AppUtils.loadCmsBanner(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder), location);
		}
	}

	@Override
	public void onAdFailedToLoad(String location) {
		super.onAdFailedToLoad(location);
		// When a banner fails, its holder is hidden so it takes no space.
		if (location
				.equalsIgnoreCase(getString(R.string.cms_banner))) {
			findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
		}
	}

	/**
	 * Makes sure the grid PNGs exist and then shows the one for the current size. When the current
	 * size's file is missing it tries to write every size from 3 to maxGridSize, and saveSchemaPng
	 * skips files that already exist. onPostExecute runs on the UI thread and starts
	 * loadPuzzleImage only after the overlay is set.
	 */
	private class SchemaLoadTask extends
	AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			File schemaFile;
			String schemaPath = getApplicationContext().getFilesDir()
					+ "/slide_schemas";

			schemaFile = new File(schemaPath, "schema_"
					+ puzzleDimension
					+ ".png");

			if (!schemaFile.exists()) {
				for (int dimension = 3; dimension <= AppConstants.maxGridSize; dimension++) {
					saveSchemaPng(getApplicationContext(), dimension,
							puzzleSizePx);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (schemaBitmap != null) {
				if (!schemaBitmap.isRecycled()) {
					schemaBitmap.recycle();
				}
				schemaBitmap = null;
			}

			schemaBitmap = BitmapFactory.decodeFile(getFilesDir()
					+ "/slide_schemas/schema_"
					+ puzzleDimension
					+ ".png");

			if (schemaBitmap == null) {
				schemaBitmap = createGlowBitmap(getApplicationContext(),
						puzzleDimension, puzzleSizePx);
			}

			schemaImage.setImageBitmap(schemaBitmap);

			loadPuzzleImage();
		}
	}

	@Override
	public void onRewardEarned() {
		// Grants AppConstants.adRewardHints hints and clears the rewarded-video flag.
		AppUtils.addHintsReward(this, true, AppConstants.adRewardHints);

		UIApplication.rewardedVideoShowing = false;
	}

	@Override
	public void onBackPressed() {
		// Stops pending image loads so their callbacks do not touch this screen after it closes.
		ImageLoader.getInstance().stop();
		// The first press tries to show the back ad and leaves at once if none is shown; if it is
		// shown, onAdClosed leaves when it closes, or a later press leaves while it is still up.
		if (CmsManager.isAdShowing()) {
			if (backPressedOnce) {
				finish();
			}
		} else {
			backPressedOnce = true;
			if (!CmsManager.showAd(this,
					getString(R.string.cms_back))) {
				finish();
			}
		}
	}

	@Override
	public void onAdClosed(String title) {
		if (title
				.equalsIgnoreCase(getString(R.string.cms_back))) {
			finish();
		}
	}

	/**
	 * Every way out of the screen, whether dialog, back button or ad, goes through here, so the
	 * back transition is always applied.
	 */
	@Override
	public void finish() {
		super.finish();
		AppUtils.transitionBack(this);
	}
}
