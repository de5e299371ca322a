/*
 * Sets up process-wide state when the app starts and keeps it in public static fields that
 * activities and adapters read and write directly. onCreate reads the screen metrics, opens the
 * shared preferences and configures the image loader. It then restores the sound setting, checks
 * the advertised app's package name, and applies values from SettingsParser to the hint count,
 * in-app unlocks, ad spacing, reward hints and game mode. Sounds load on a separate thread, and
 * the largest grid size is picked from the screen diagonal. Static values last only as long as the
 * process, except what is written to preferences.
 */
package com.renrimex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.renrimex.customComponents.AppRaterDialog;
import com.renrimex.model.GameMode;
import com.renrimex.model.LevelProgress;
import com.renrimex.model.PuzzleData;
import com.renrimex.model.PuzzleRecord;
import com.renrimex.model.Size;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.AppUtils;
import com.renrimex.util.SoundManager;
import com.kovacnicaCmsLibrary.util.CmsUtils;

import java.io.File;
import java.util.ArrayList;

public class UIApplication extends Application {

	/**
	 * Opened in onCreate under the name shared_prefs and null until then, so every reader must run
	 * after application start.
	 */
	public static SharedPreferences preferences;
	public static SharedPreferences.Editor preferencesEditor;
	
	/**
	 * Slot index into puzzles of the last tapped tile; PuzzleAdapter sets it from the row's
	 * Size.height before checking whether the puzzle is locked.
	 */
	public static int lastSelectedPuzzleId = 0;
	
	public static int[] moveCounts = new int[2];
	public static boolean solvedScreenPending = false;
	
	public static long[] timestamps = new long[2];
	
	public static boolean soundOn = true;
	
	/*
	 * Broj sacuvanih hintova, cita se iz shared preferences
	 */
	public static int hintCount;
	
	public static boolean rewardedVideoShowing = false;
	
	/*
	 * Izabrani tab prodavnice: true hintovi, false slagalice
	 */
	public static boolean shopHintsTabSelected = true;
	
	/*
	 * Da li pokazujemo reklame naše master aplikacije
	 */
	public static boolean masterAppAdEnabled = false;
	
	/*
	 * Da li je kategorija iz settings-a prazna
	 */
	public static boolean masterAppEmpty;
	
	/*
	 * Koja je kategorija trenutno izabrana
	 */
	public static String selectedCategory;
	
	/*
	 * Koja je slagalica izabrana za jigsaw i slide mod, za combination se koriste
	 * stavke sa intenta. Ova stavka se u sharedPreferences upisuje kao serijalizovan string.
	 */
	public static PuzzleRecord selectedPuzzle;
	
	public static boolean pushNotificationsOn = true;
	
	public static ArrayList<PuzzleData> categories;
	public static ArrayList<Size> puzzleItems;
	
	/**
	 * PuzzleAdapter indexes this list with the Size.height of each puzzle row, so every such
	 * height must be a valid index here.
	 */
	public static ArrayList<LevelProgress> puzzles;
	
	/*
	 * Trenutno selektovana stavka liste slagalica
	 */
	public static LevelProgress selectedPuzzleItem;
	
	/*
	 * Ovo predstavlja stanje: slide, jigsaw ili combination
	 */
	public static GameMode puzzleMode;
	
	/*
	 * Reference na nase resurse
	 */
	public static Resources appResources;
	
	public static Bitmap cachedBitmap;
	
	public static Bitmap cachedBitmapSecond;
	
	public static int puzzleDimension;
	
	/*
	 * Sirina ekrana
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Stays at 300 only until onCreate replaces it with a fifth of the screen width.
	 */
	public static int thumbnailSize = 300;
	public static int gridSpacing = 1;
	public static double screenInches;
	
	public static ImageSize puzzleImageSize;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("puzzle_logic", "Application -> onCreate() is called");
		
		// Builds the full puzzle list query as the base URL, then the package name, then the
		// version parameter, so the base string must end where the identity value belongs.
		AppConstants.puzzleListUrl += getPackageName() + AppConstants.versionQuery;
		
		preferences = getSharedPreferences("shared_prefs", MODE_PRIVATE);
	    preferencesEditor = preferences.edit();
	    
	    screenWidth = getResources().getDisplayMetrics().widthPixels;
	    screenHeight = getResources().getDisplayMetrics().heightPixels;
	    // Worked example for a screen 1080 px wide: the thumbnail is 1080 / 5.0 = 216, and the
	    // integer spacing is 1080 * 5 / 115 = 5400 / 115 = 46.
	    thumbnailSize = Math.round(screenWidth / 5.0F);
	    gridSpacing = screenWidth * 5 / 115;
	    
	    screenInches = AppRaterDialog.getScreenDiagonalInches(getApplicationContext());
	    
	    // Must run before any displayImage call, so it happens here, before any activity binds
	    // images.
	    initImageLoader(getApplicationContext());
	    
		  /*
		   * Resursi aplikacije
		   */
		  appResources = getResources();
		  soundOn = preferences.getBoolean("soundOn", true);
		  // Applies the stored flag to SoundManager so the first sounds follow the saved choice;
		  // sound is on when nothing was saved.
		  SoundManager.getInstance(this).setSoundEnabled(soundOn);
		  
		  /*
		   * Provera package name-a master aplikacije koju reklamiramo
		   */
		  if(!getString(R.string.masterAppAdPackageName).equalsIgnoreCase("")) {
			  // Only a value that starts with com. turns the master app ad on. Any other non-empty
			  // value turns it off and, outside release mode, shows a warning toast.
			  if(getString(R.string.masterAppAdPackageName).startsWith("com.")) {
				  masterAppAdEnabled = true;
			  }
			  
			  else {
				  if (!CmsUtils.isReleaseMode(getApplicationContext())) {
					  showToast("<big><b>Package name master app koju reklamiramo nije lepo upisan, mora da bude formata com.NekiPacgageName</b></big>");
				  }
				  
				  masterAppAdEnabled = false;
				  
			  }
		  }
		  
		  else masterAppAdEnabled = false;
		  
		  // SettingsParser's static fields are read only after loadSettings returns a positive
		  // result. On zero or less, none of the values below are applied: hintCount stays 0,
		  // puzzleMode stays null, and a warning toast is shown instead.
		  int loadResult = new SettingsParser().loadSettings(getApplicationContext());
		  if(loadResult > 0) {
			  // A saved hint count takes precedence; startHints is used only when nothing has been
			  // stored yet.
			  hintCount = preferences.getInt("numOfHints", SettingsParser.startHints);
			  
			  masterAppEmpty = SettingsParser.category.equalsIgnoreCase("");
			  
			  // The enableInApps resource must read YES, in any letter case, before the unlock
			  // count from the settings applies; otherwise in-app unlocking is 0, which means off.
			  if(getString(R.string.enableInApps).equalsIgnoreCase("YES")) {
				  AppConstants.inAppsEnabled = SettingsParser.unlockedPuzzles;
			  } else {
				  AppConstants.inAppsEnabled = 0;
			  }
			  
			  AppConstants.nativeAdsRowsSkipper = getResources().getInteger(R.integer.nativeAdsRowsSkipper);
			  
			  AppConstants.adRewardHints = SettingsParser.bonusHints;
			  
			  /*
			   * Combination znaci da su aktivni i slide i jigsaw
			   */
			  if(SettingsParser.slide.equalsIgnoreCase("YES") && SettingsParser.jigsaw.equalsIgnoreCase("YES")) {
				  puzzleMode = GameMode.COMBINATION;
			  }
			  
			  else {
				  // If slide is YES and jigsaw is not, the mode is SLIDE; every other case falls
				  // to JIGSAW, including both being off.
				  if(SettingsParser.slide.equalsIgnoreCase("YES")) {
					  puzzleMode = GameMode.SLIDE;
				  }
				  
				  else {
					  puzzleMode = GameMode.JIGSAW;
				  }
			  }
		  }
		  
		  else showToast("<big><b>Proveri settings.xml, neki podatak nije upisan kako valja...</b></big>");
		

		
		/*
		 * Zvukove za igricu ucitavamo u posebnom thread-u
		 */
		Thread audioThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
			    // initialize has to come before loadSounds, and both run on this thread so the
			    // sound files are not decoded on the main thread during startup.
			    SoundManager.getInstance(getApplicationContext()).initialize(5);
			    SoundManager.getInstance(getApplicationContext()).loadSounds(
				    R.raw.click, R.raw.collect_reward, R.raw.forward,
				    R.raw.back, R.raw.popup_in, R.raw.popup_out, R.raw.reward_ready);
			}
		});
		
		audioThread.start();
		   
		   // A screen of 6.5 inches or more allows grids up to 12, while a smaller one is capped
		   // at 8; a 6.0 inch phone, for example, gets 8.
		   if (screenInches >= 6.5) {
		    	AppConstants.maxGridSize = 12; 
			}
		    
		    else {
		    	AppConstants.maxGridSize = 8;
		    }
		    
	}
	
	/**
	 * Created while the application is being constructed on the main thread, so reposted toasts
	 * run there.
	 */
	Handler handler = new Handler();
	Runnable toastRunnable;
	int toastRepeatCount = 0;
	
	/**
	 * Shows the toast at once and reposts itself every 3 seconds while the counter is below 3. The
	 * counter goes 0 to 1, 2 and 3 across the reposts, so a call from a zero counter shows the
	 * toast four times; the counter is an instance field shared by every call.
	 */
	private void showToast(final String msg) {
		toastRunnable = new Runnable() {
			
			@Override
			public void run() {
				// fromHtml renders the big and b tags inside the message.
				Toast.makeText(getApplicationContext(), Html.fromHtml(msg), Toast.LENGTH_LONG).show();
				
				if(toastRepeatCount < 3) {
					toastRepeatCount++;
					handler.postDelayed(this, 3000);
				}
			}
		};
		
		toastRunnable.run();
	}
	
	/**
	 * Called from onCreate before any activity exists. The resulting configuration goes to the
	 * same ImageLoader.getInstance() instance PuzzleAdapter binds images through.
	 */
	public static void initImageLoader(Context context) {
		// The false argument requests a cache directory without preferring external storage; the
		// second call uses the library default and becomes the reserve directory of the unlimited
		// disk cache.
		File cacheDir = StorageUtils.getCacheDirectory(context, false);
		File reserveCacheDir = StorageUtils.getCacheDirectory(context);
		
		UnlimitedDiskCache diskCache = new UnlimitedDiskCache(cacheDir, reserveCacheDir, DefaultConfigurationFactory.createFileNameGenerator());
		
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
		builder.threadPriority(5);
		builder.denyCacheImageMultipleSizesInMemory();
		// LIFO loads the most recent request first, which favours rows just scrolled into view;
		// the line above keeps only one decoded size per URI in memory.
		builder.tasksProcessingOrder(QueueProcessingType.LIFO);
		builder.diskCache(diskCache);
		// Debug logs are written only outside release mode.
		if (!CmsUtils.isReleaseMode(context)) {
			builder.writeDebugLogs();
		}
	
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(builder.build());
	}

}
