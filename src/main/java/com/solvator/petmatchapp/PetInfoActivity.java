package com.solvator.petmatchapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.solvator.petmatchapp.model.PetMatch;
import com.solvator.petmatchapp.view.ObservableScrollView;
import com.solvator.services.api.types.SearchSource;

/**
 * Pages through the current matches, one PetInfoFragment each, opened at the tapped one.
 */
public class PetInfoActivity extends AbstractNavigationActivity implements
		PetInfoFragment.OnFragmentInteractionListener, PetInfoFragment.PetInfoFragmentActivity {

	private ViewPager mViewPager;
	private LinearLayout mTabbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pet_info);

		mTabbar = (LinearLayout) findViewById(R.id.tabbar);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setAdapter(new PetInfoPagerAdapter(getSupportFragmentManager()));
		mViewPager.setCurrentItem(getIntent().getIntExtra("resultIndexKey", 0));

		setNavigationButtons();
	}

	@Override
	public void onFragmentInteraction(Uri uri) {
	}

	@Override
	public void onPetInfoScroll(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		// As in ResultActivity.onScroll, the tab bar shows only at the top.
		mTabbar.setVisibility(y == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	void galleryButtonClicked() {
		Intent intent = new Intent(this, GalleryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	void takePhotoButtonClicked() {
		Intent intent = new Intent(this, TakePhotoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	void selectPhotoButtonClicked(String imageUri, int orientation) {
		Intent intent = new Intent(this, ResultActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(ResultActivity.IMAGE_URI_KEY, imageUri);
		intent.putExtra(ResultActivity.IMAGE_SOURCE_KEY, SearchSource.ALBUM.toString());
		intent.putExtra(ResultActivity.IMAGE_ORIENTATION_KEY, orientation);
		startActivity(intent);
		finish();
	}

	private class PetInfoPagerAdapter extends FragmentStatePagerAdapter {

		public PetInfoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return PetInfoFragment.newInstance(PetMatch.getCurrentMatches().get(position), PetMatch.getCurrentSearchId());
		}

		@Override
		public int getCount() {
			return PetMatch.getCurrentMatches().size();
		}
	}
}
