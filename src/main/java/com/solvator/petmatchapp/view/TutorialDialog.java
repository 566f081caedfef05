/*
 * Shows a sequence of layouts as pages of a title-less, transparent dialog, advancing one page per
 * tap and dismissing after the last. The layout ids travel in the dialog's arguments, and each
 * page fragment keeps its own id and index in its arguments. When a page is tapped, it calls back
 * into the parent dialog through getParentFragment(). setLayouts must run before the dialog is
 * shown, because onCreateView reads the arguments it writes.
 */
package com.solvator.petmatchapp.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.solvator.petmatchapp.R;

public class TutorialDialog extends DialogFragment {

	private TutorialViewPager pager;
	private ImageAdapter imagesAdapter;
	/**
	 * One layout per page, in page order; its length is the page count.
	 */
	private int layoutResources[];
	/**
	 * Handled once the last page is tapped; while null, nobody is notified.
	 */
	private Handler.Callback endCallback = null;

	protected void setLayouts(int[] layoutResources) {
		// Kept in the arguments, so a dialog that the system recreates still has its screens.
		Bundle arguments = new Bundle();
		arguments.putIntArray("layoutResources", layoutResources);
		setArguments(arguments);
	}

	protected void setEndCallback(Handler.Callback callback) {
		this.endCallback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_dialog, container);
		// Precondition: setLayouts ran first, otherwise getArguments() returns null here.
		layoutResources = getArguments().getIntArray("layoutResources");

		// The child fragment manager makes each page a child of this dialog, which is what lets a
		// page reach the dialog via getParentFragment().
		imagesAdapter = new ImageAdapter(getChildFragmentManager());
		imagesAdapter.setLayouts(layoutResources);

		pager = (TutorialViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(imagesAdapter);
		pager.setCurrentItem(0);

		// Removes the title bar and the window background so only the inflated layout is visible.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		return view;
	}

	/**
	 * With three layouts, a tap on page 0 or 1 moves to page 1 or 2. A tap on page 2 dismisses the
	 * dialog and hands endCallback a null Message.
	 */
	public void onTutorialScreenClick(int position) {
		if (position < layoutResources.length - 1) {
			pager.setCurrentItem(position + 1);
		} else {
			dismiss();
			if (endCallback != null) {
				endCallback.handleMessage(null);
			}
		}
	}

    /**
     * Shows the tutorial with an empty fragment tag; callback may be null.
     */
    public static void show(FragmentActivity activity, int[] layouts, Handler.Callback callback) {
	    TutorialDialog dialog = new TutorialDialog();
	    dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
	    dialog.setLayouts(layouts);
	    dialog.setEndCallback(callback);
	    dialog.show(activity.getSupportFragmentManager(), "");
	}

	/**
	 * Same as the overload above, with a callback that does nothing and returns false.
	 */
	public static void show(FragmentActivity activity, int[] layouts) {
		TutorialDialog dialog = new TutorialDialog();
		dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
		dialog.setLayouts(layouts);
		dialog.setEndCallback(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return false;
			}
		});
		dialog.show(activity.getSupportFragmentManager(), "");
	}

	/**
	 * Builds one ScreenLayoutFragment per layout; pages may be destroyed and recreated by this
	 * adapter type, so each page keeps its data in arguments.
	 */
	private class ImageAdapter extends FragmentStatePagerAdapter {
		private int[] layoutResources;

		public ImageAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setLayouts(int[] layouts) {
			layoutResources = layouts;
		}

		/**
		 * Page i gets layoutResources[i] and its own index i, which it reports back when tapped.
		 */
		@Override
		public Fragment getItem(int i) {
			ScreenLayoutFragment screenLayoutFragment = new ScreenLayoutFragment();
			screenLayoutFragment.setResource(layoutResources[i], i);
			return screenLayoutFragment;
		}

		@Override
		public int getCount() {
			return layoutResources.length;
		}
	}

	/**
	 * Static, with a no-argument constructor, so the framework can recreate it from its arguments.
	 */
	public static class ScreenLayoutFragment extends Fragment {
		private int resourceId;
		private int position;

		/**
		 * Must be called before the fragment is added, since onCreate reads these arguments.
		 */
		public void setResource(int resourceId, int position) {
			Bundle arguments = new Bundle();
			arguments.putInt("resourceId", resourceId);
			arguments.putInt("position", position);
			setArguments(arguments);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			resourceId = getArguments().getInt("resourceId");
			position = getArguments().getInt("position");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ViewGroup rootView = (ViewGroup) inflater.inflate(resourceId, container, false);
			// The whole page is the tap target.
			rootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					((TutorialDialog) getParentFragment()).onTutorialScreenClick(position);
				}

			});
			return rootView;
		}
	}

}
