package com.solvator.petmatchapp.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the tutorial dialog; its pages move on when they are tapped.
 */
public class TutorialViewPager extends ViewPager {

	public TutorialViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
