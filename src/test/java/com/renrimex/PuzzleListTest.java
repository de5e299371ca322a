/*
 * Robolectric tests that run MainActivity's category list and PuzzlesActivity's puzzle grid
 * against a local game server started before each test. They check where categories and puzzles
 * come from (the server, the XML cached in preferences, or bundled assets), what a tap starts, and
 * how buildPuzzleList places ad slots. Settings, UIApplication flags and AppConstants are static
 * and shared by all tests, so setUp saves the two settings and tearDown restores them and resets
 * the flags. The helpers wait on UI state instead of sleeping, and serverDown points both list
 * URLs at a port with nothing listening.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.gameserver.GameServer;
import com.kovacnicaCmsLibrary.model.CmsAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.renrimex.model.GameMode;
import com.renrimex.model.LevelProgress;
import com.renrimex.model.PuzzleRecord;
import com.renrimex.model.Size;
import com.renrimex.parsing.PuzzleListParser;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.ObjectSerializer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher's categories (game server, its cached copy, the bundled file) and a
 * category's puzzle grid (bundled pictures, then the server's), with the retry dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleListTest {

	/**
	 * Started for each test and stopped in tearDown; its baseUrl prefixes every expected server
	 * picture URI.
	 */
	GameServer server;
	/**
	 * The SettingsParser values at the start of the test, put back in tearDown because tests
	 * overwrite these statics.
	 */
	String slide, category;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		slide = SettingsParser.slide;
		category = SettingsParser.category;
		// showing() matches a view's bitmap against the memory cache for a URI, so clearing it
		// keeps bitmaps from an earlier test out of those checks.
		ImageLoader.getInstance().clearMemoryCache();
	}

	@After
	public void tearDown() {
		server.stop();
		SettingsParser.slide = slide;
		SettingsParser.category = category;
		// These three feed buildPuzzleList's ad slots;
		// gridPutsAnAdSlotAfterEachGroupAndKeepsRowsFull changes them, and other tests expect
		// grids without those slots.
		UIApplication.masterAppEmpty = true;
		UIApplication.masterAppAdEnabled = false;
		AppConstants.inAppsEnabled = 0;
	}

	@Test
	public void categoryTapOpensItsPuzzleGridAndAPuzzleTapOpensTheNextScreen() throws Exception {
		// Saved progress for one bundled puzzle and one server puzzle; only these two items get a
		// badge below, and nature_01 stays blank.
		UIApplication.preferences.edit().putString("nature_02.jpg", "4|2|6").putString("server_nature_1", "4|5|7").commit();
		RecyclerView categories = launcher();
		// The second category row, which the intent shows to be nature.
		categories.getChildAt(1).findViewById(R.id.rlCategoryItemRoot).performClick();
		Intent toList = shadowOf((MainActivity) categories.getContext()).getNextStartedActivity();
		assertEquals(PuzzlesActivity.class.getName(), toList.getComponent().getClassName());
		assertEquals("nature", toList.getStringExtra("selectedCategory"));

		PuzzlesActivity list = Robolectric.buildActivity(PuzzlesActivity.class, toList).setup().get();
		// Four items, two bundled pictures and then two server pictures, in three columns.
		RecyclerView grid = grid(list, 4);
		assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
		// grid() saw each picture loaded; these are the bundled ones (icon file or picture), then the server's icons
		String base = server.baseUrl() + "/pictures/";
		// Each puzzleItems entry's height indexes UIApplication.puzzles, whose title holds the
		// picture URI the item loads.
		String pictures = "";
		for (Size s : UIApplication.puzzleItems)
			pictures += UIApplication.puzzles.get(s.height).title + " ";
		assertEquals("assets://internal_puzzles/nature_01.jpg assets://internal_puzzles/nature_02.jpg " + base + "nature_1_icon.jpg "
				+ base + "nature_2_icon.jpg ", pictures);
		// Loading the grid cached the category's puzzle XML under "<category>_puzzle_xml".
		assertTrue(UIApplication.preferences.getString("nature_puzzle_xml", "").contains("server_nature_2"));
		// An empty badge means the status holder is hidden because the puzzle has no saved
		// progress.
		assertEquals("", badge(grid, 0));
		assertEquals("5x5", badge(grid, 1));
		assertEquals("8x8", badge(grid, 2));

		// Both modes: the mode chooser, with the puzzle in the extras
		grid.getChildAt(0).findViewById(R.id.rlPuzzleItemRoot).performClick();
		// The started intent carries the puzzle's name, its id as a string, and its icon and image
		// URIs.
		Intent toMode = shadowOf(list).getNextStartedActivity();
		assertEquals(ChoosePuzzleModeActivity.class.getName(), toMode.getComponent().getClassName());
		assertEquals("nature_01.jpg", toMode.getStringExtra("puzzleName"));
		assertEquals("0", toMode.getStringExtra("puzzleID"));
		assertEquals("assets://internal_puzzles/nature_01.jpg", toMode.getStringExtra("puzzleIcon"));
		assertEquals("assets://internal_puzzles/nature_01.jpg", toMode.getStringExtra("puzzleImage"));

		// Jigsaw only: straight to level setup, the puzzle set and saved
		SettingsParser.slide = "NO";
		// Child 3 is the second server puzzle; it gets id 3 because the two bundled pictures take
		// 0 and 1.
		grid.getChildAt(3).findViewById(R.id.rlPuzzleItemRoot).performClick();
		Intent toSetup = shadowOf(list).getNextStartedActivity();
		assertEquals(LevelSetupActivity.class.getName(), toSetup.getComponent().getClassName());
		assertEquals(GameMode.JIGSAW, UIApplication.puzzleMode);
		// The selection is also stored serialized in preferences, and both copies must match.
		PuzzleRecord saved = (PuzzleRecord) ObjectSerializer.deserialize(UIApplication.preferences.getString("currentSelectedPuzzleItem", null));
		for (PuzzleRecord record : new PuzzleRecord[] { UIApplication.selectedPuzzle, saved }) {
			assertEquals(3, record.puzzleId);
			assertEquals("server_nature_2", record.name);
			assertEquals(base + "nature_2_icon.jpg", record.imagePath);
			assertEquals(base + "nature_2.jpg", record.thumbPath);
		}
	}

	@Test
	public void withACategoryInSettingsTheLauncherOpensItsList() throws Exception {
		// With a category in settings and a master app present, the launcher starts that
		// category's list and finishes itself.
		SettingsParser.category = "animals";
		UIApplication.masterAppEmpty = false;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		PuzzlesActivity list = Robolectric.buildActivity(PuzzlesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		grid(list, 4);
		assertEquals("animals_01.jpg animals_02.jpg server_animals_1 server_animals_2 ", names());
		// Once the grid is shown, the loading container is gone.
		assertEquals(View.GONE, list.findViewById(R.id.loadingContainerR).getVisibility());
	}

	@Test
	public void categoriesComeFromTheCacheWhenTheServerIsDownElseFromTheBundledFile() throws Exception {
		// The first launch reaches the server and caches the category XML under "categories_xml".
		launcher();
		String cached = UIApplication.preferences.getString("categories_xml", null);
		serverDown(); // the cached copy's pictures are still served
		RecyclerView categories = launcher();
		assertTrue(shows((ImageView) categories.getChildAt(0).findViewById(R.id.imgCategory), server.baseUrl() + "/pictures/animals_1.jpg"));
		// A failed fetch leaves the cached copy unchanged.
		assertEquals(cached, UIApplication.preferences.getString("categories_xml", null));

		// Clearing preferences drops the cache, so the launcher falls back to the bundled file
		// with asset pictures.
		UIApplication.preferences.edit().clear().commit();
		categories = launcher();
		assertTrue(shows((ImageView) categories.getChildAt(1).findViewById(R.id.imgCategory), "assets://categories/nature.jpg"));
		assertEquals("Nature", ((TextView) categories.getChildAt(1).findViewById(R.id.txtCategoryTitle)).getText().toString());
	}

	@Test
	public void categoriesFetchedAgainAfterAnEmptyAnswerCountAsLoaded() throws Exception {
		// the first answer is empty, so nothing is cached and the list is fetched once more
		final byte[] xml = Files.readAllBytes(Paths.get("stubs/gameserver/categories.xml"));
		// An array so the handler lambda can count requests.
		final int[] calls = { 0 };
		HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		flaky.createContext("/", exchange -> {
			// The first request gets an empty body and every later one gets the real XML.
			byte[] body = calls[0]++ == 0 ? new byte[0] : xml;
			// A length of -1 tells HttpServer to send no body.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		flaky.start();
		// Both the empty request and the retry reach the "/" context of this server.
		AppConstants.puzzleListUrl = "http://127.0.0.1:" + flaky.getAddress().getPort() + "/";
		UIApplication.preferences.edit().clear().commit();
		UIApplication.puzzles = null;
		try {
			// A result of 1 means the list was loaded after the retry.
			assertEquals(1, new PuzzleListParser().loadPuzzles(RuntimeEnvironment.getApplication()));
		} finally {
			flaky.stop(0);
		}
		// Exactly two requests: the empty answer and one retry.
		assertEquals(2, calls[0]);
		assertEquals(2, UIApplication.categories.size());
	}

	@Test
	public void puzzleListUsesTheCacheWhenTheServerIsDownElseOffersRetryOrCancel() throws Exception {
		// The working URLs, restored before the retry so that it succeeds.
		String[] serverUrls = { AppConstants.puzzleListUrl, AppConstants.categoryListUrl };
		serverDown();
		PuzzlesActivity list = list("animals");
		// With the server down, the list shows the retry dialog and sets no adapter on the grid.
		AlertDialog dialog = retryDialog();
		assertNull(((RecyclerView) list.findViewById(R.id.rvContent)).getAdapter());
		AppConstants.puzzleListUrl = serverUrls[0];
		AppConstants.categoryListUrl = serverUrls[1];
		// Lets queued main-thread work run before the retry button is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		grid(list, 4);

		// The successful retry cached the animals list, so a dead server still yields the full
		// grid.
		serverDown();
		grid(list("animals"), 4);
		assertEquals("animals_01.jpg animals_02.jpg server_animals_1 server_animals_2 ", names());

		// Nature was never loaded here, so it gets the retry dialog, and Cancel finishes the
		// screen.
		list = list("nature");
		retryDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(TestSupport.waitFor(list::isFinishing));
	}

	@Test
	public void gridPutsAnAdSlotAfterEachGroupAndKeepsRowsFull() throws Exception {
		PuzzlesActivity list = list("animals");
		grid(list, 4);
		// puzzles, native ads: grid entries as type:index
		assertEquals("1:0 1:1 1:2 1:3 1:4 1:5 1:6 ", layout(list, 7, 0));
		assertEquals("1:0 1:1 ", layout(list, 2, 0));
		// Seven puzzles and two ads: a slot (type 2) after every three puzzles, 3+1+3+1+1 = 9
		// entries, three full rows.
		assertEquals("1:0 1:1 1:2 2:0 1:3 1:4 1:5 2:1 1:6 ", layout(list, 7, 2));
		// Eight puzzles: a second slot would make 10 entries, so only one is placed, giving 9.
		assertEquals("1:0 1:1 1:2 2:0 1:3 1:4 1:5 1:6 1:7 ", layout(list, 8, 2));
		// Nine puzzles and one ad would make 10 entries, and seven puzzles and one ad would make
		// 8, so neither gets a slot.
		assertEquals("1:0 1:1 1:2 1:3 1:4 1:5 1:6 1:7 1:8 ", layout(list, 9, 1));
		assertEquals("1:0 1:1 1:2 1:3 1:4 1:5 1:6 ", layout(list, 7, 1));
		// a category from settings with the master app's ad: after the first group
		UIApplication.masterAppEmpty = false;
		UIApplication.masterAppAdEnabled = true;
		// The master app's ad takes type 4 after the first group of three, giving 8 entries.
		assertEquals("1:0 1:1 1:2 4:0 1:3 1:4 1:5 1:6 ", layout(list, 7, 0));
		// the first inAppsEnabled puzzles lead, once, and the groups go on after them
		AppConstants.inAppsEnabled = 2;
		// Two puzzles lead, then a group of three (1:2 to 1:4), then the master ad.
		assertEquals("1:0 1:1 1:2 1:3 1:4 4:0 1:5 1:6 ", layout(list, 7, 0));
		UIApplication.masterAppAdEnabled = false;
		assertEquals("1:0 1:1 1:2 1:3 1:4 1:5 1:6 ", layout(list, 7, 0));
	}

	/**
	 * Fills UIApplication.puzzles and nativeAds with placeholders, runs buildPuzzleList, and
	 * returns each entry as "type:index" (width:height).
	 */
	String layout(PuzzlesActivity list, int puzzles, int ads) {
		UIApplication.puzzles = new ArrayList<>();
		for (int i = 0; i < puzzles; i++)
			UIApplication.puzzles.add(new LevelProgress(i, "p" + i, "", ""));
		list.nativeAds = new ArrayList<>();
		for (int i = 0; i < ads; i++)
			list.nativeAds.add(new CmsAd("ad", "go", ""));
		list.buildPuzzleList();
		String layout = "";
		for (Size s : UIApplication.puzzleItems)
			layout += s.width + ":" + s.height + " ";
		return layout;
	}

	/**
	 * Waits until both category rows are bound.
	 */
	RecyclerView launcher() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final RecyclerView categories = (RecyclerView) main.findViewById(R.id.rvContent);
		assertTrue(TestSupport.waitFor(() -> categories.getChildCount() == 2));
		return categories;
	}

	PuzzlesActivity list(String category) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzlesActivity.class).putExtra("selectedCategory", category);
		return Robolectric.buildActivity(PuzzlesActivity.class, intent).setup().get();
	}

	/**
	 * Waits until the grid has count children and each shows its picture from the image loader.
	 */
	RecyclerView grid(PuzzlesActivity list, final int count) throws Exception {
		final RecyclerView grid = (RecyclerView) list.findViewById(R.id.rvContent);
		assertTrue(TestSupport.waitFor(() -> grid.getChildCount() == count && loaded(grid)));
		return grid;
	}

	boolean loaded(RecyclerView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Child i is matched to puzzleItems entry i, so this holds only while the first
			// children are puzzle items.
			String uri = UIApplication.puzzles.get(UIApplication.puzzleItems.get(i).height).title;
			if (!showing((ImageView) grid.getChildAt(i).findViewById(R.id.imgPuzzle), uri))
				return false;
		}
		return true;
	}

	/**
	 * The prefKey of each grid entry, in grid order.
	 */
	String names() {
		String names = "";
		for (Size s : UIApplication.puzzleItems)
			names += UIApplication.puzzles.get(s.height).prefKey + " ";
		return names;
	}

	/**
	 * The last-played size text, or "" when the status holder is not visible.
	 */
	String badge(RecyclerView grid, int position) {
		View item = grid.getChildAt(position);
		if (item.findViewById(R.id.rlPuzzleStatusHolder).getVisibility() != View.VISIBLE)
			return "";
		return ((TextView) item.findViewById(R.id.txtLastPlayedDimension)).getText().toString();
	}

	boolean shows(final ImageView view, final String uri) throws Exception {
		return TestSupport.waitFor(() -> showing(view, uri));
	}

	// the view shows the picture the image loader loaded from uri
	boolean showing(ImageView view, String uri) {
		return view.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils
				.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache())
				.contains(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	/**
	 * A ProgressDialog shown while loading is skipped so that it is not taken for the retry
	 * dialog.
	 */
	AlertDialog retryDialog() throws Exception {
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void serverDown() throws Exception {
		// Port 0 binds a free port; closing the socket leaves it with nothing listening, so
		// connections to it are refused.
		ServerSocket socket = new ServerSocket(0);
		String closed = "http://127.0.0.1:" + socket.getLocalPort();
		socket.close();
		AppConstants.puzzleListUrl = closed + "/Puzzles/back/getAllPuzzles.php?identity=";
		AppConstants.categoryListUrl = closed + "/Puzzles/getAllCategories.php?id=";
	}
}
