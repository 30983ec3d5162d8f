/*
 * Pages through thirteen help images in a ViewPager, one per drawable in helps, and has a back
 * button that finishes the activity. The inline adapter builds an ImageView for a page when the
 * pager asks for it and removes that view when the pager drops the page.
 */
package com.velredex.askmy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velredex.askmy.R;

/**
 * 使用指南：依次翻看帮助图片
 */
public class GuideActivity extends Activity {
	/**
	 * The order here is the page order, and the adapter's count is this array's length.
	 */
	int[] helps = { R.drawable.help_login, R.drawable.help_two, R.drawable.help_three,
			R.drawable.help_four, R.drawable.help_fir, R.drawable.help_six, R.drawable.help_seven,
			R.drawable.help_eight, R.drawable.help_nigh, R.drawable.help_ten, R.drawable.help_evel,
			R.drawable.help_tewv, R.drawable.help_threen };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		findViewById(R.id.ivBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ViewPager pager = (ViewPager) findViewById(R.id.m_view_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return helps.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its own ImageView, so a view matches only itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(GuideActivity.this);
				iv.setImageResource(helps[position]);
				// The adapter must add the view to the container itself; the pager does not add
				// the returned object.
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removing the view here keeps only the pages the pager still holds in the
				// container.
				container.removeView((View) object);
			}
		});
	}
}
