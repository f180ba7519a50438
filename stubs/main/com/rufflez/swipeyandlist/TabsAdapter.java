/*
 * Replacement of outside code (stubs/): the tabs adapter that MainActivity builds its six tabs
 * with, written from its callers. It is the ViewPager's adapter, the action bar tabs' listener
 * and the pager's page listener, so that a tapped tab turns the page and a swiped page selects
 * its tab.
 */
package com.rufflez.swipeyandlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private final AppCompatActivity activity;
	private final ActionBar actionBar;
	private final ViewPager viewPager;
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

	static final class TabInfo {
		final Class<?> fragmentClass;
		final Bundle args;

		TabInfo(Class<?> fragmentClass, Bundle args) {
			this.fragmentClass = fragmentClass;
			this.args = args;
		}
	}

	public TabsAdapter(AppCompatActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		actionBar = activity.getSupportActionBar();
		viewPager = pager;
		viewPager.setAdapter(this);
		viewPager.addOnPageChangeListener(this);
	}

	public void addTab(ActionBar.Tab tab, Class<?> fragmentClass, Bundle args) {
		TabInfo info = new TabInfo(fragmentClass, args);
		tab.setTag(info);
		tab.setTabListener(this);
		tabs.add(info);
		actionBar.addTab(tab);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = tabs.get(position);
		return Fragment.instantiate(activity, info.fragmentClass.getName(), info.args);
	}

	@Override
	public void onPageSelected(int position) {
		actionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tabs.indexOf(tab.getTag()));
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
