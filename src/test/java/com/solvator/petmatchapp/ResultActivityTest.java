/*
 * Drives ResultActivity under Robolectric against the vendor server started through TestSupport,
 * covering the grid with its query tile, the sort options, the bars hidden on scroll, empty and
 * error results, dialogs by search count, images shared by other apps and the selfie hand-off.
 * Each test builds the activity from an Intent that carries a JPEG or a URI, then passes it to
 * TestSupport.searched, which waits until the loading view stops being visible, so no assertion
 * runs before the asynchronous search is done. Match order is read from the static
 * PetMatch.getCurrentMatches after each search and after each click.
 */
package com.solvator.petmatchapp;

import static com.solvator.petmatchapp.TestSupport.BLUE;
import static com.solvator.petmatchapp.TestSupport.GREY;
import static com.solvator.petmatchapp.TestSupport.jpeg;
import static com.solvator.petmatchapp.TestSupport.next;
import static com.solvator.petmatchapp.TestSupport.search;
import static com.solvator.petmatchapp.TestSupport.searched;
import static com.solvator.petmatchapp.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solvator.petmatchapp.model.PetMatch;
import com.solvator.petmatchapp.view.AdoptDialog;
import com.solvator.petmatchapp.view.RateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

	/**
	 * Casts the found view to TextView, so an id missing from the tile ends in a
	 * NullPointerException at getText rather than a clear failure.
	 */
	private static String text(View tile, int id) {
		return ((TextView) tile.findViewById(id)).getText().toString();
	}

	@Test
	public void gridShowsQueryTileThenMatchesAndHidesBarsWhenScrolled() throws Exception {
		ResultActivity activity = search(jpeg(GREY));
		AdapterView<?> grid = activity.findViewById(R.id.gridView);
		Adapter adapter = grid.getAdapter();
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.header_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.nullMessage).getVisibility());
		// Adapter position 0 is always the query tile, so matches start at position 1 and the
		// count is one more than the match list, as checked below.
		assertEquals("Based on me", text(adapter.getView(0, null, grid), R.id.imageTitle));
		View best = adapter.getView(1, null, grid);
		assertEquals("Portland,OR", text(best, R.id.imageTitle));
		assertEquals("Luna - Adult Female", text(best, R.id.petName));
		assertEquals(PetMatch.getCurrentMatches().size() + 1, adapter.getCount());
		// No location, no geo photos: sorting by distance stays off.
		assertTrue(activity.findViewById(R.id.sortBySimilarityRadioButton).isEnabled());
		assertFalse(activity.findViewById(R.id.sortByDistanceRadioButton).isEnabled());

		// A short grid, and a finger that drags it up, away from the query tile.
		grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 320, 150);
		long now = SystemClock.uptimeMillis();
		// The finger goes down at y 140 and moves up in 10-pixel steps from 130 to -400, which is
		// 54 moves, and the main looper is idled 20 ms after each so that queued scroll work runs.
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 140, 0));
		for (int y = 130; y >= -400; y -= 10) {
			grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// A first visible position above 0 means the query tile has scrolled out of view.
		// INVISIBLE rather than GONE keeps the bars' space in the layout.
		assertTrue(grid.getFirstVisiblePosition() > 0);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tabbar).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.sortByLayout).getVisibility());
	}

	@Test
	public void locationFixReachesTheSearchAndEnablesSortingByDistance() throws Exception {
		// The fix is simulated and the looper idled before the activity exists, so the location is
		// already known when the search starts.
		server();
		Location austin = new Location(LocationManager.NETWORK_PROVIDER);
		austin.setLatitude(30.27);
		austin.setLongitude(-97.74);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(austin);
		shadowOf(Looper.getMainLooper()).idle();
		ResultActivity activity = search(jpeg(GREY));
		View distance = activity.findViewById(R.id.sortByDistanceRadioButton);
		assertTrue(distance.isEnabled());
		// The matches come first in similarity order. The distance click re-sorts the list that
		// getCurrentMatches returns, so a different pet moves to index 0.
		assertEquals("Luna", PetMatch.getCurrentMatches().get(0).getPetName());
		distance.performClick();
		// The nearest of the grey matches to Austin is in Phoenix.
		assertEquals("Pepper", PetMatch.getCurrentMatches().get(0).getPetName());
		// The test polls because it cannot count on the report having reached the server by the
		// time the click returns.
		TestSupport.waitFor(() -> TestSupport.reported("distance_button_clicked"));
	}

	@Test
	public void nullMessageShowsForAnEmptyResultAndForAServerError() throws Exception {
		// With a blue photo the result is empty: the null message shows, yet the adapter still
		// holds one item, the query tile.
		ResultActivity empty = search(jpeg(BLUE));
		assertEquals(View.VISIBLE, empty.findViewById(R.id.nullMessage).getVisibility());
		assertEquals(1, ((AdapterView<?>) empty.findViewById(R.id.gridView)).getAdapter().getCount());

		// This intent has no source extra, and its URL makes the search fail. The grid is then
		// hidden entirely (GONE), unlike the empty case, where the query tile stays.
		Intent missing = new Intent().putExtra(ResultActivity.IMAGE_BYTE_ARRAY_KEY, jpeg(GREY))
				.putExtra(ResultActivity.IMAGE_URL_KEY, "http://www.app-vendor.example/images/pet/none.jpg");
		ResultActivity error = searched(Robolectric.buildActivity(ResultActivity.class, missing).setup().get());
		assertEquals(View.VISIBLE, error.findViewById(R.id.nullMessage).getVisibility());
		assertEquals(View.GONE, error.findViewById(R.id.gridView).getVisibility());
	}

	@Test
	public void rateDialogOnFifthAndTwentiethGridResultUnlessRatedAdoptOnSixth() throws Exception {
		// Each pair is {counter before the search, expected dialog}, where 0 means none, 1
		// RateDialog and 2 AdoptDialog. A search raises the counter by one, so 3 gives the 4th
		// search with no dialog, 4 the 5th with rate, 5 the 6th with adopt, and 19 the 20th with
		// rate.
		int[][] counts = { { 3, 0 }, { 4, 1 }, { 5, 2 }, { 19, 1 } };
		for (int[] count : counts) {
			// Clearing the latest dialog means each round sees only the dialog its own search
			// opened.
			ShadowDialog.reset();
			Application.updateSearchCounter(count[0]);
			search(jpeg(GREY));
			assertEquals(count[0] + 1, Application.getSearchCounter());
			Object dialog = ShadowDialog.getLatestDialog();
			assertEquals("search " + count[0], count[1] == 1, dialog instanceof RateDialog);
			assertEquals("search " + count[0], count[1] == 2, dialog instanceof AdoptDialog);
		}
		ShadowDialog.reset();
		// Once the user has rated, the 5th search, which would ask for a rating, opens no dialog
		// at all.
		Application.setUserRated();
		Application.updateSearchCounter(4);
		search(jpeg(GREY));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void imageSharedByAnotherAppIsSearched() throws Exception {
		server();
		Context context = RuntimeEnvironment.getApplication();
		Uri shared = Uri.parse("content://another.app/photo.jpg");
		// Registers the bytes for this content URI with the resolver, so the activity can read the
		// shared image.
		shadowOf(context.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(jpeg(GREY)));
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
		// Checks that the manifest resolves an image/jpeg ACTION_SEND to ResultActivity as its
		// first handler.
		List<?> handlers = context.getPackageManager().queryIntentActivities(send, 0);
		assertEquals(ResultActivity.class.getName(),
				((android.content.pm.ResolveInfo) handlers.get(0)).activityInfo.name);

		// The send intent has no byte-array extra, so the image can only come through
		// EXTRA_STREAM.
		ResultActivity activity = searched(Robolectric.buildActivity(ResultActivity.class, send).setup().get());
		assertEquals("Luna", PetMatch.getCurrentMatches().get(0).getPetName());
		assertNotNull(((AdapterView<?>) activity.findViewById(R.id.gridView)).getAdapter().getItem(0));
	}

	@Test
	public void selfieResultOpensSelfieScreenWithShareAndSeeSimilar() throws Exception {
		ResultActivity result = search(jpeg(TestSupport.SKIN));
		Intent selfie = next(result);
		assertEquals(SelfieActivity.class.getName(), selfie.getComponent().getClassName());
		assertTrue(result.isFinishing());
		// Kept so it can be compared with the URL that "see similar" sends on at the end.
		String matched = selfie.getStringExtra(SelfieActivity.MATCHED_IMAGE_URL);
		assertEquals("Luna", selfie.getStringExtra(SelfieActivity.MATCHED_IMAGE_PET_NAME));

		SelfieActivity activity = Robolectric.buildActivity(SelfieActivity.class, selfie).setup().get();
		activity.findViewById(R.id.share_button).performClick();
		Intent chooser = next(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share intent is wrapped in a chooser, and its image goes as a media store URI.
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://landing.example/"));
		// With a full media store, the text is shared alone.
		TestSupport.mediaStoreFull();
		activity.findViewById(R.id.share_button).performClick();
		share = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
		assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://landing.example/"));

		activity.findViewById(R.id.see_similar_button).performClick();
		// The click's activity start is polled for before next() takes it. The new search carries
		// the matched URL, the source "web" and image bytes.
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent similar = next(activity);
		assertEquals(matched, similar.getStringExtra(ResultActivity.IMAGE_URL_KEY));
		assertEquals("web", similar.getStringExtra(ResultActivity.IMAGE_SOURCE_KEY));
		assertNotNull(similar.getByteArrayExtra(ResultActivity.IMAGE_BYTE_ARRAY_KEY));
		TestSupport.waitFor(() -> TestSupport.reported("Click Find similar"));
	}
}
