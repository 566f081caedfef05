package com.solvator.petmatchapp;

import static com.solvator.petmatchapp.TestSupport.GREY;
import static com.solvator.petmatchapp.TestSupport.jpeg;
import static com.solvator.petmatchapp.TestSupport.next;
import static com.solvator.petmatchapp.TestSupport.reported;
import static com.solvator.petmatchapp.TestSupport.search;
import static com.solvator.petmatchapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvator.petmatchapp.model.PetMatch;
import com.solvator.petmatchapp.model.ResultPhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PetInfoActivityTest {

	@Test
	public void tappedMatchOpensItsPageWithContactShareAndFindSimilar() throws Exception {
		ResultActivity result = search(jpeg(GREY));
		result.onItemClick(null, null, 2, 0);
		Intent info = next(result);
		assertEquals(1, info.getIntExtra("resultIndexKey", -1));
		ResultPhoto pet = PetMatch.getCurrentMatches().get(1);
		waitFor(() -> reported("Click Pet"));

		PetInfoActivity activity = Robolectric.buildActivity(PetInfoActivity.class, info).setup().get();
		ViewPager pager = activity.findViewById(R.id.viewPager);
		assertEquals(1, pager.getCurrentItem());
		View page = null;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment != null && pet.getPetName().equals(fragment.getArguments().getString("petName"))) {
				page = fragment.getView();
			}
		}
		assertEquals(pet.getPetName(), ((TextView) page.findViewById(R.id.petNameTextView)).getText().toString());
		assertEquals("Seattle, WA, 98101", ((TextView) page.findViewById(R.id.petLocationTextView)).getText().toString());
		assertEquals("Smokey is a Russian blue who likes windows.",
				((TextView) page.findViewById(R.id.petDescriptionTextView)).getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.sourceLogoImageView).getVisibility());

		page.findViewById(R.id.contactButton).performClick();
		Intent contact = next(activity);
		assertEquals(Intent.ACTION_VIEW, contact.getAction());
		assertEquals(pet.getPageUrl(), contact.getDataString());

		page.findViewById(R.id.shareOrangeButton).performClick();
		Intent share = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/"));
		assertEquals("Meet Smokey, found with PetMatch: http://www.landing.example", share.getStringExtra(Intent.EXTRA_TEXT));
		// With a full media store, the text is shared alone.
		TestSupport.mediaStoreFull();
		page.findViewById(R.id.shareOrangeButton).performClick();
		share = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
		assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Meet Smokey, found with PetMatch: http://www.landing.example", share.getStringExtra(Intent.EXTRA_TEXT));

		page.findViewById(R.id.findSimilarButton).performClick();
		Intent similar = next(activity);
		assertEquals(pet.getThumbUrl(), similar.getStringExtra(ResultActivity.IMAGE_URL_KEY));
		assertNotNull(similar.getByteArrayExtra(ResultActivity.IMAGE_BYTE_ARRAY_KEY));
		assertEquals("web", similar.getStringExtra(ResultActivity.IMAGE_SOURCE_KEY));
		assertTrue(activity.isFinishing());
		waitFor(() -> reported("Click Contact") && reported("Click Share") && reported("Click Find similar"));
	}

	@Test
	public void locationLeavesOutWhatThePetLacks() {
		String[][] cases = {
				{ "{locality:'Austin', regionCode:'TX', postalCode:'78701'}", "Austin, TX, 78701" },
				{ "{regionCode:'TX', postalCode:'78701'}", "TX, 78701" },
				{ "{locality:'Austin', regionCode:'TX'}", "Austin, TX" },
				{ "{}", "" } };
		for (String[] c : cases) {
			ResultPhoto photo = new Gson().fromJson(c[0], ResultPhoto.class);
			assertEquals(c[1], PetInfoFragment.newInstance(photo, "s").getArguments().getString("location"));
		}
	}
}
