/*
 * Hands a ViewPager the fragment at each position of the array given at construction; the page
 * count is that array's length, so the array alone fixes the pages.
 */
package com.lormetec.askmy.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * 主页面ViewPager的适配器
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
	Fragment[] fragments;

	public MainPagerAdapter(FragmentManager fm, Fragment[] fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}
}
