/*
 * Start screen that either forwards at once to PuzzlesActivity or shows a three-column grid of
 * categories. When UIApplication.masterAppEmpty is false it starts PuzzlesActivity with
 * SettingsParser.category and finishes itself. Otherwise it loads the puzzle list off the main
 * thread and, once UIApplication.categories holds entries, binds them to rvContent through
 * PuzzleAdapter. Taps come back through onCategorySelected, which opens PuzzlesActivity for the
 * chosen category.
 */
package com.renrimex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.Fantasy.Slide.Puzzle.Pictures.R;
import com.renrimex.adapter.GridSpacingDecoration;
import com.renrimex.adapter.PuzzleAdapter;
import com.renrimex.parsing.PuzzleListParser;
import com.renrimex.parsing.SettingsParser;
import com.renrimex.util.AppUtils;
import com.kovacnicaCmsLibrary.CmsActivity;

/**
 * Launcher. With the settings' category empty it lists the categories (game server, cached copy
 * or bundled categories.xml) and opens the puzzle list of the tapped one; with a category set it
 * opens that category's puzzle list at once.
 */
public class MainActivity extends CmsActivity implements PuzzleAdapter.CategoryClickListener {

	RecyclerView recyclerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// finish and return keep the layout and the load below from running for a screen that is
		// already leaving.
		if (!UIApplication.masterAppEmpty) {
			startActivity(new Intent(this, PuzzlesActivity.class).putExtra("selectedCategory", SettingsParser.category));
			finish();
			return;
		}

		setContentView(R.layout.activity_main);
		recyclerView = (RecyclerView) findViewById(R.id.rvContent);

		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					// Runs on a pool thread. Any exception becomes status 0, which onPostExecute
					// treats like every status other than 33.
					return new PuzzleListParser().loadPuzzles(getApplicationContext());
				} catch (Exception e) {
					return 0;
				}
			}

			@Override
			protected void onPostExecute(Integer status) {
				// When nothing was loaded, the grid gets no layout manager or adapter, so the
				// screen stays empty.
				if (UIApplication.categories == null || UIApplication.categories.isEmpty())
					return;

				// Status 33: the categories came from the bundled file, so their images are assets.
				recyclerView.setLayoutManager(new GridLayoutManager(MainActivity.this, 3));
				recyclerView.addItemDecoration(new GridSpacingDecoration(3, UIApplication.gridSpacing, false, 0));
				recyclerView.setAdapter(new PuzzleAdapter(MainActivity.this, UIApplication.categories, null, status == 33));
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onCategorySelected(String category) {
		Intent intent = new Intent(this, PuzzlesActivity.class);
		intent.putExtra("selectedCategory", category);
		startActivity(intent);
		AppUtils.transitionForward(this);
	}
}
