package com.solvator.petmatchapp;

import static com.solvator.petmatchapp.TestSupport.next;
import static com.solvator.petmatchapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.solvator.stubs.PetMatchHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

	@Test
	public void galleryLoadsItsImagesAndATapSearchesOne() throws Exception {
		TakePhotoActivity camera = (TakePhotoActivity) PetMatchHost.launch();
		camera.findViewById(R.id.galleryButton).performClick();
		Intent open = next(camera);
		assertEquals(GalleryActivity.class.getName(), open.getComponent().getClassName());

		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
		AdapterView<?> grid = activity.findViewById(R.id.gridView);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(View.GONE, activity.findViewById(R.id.galleryProgressBar).getVisibility());
		assertEquals(8, grid.getAdapter().getCount());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(""));

		activity.onItemClick(grid, null, 3, 3);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent search = next(activity);
		assertEquals(ResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("http://www.app-vendor.example/images/pet/1004.jpg", search.getStringExtra(ResultActivity.IMAGE_URL_KEY));
		assertEquals("gallery", search.getStringExtra(ResultActivity.IMAGE_SOURCE_KEY));
		assertNotNull(search.getByteArrayExtra(ResultActivity.IMAGE_BYTE_ARRAY_KEY));
	}
}
