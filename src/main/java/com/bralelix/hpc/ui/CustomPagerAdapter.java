/*
 * Serves disclaimer pages by position straight from the list it was given. The list is kept by
 * reference, so the count and pages follow any later change to that list.
 */
package com.bralelix.hpc.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the disclaimer pager, in the order of the list.
 */
public class CustomPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Not copied; positions index this list directly.
	 */
	private List<Fragment> fragments;

	public CustomPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
