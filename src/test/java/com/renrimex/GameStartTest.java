/*
 * Robolectric test that runs the app's launcher against a GameServer started before the test and
 * stopped after it. It finds the launcher activity from the manifest instead of naming it, waits
 * for the category grid to fill and prints the titles. It checks both the two categories shown and
 * that the stored categories XML mentions the server's base URL.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: the game-server stand-in is started on this machine, the app starts from
 * its manifest's launcher, and what the first screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

	GameServer server;

	@Before
	public void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void stopServer() {
		// @After runs even when the test fails, so the server is always stopped.
		server.stop();
	}

	@Test
	public void launcherListsTheServersCategories() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcherClass, main).setup().get();

		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvContent);
		// The adapter is set only after the background load, so the check waits for the first
		// child instead of reading the list at once.
		TestSupport.waitFor(() -> list.getChildCount() > 0);

		System.out.println("First screen: " + activity.getClass().getSimpleName());
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.txtCategoryTitle);
			System.out.println("  category: " + title.getText());
			shown.append(title.getText()).append(' ');
		}
		assertEquals(2, list.getChildCount());
		// Each title is followed by a space, hence the trailing space.
		assertEquals("Animals Nature ", shown.toString());
		assertTrue(UIApplication.preferences.getString("categories_xml", "").contains(server.baseUrl()));
	}
}
