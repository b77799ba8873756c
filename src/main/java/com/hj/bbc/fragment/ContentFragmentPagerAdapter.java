package com.hj.bbc.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * ViewPager 的 Fragment 页面适配器
 */
public class ContentFragmentPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragmentsList;

	public ContentFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragmentsList = fragments;
	}

	/**
	 * 换成新的页面: 旧页面从 FragmentManager 中移除, 否则会按 tag 被重新使用
	 */
	public void setFragmentsList(FragmentManager fm, ArrayList<Fragment> fragments) {
		if (fragmentsList != null) {
			FragmentTransaction ft = fm.beginTransaction();
			for (Fragment f : fragmentsList) {
				ft.remove(f);
			}
			ft.commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
		fragmentsList = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentsList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentsList.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
