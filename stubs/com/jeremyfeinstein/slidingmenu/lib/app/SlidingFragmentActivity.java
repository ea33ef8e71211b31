/*
 * Stands in for SlidingMenu's SlidingFragmentActivity
 * (com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity), which no Maven repository
 * serves. Written from MainActivity's calls only; MainActivity uses android.app fragments, so
 * this is a plain Activity whose content is a SlidingMenu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends Activity {

	private SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSlidingMenu = new SlidingMenu(this);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/**
	 * The view becomes the content above the menu; the sliding menu is the window's content.
	 */
	@Override
	public void setContentView(View view) {
		mSlidingMenu.setContent(view);
		if(mSlidingMenu.getParent() == null){
			super.setContentView(mSlidingMenu);
		}
	}

	public void setBehindContentView(View view) {
		mSlidingMenu.setMenu(view);
	}

	public void showMenu() {
		mSlidingMenu.showMenu();
	}
}
