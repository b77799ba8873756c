/*
 * Supplies a fixed list of Fragments as ViewPager pages and makes sure each position shows the
 * Fragment from the current list. Pages are looked up by the same tag that FragmentPagerAdapter
 * uses, so stale pages from an older list are removed before the superclass can reuse them.
 * Because getItemPosition always answers POSITION_NONE, notifyDataSetChanged after
 * setFragmentsList rebuilds every page.
 */
package com.hj.bbc.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * ViewPager 的 Fragment 页面适配器
 */
public class ContentFragmentPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragmentsList;
	private final FragmentManager fm;

	public ContentFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fm = fm;
		this.fragmentsList = fragments;
	}

	/**
	 * FragmentPagerAdapter 按 tag 找回同位置的页面; 不是交来的页面 (旧适配器或旧列表的) 先移除
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The tag has the form FragmentPagerAdapter gives its pages, "android:switcher:" plus the
		// container id and the item id, which by default is the position. For a container with id
		// 7, position 2 is tagged "android:switcher:7:2".
		Fragment old = fm.findFragmentByTag("android:switcher:" + container.getId() + ":" + position);
		if (old != null && old != fragmentsList.get(position)) {
			fm.beginTransaction().remove(old).commitAllowingStateLoss();
			// Runs the removal now, so the lookup inside super.instantiateItem no longer finds the
			// old page and asks getItem for the new one.
			fm.executePendingTransactions();
		}
		return super.instantiateItem(container, position);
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
			// The removals must finish before the new list is used, or a later lookup by tag could
			// still return an old page.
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
		// Treats every page as gone, so the pager destroys and re-creates each visible page from
		// getItem.
		return POSITION_NONE;
	}
}
