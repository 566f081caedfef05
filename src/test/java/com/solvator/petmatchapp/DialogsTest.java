package com.solvator.petmatchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.solvator.petmatchapp.view.AdoptDialog;
import com.solvator.petmatchapp.view.RateDialog;
import com.solvator.petmatchapp.view.TutorialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@Test
	public void rateOkMarksRatedAndOpensStorePageCancelCountsAndAdoptCloses() {
		SelfieActivity activity = Robolectric.buildActivity(SelfieActivity.class).get();
		RateDialog rate = new RateDialog(activity);
		rate.show();
		rate.findViewById(R.id.cancelButton).performClick();
		assertFalse(rate.isShowing());
		assertEquals(1, Application.getUserCancelRateCounter());
		assertFalse(Application.isUserRated());

		rate = new RateDialog(activity);
		rate.show();
		rate.findViewById(R.id.okButton).performClick();
		assertFalse(rate.isShowing());
		assertTrue(Application.isUserRated());
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.solvator.petmatchapp", store.getDataString());

		AdoptDialog adopt = new AdoptDialog(activity);
		adopt.show();
		adopt.findViewById(R.id.okButton).performClick();
		assertFalse(adopt.isShowing());
	}

	@Test
	public void tutorialTapsAdvanceAndTheLastClosesItAndCallsBack() {
		TakePhotoActivity activity = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
		boolean[] called = { false };
		TutorialDialog.show(activity,
				new int[] { R.layout.activity_result_tutorial, R.layout.activity_gallery_tutorial },
				message -> called[0] = true);
		shadowOf(Looper.getMainLooper()).idle();
		TutorialDialog tutorial = (TutorialDialog) activity.getSupportFragmentManager().findFragmentByTag("");
		ViewPager pager = tutorial.getDialog().findViewById(R.id.pager);

		tutorial.onTutorialScreenClick(0);
		assertEquals(1, pager.getCurrentItem());
		assertFalse(called[0]);
		tutorial.onTutorialScreenClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(called[0]);
		assertFalse(tutorial.getDialog() != null && tutorial.getDialog().isShowing());

		// Recreated by the system while it shows, it keeps its screen, and a tap still closes it.
		ActivityController<TakePhotoActivity> controller = Robolectric.buildActivity(TakePhotoActivity.class).setup();
		TutorialDialog.show(controller.get(), new int[] { R.layout.activity_gallery_tutorial });
		shadowOf(Looper.getMainLooper()).idle();
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		TutorialDialog restored = (TutorialDialog) controller.get().getSupportFragmentManager().findFragmentByTag("");
		restored.getChildFragmentManager().getFragments().get(0).getView().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(restored.getDialog() != null && restored.getDialog().isShowing());
	}
}
