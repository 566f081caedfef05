/*
 * Helpers for the Robolectric tests. search builds ResultActivity from an Intent holding JPEG
 * bytes with the source "album" and hands it to searched, which polls through waitFor until the
 * loading view stops being visible. waitFor advances the paused main looper's clock and also
 * sleeps in real time, so both looper tasks and background threads can finish. server(), which
 * reported also uses, runs VendorServer.start on every call.
 */
package com.solvator.petmatchapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.solvator.services.utils.ImageUtils;
import com.solvator.stubs.VendorServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: the running stand-in, photos to search, and waiting for the app. */
public class TestSupport {

	public static VendorServer server() throws Exception {
		return VendorServer.start();
	}

	/** Runs the main looper, its clock too, until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 1000 rounds of 10 ms looper time plus a 10 ms real sleep make the ten seconds. The sleep
		// lets threads that the looper clock does not drive make progress.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// Checks once more after the loop, so a condition that became true in the last round still
		// passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A JPEG of one colour, or of two halves side by side. */
	static byte[] jpeg(int width, int height, int left, int right) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// For width 64, columns 0 to 31 get left and 32 to 63 get right. With an odd
				// width, the right side gets the extra column.
				bitmap.setPixel(x, y, x < width / 2 ? left : right);
			}
		}
		// JPEG at quality 95 is lossy, so tests compare colours against thresholds, such as red
		// above 200, rather than exact values.
		return ImageUtils.getImageByteArray(bitmap, 95);
	}

	static byte[] jpeg(int color) throws Exception {
		return jpeg(64, 64, color, color);
	}

	/** Searches the photo as the camera screen hands it on, and waits for the answer. */
	static ResultActivity search(byte[] photo) throws Exception {
		server();
		Intent intent = new Intent().putExtra(ResultActivity.IMAGE_BYTE_ARRAY_KEY, photo)
				.putExtra(ResultActivity.IMAGE_SOURCE_KEY, "album");
		return searched(Robolectric.buildActivity(ResultActivity.class, intent).setup().get());
	}

	static ResultActivity searched(ResultActivity activity) throws InterruptedException {
		// Loading counts as finished once the view leaves VISIBLE, whether it turns GONE or
		// INVISIBLE and whether the search succeeded or failed.
		waitFor(() -> activity.findViewById(R.id.loadingView).getVisibility() != android.view.View.VISIBLE);
		return activity;
	}

	/** Whether the stand-in has logged an event of this category. */
	static boolean reported(String category) {
		try {
			// Matches the raw text "category":"name" with no spaces, so it relies on the event
			// being serialised compactly. Any failure to reach the server becomes an
			// AssertionError.
			return server().reportedEvents().stream().anyMatch(event -> event.contains("\"category\":\"" + category + "\""));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A media store that takes no more images, as when storage is full. */
	static void mediaStoreFull() {
		// Registering under the "media" authority replaces the media provider for the rest of the
		// test. Insert returning null is the failure the sharing code sees.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
	}

	static Intent next(Activity activity) {
		// getNextStartedActivity removes the Intent it returns, so each call gives the next
		// started activity, or null when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	static final int GREY = Color.rgb(128, 128, 128);
	static final int BLUE = Color.rgb(0, 0, 255);
	static final int SKIN = Color.rgb(224, 172, 140);
}
