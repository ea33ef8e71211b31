/*
 * Stands in for support-v13's FragmentPagerAdapter (android.support.v13.app.FragmentPagerAdapter),
 * which no Maven repository serves; the v4 PagerAdapter under it is the served one. Written from
 * MainActivity's calls: each page is an android.app.Fragment added to the pager through the
 * FragmentManager, detached when the pager lets it go and attached again when it comes back.
 * The View forms of the PagerAdapter methods are the ones implemented, since MainActivity
 * overrides destroyItem(View, int, Object).
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;

public abstract class FragmentPagerAdapter extends PagerAdapter {

	private final FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction = null;

	public FragmentPagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(View container, int position) {
		if(mCurTransaction == null){
			mCurTransaction = mFragmentManager.beginTransaction();
		}

		// A page the manager still holds is attached again rather than added twice.
		String name = makeFragmentName(container.getId(), position);
		Fragment fragment = mFragmentManager.findFragmentByTag(name);
		if(fragment != null){
			mCurTransaction.attach(fragment);
		}else{
			fragment = getItem(position);
			mCurTransaction.add(container.getId(), fragment, name);
		}
		return fragment;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		if(mCurTransaction == null){
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		mCurTransaction.detach((Fragment) object);
	}

	@Override
	public void finishUpdate(View container) {
		if(mCurTransaction != null){
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	private static String makeFragmentName(int viewId, int position) {
		return "pager:" + viewId + ":" + position;
	}
}
