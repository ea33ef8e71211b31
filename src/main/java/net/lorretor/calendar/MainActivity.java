/*
 * Runs the calendar's main screen: a sliding menu behind a three-page ViewPager (calendar, events,
 * notes) with a tab bar, a popup grid of event types opened by the menu key, a popup search bar,
 * and a list of plug activities split into added and not-added groups. onCreate inflates both
 * sliding layers and builds the fragment list before the pager reads it. It then starts two cursor
 * loaders whose results fill mAllData for the grid and mSearchHistoryData for the search bar, and
 * content observers restart those loaders when the provider's tables change. Clicks on tabs,
 * view-mode buttons, settings and the slide button all route through the one onClick, and grid
 * taps go through onItemClick. Plug discovery runs in a background AsyncTask, and mPlugListener
 * later moves plug views between the two groups.
 */
package net.lorretor.calendar;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.CanvasTransformer;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.lorretor.calendar.app.CalendarApplication;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.data.SearchHistoryData;
import net.lorretor.calendar.fragment.CalendarFragment;
import net.lorretor.calendar.fragment.EventsFragment;
import net.lorretor.calendar.fragment.NotesFragment;
import net.lorretor.calendar.provider.CalendarColumn.CalendarType;
import net.lorretor.calendar.provider.CalendarColumn.Events;
import net.lorretor.calendar.provider.CalendarColumn.SearchHistory;
import net.lorretor.calendar.util.DBUtils;
import net.lorretor.calendar.view.PlugView;
import net.lorretor.calendar.view.PlugView.PlugItem;
import net.lorretor.calendar.view.PlugView.PlugListener;
import net.lorretor.calendar.view.SearchBarView;

/**
 * DayMode, WeekMode and MonthMode.
 */
public class MainActivity extends SlidingFragmentActivity implements
		OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, OnItemClickListener
{
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; starting at 0 makes
	 * the first back press always show the toast instead of finishing.
	 */
	private long mExitTime = 0l;
	
	
	/**
	 * Pixel sizes read from dimension resources in onCreate and used by the two canvas
	 * transformers; they stay 0 until onCreate sets them.
	 */
	private int SlidingMenu_Left = 0;
	
	private int SlidingMain_Left = 0;
	private int SlidingMenu_Right = 0;
	private int Sliding_Menu_Main_Offset = 0;
	
	
	private View mMenu;
	/**
	 * Applies the same fixed left padding to the behind view on every frame, so percentOpen has no
	 * effect on the menu layer.
	 */
	private CanvasTransformer mMenuTransformer = new CanvasTransformer(){
		@Override
		public void transformCanvas(Canvas canvas, float percentOpen) {
			mMenu.setPadding(SlidingMenu_Left, 0, 0, 0);
		}
	};
	
	private View mMain;
	private CanvasTransformer mMainTransformer = new CanvasTransformer(){
		@Override
		public void transformCanvas(Canvas canvas, float percentOpen) {
			// At fully closed the main view's padding is reset; any other amount of opening shifts
			// the drawing canvas instead of the view's layout.
			if(percentOpen == 0.0f)
			{
				mMain.setPadding(0, 0, 0, 0);
			}
			else
			{
				// The shift grows linearly with percentOpen and the cast truncates, e.g.
				// SlidingMenu_Right 100, offset 20, percentOpen 0.5 gives right = 60, and with
				// SlidingMain_Left 10 the canvas moves by 10 - 60 = -50 px.
				int right = (int)((SlidingMenu_Right + Sliding_Menu_Main_Offset) * percentOpen);
				canvas.translate(SlidingMain_Left - right, 0);
			}
		}
		
	};
	
	private LayoutInflater mLayoutInflater;
	private View mGroupSettings;
	private LinearLayout mGroupInstalledPlugs;
	private LinearLayout mGroupUnInstalledPlugs;
	private ImageView mBtnSlide;
	private Button mBtnViewDay;
	private Button mBtnViewWeek;
	private Button mBtnViewMonth;

	/**
	 * The Handler is created while the activity is being constructed, so onChange is delivered on
	 * that thread's looper, where restarting a loader is allowed.
	 */
	private ContentObserver mEventTypeObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// restartLoader drops the previous cursor and queries again, so onLoadFinished
			// rebuilds mAllData and the grid adapter after any change under
			// CalendarType.CONTENT_URI.
			getLoaderManager().restartLoader(QUERY_EVENT_TYPE_ID, null, MainActivity.this);
		}
	};
	/**
	 * Replaced by a new instance on every event-type load and stays null until the first load
	 * finishes, so a grid created earlier has no adapter until onLoadFinished sets one.
	 */
	private CalendarMenuAdapter mMenuAdapter;

	/**
	 * One list instance shared by the grid adapters, onItemClick and CalendarApplication; each
	 * reload clears and refills it in place, so positions in the grid always index the same list
	 * onItemClick reads.
	 */
	private List<CalendarTypeData> mAllData;
	private SlidingMenu mSlidingMenu;

	private GridView mMenuGrid;
	/**
	 * Mirrors mEventTypeObserver for the search history table, restarting the keywords loader so
	 * the search bar's suggestions follow inserts and deletes.
	 */
	private ContentObserver mKeywordsObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			getLoaderManager().restartLoader(QUERY_KEYWORDS_ID, null, MainActivity.this);
		}
	};
	private SearchBarView mSearchBarView;
	private PopupWindow mMenuWindow;
	private PopupWindow mSearchBarWindow;
	/**
	 * Null until the first keywords load completes; a search bar opened before then receives null
	 * and is updated when the load arrives.
	 */
	private List<SearchHistoryData> mSearchHistoryData;
	private PackageManager mPackageManager;

	private View mTabBar;

	/**
	 * The grid list is padded with filler entries to a multiple of this value, so the last grid
	 * line is always full.
	 */
	private static final int MAX_ROW_COUNT = 4;
	/**
	 * Loader ids that onCreateLoader uses to pick the query; the observers restart loaders by the
	 * same ids.
	 */
	private static final int QUERY_EVENT_TYPE_ID = 0;
	private static final int QUERY_KEYWORDS_ID = 1;
	
	/**
	 * List order equals pager page index and the matching index in mTabButtons; onClick relies on
	 * 0, 1 and 2 for calendar, events and notes.
	 */
	private ArrayList<Fragment> mFragments;
	/**
	 * Holds four buttons for three pages, so the search button at index 3 never matches a page
	 * position and always keeps the normal tab style.
	 */
	private ArrayList<Button> mTabButtons;

	private ViewPager mViewPager;
	private CalendarFragmentPagerAdapter mAdapter;

	private Button mBtnCalendar;
	private Button mBtnEvents;
	private Button mBtnNotes;
	private Button mBtnSearch;
	private CalendarFragment mCalendarFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mLayoutInflater = LayoutInflater.from(this);

        mSlidingMenu = getSlidingMenu();

        mSlidingMenu.setBackgroundResource(R.drawable.calendar_background_style);

        mPackageManager = getPackageManager();
        
        
        // Both layouts are inflated against mSlidingMenu for layout params but not attached, since
        // setContentView and setBehindContentView place them below.
        mMenu = mLayoutInflater.inflate(R.layout.sliding_menu, mSlidingMenu, false);
        mMain = mLayoutInflater.inflate(R.layout.sliding_main, mSlidingMenu, false);
        
        // These sizes must be read before the menu can open, because the transformers read them on
        // every drag frame.
        SlidingMenu_Left = getResources().getDimensionPixelSize(R.dimen.slidingmenu_left);
        SlidingMain_Left = getResources().getDimensionPixelSize(R.dimen.slidingmain_left);
        SlidingMenu_Right = getResources().getDimensionPixelSize(R.dimen.slidingmenu_right);
        Sliding_Menu_Main_Offset = getResources().getDimensionPixelSize(R.dimen.sliding_menu_main_offset);
        
        // The main layout becomes the sliding above layer and the menu layout the behind layer;
        // the transformers below draw these two views.
        setContentView(mMain);
        setBehindContentView(mMenu);
        
        // The same offset resource is used for both layers, so the open menu and the shifted
        // content leave the same amount visible.
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setAboveOffsetRes(R.dimen.slidingmenu_offset);

		mSlidingMenu.setBehindCanvasTransformer(mMenuTransformer);
		mSlidingMenu.setAboveCanvasTransformer(mMainTransformer);

        mBtnViewDay = (Button)mMenu.findViewById(R.id.btnViewDay);
        mBtnViewWeek = (Button)mMenu.findViewById(R.id.btnViewWeek);
        mBtnViewMonth = (Button)mMenu.findViewById(R.id.btnViewMonth);
		mGroupSettings = mMenu.findViewById(R.id.groupSettings);
        mBtnViewDay.setOnClickListener(MainActivity.this);
        mBtnViewWeek.setOnClickListener(MainActivity.this);
        mBtnViewMonth.setOnClickListener(MainActivity.this);
        mGroupSettings.setOnClickListener(MainActivity.this);
        
        // Only the month button starts disabled; onClick keeps the rule that the button of the
        // active view mode is the single disabled one.
        mBtnViewMonth.setEnabled(false);

		// Both groups are filled by LoadAppsTask and later rearranged by mPlugListener.
		mGroupInstalledPlugs = (LinearLayout)mMenu.findViewById(R.id.groupInstalledPlugs);
		mGroupUnInstalledPlugs = (LinearLayout)mMenu.findViewById(R.id.groupUnInstalledPlugs);
        
        // Must run before setAdapter, setOffscreenPageLimit and setCurrentItem, which read mFragments.
        addBodys();
        
        mViewPager = (ViewPager)mMain.findViewById(R.id.viewPager);
        mAdapter = new CalendarFragmentPagerAdapter(getFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // The listener keeps the tab bar's selected style in step with swipes, not only with tab
        // clicks.
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        
        mBtnCalendar = (Button)mMain.findViewById(R.id.btnCalendar);
        mBtnEvents = (Button)mMain.findViewById(R.id.btnEvents);
        mBtnNotes = (Button)mMain.findViewById(R.id.btnNotes);
        mBtnSearch = (Button)mMain.findViewById(R.id.btnSearch);

        
        mBtnCalendar.setOnClickListener(MainActivity.this);
        mBtnEvents.setOnClickListener(MainActivity.this);
        mBtnNotes.setOnClickListener(MainActivity.this);
        mBtnSearch.setOnClickListener(MainActivity.this);
        
        // Insertion order matters: setCurrentTab matches a button's index in this list against the
        // page position.
        mTabButtons = new ArrayList<Button>();
        mTabButtons.add(mBtnCalendar);
        mTabButtons.add(mBtnEvents);
        mTabButtons.add(mBtnNotes);
        mTabButtons.add(mBtnSearch);
        
        mTabBar = mMain.findViewById(R.id.tabBar);

        mBtnSlide = (ImageView)mMain.findViewById(R.id.btnSlide);

        mBtnSlide.setOnClickListener(MainActivity.this);
        
        // A limit equal to the page count keeps all three fragments alive, so swiping between
        // pages never recreates them.
        mViewPager.setOffscreenPageLimit(mFragments.size());
        // The tab style is set directly because moving to page 0 when the pager is already on page
        // 0 may not raise onPageSelected.
        setCurrentTab(0);
        mViewPager.setCurrentItem(0);
        
        
        WindowManager wm = getWindowManager();
        Display dis = wm.getDefaultDisplay();
        Point pt = new Point();
        dis.getSize(pt);

        // Both loaders start here; their cursors arrive later in onLoadFinished on the main
        // thread.
        getLoaderManager().initLoader(QUERY_EVENT_TYPE_ID, null, MainActivity.this);
        getLoaderManager().initLoader(QUERY_KEYWORDS_ID, null, MainActivity.this);
        // notifyForDescendants is true, so changes to single-row URIs such as a deleted type's id
        // URI also trigger a reload.
        getContentResolver().registerContentObserver(CalendarType.CONTENT_URI, true, mEventTypeObserver);
        getContentResolver().registerContentObserver(SearchHistory.CONTENT_URI, true, mKeywordsObserver);
        
        // Plug discovery starts last, after the plug groups have been looked up, since
        // onPreExecute clears them immediately.
        loadAllPlugs();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and back key presses are consumed by returning true; any other key is left to the
        // superclass result.
        boolean handled = true;
        if(KeyEvent.KEYCODE_MENU == keyCode && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Toggles the event-type popup grid; the menu key both opens and closes it.
            showMenu();
        }
        else if(KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN)
        {
        	// Back first closes an open sliding menu and only then counts toward leaving the
        	// screen.
        	if(mSlidingMenu.isMenuShowing())
        	{
        		mSlidingMenu.showContent(); 
        	}
        	else
        	{
	            // Two presses within 2000 ms finish the activity, e.g. a press at t shows the
	            // toast, a press at t+1500 finishes, while one at t+2500 shows the toast again and
	            // restarts the window.
	            if((System.currentTimeMillis() - mExitTime) > 2000L)//Press back again within two seconds to exit.
	            {
	                Toast.makeText(getApplicationContext(), R.string.action_settings, Toast.LENGTH_SHORT).show();
	                mExitTime = System.currentTimeMillis();
	            } 
	            else
	            {
	                finish();
	            }
        	}
        }
        else
        {
        	handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
    
    @Override
    public void showMenu() {
        // The popup and grid are built once on first use; the grid takes whatever adapter exists
        // at that moment, and onLoadFinished swaps in new adapters afterwards.
        if (null == mMenuGrid) {
            View menuLayout = mLayoutInflater.inflate(R.layout.calendar_menu_layout, mSlidingMenu, false);
            mMenuGrid = (GridView) menuLayout.findViewById(R.id.gridView);
            mMenuGrid.setAdapter(mMenuAdapter);
            mMenuGrid.setOnItemClickListener(this);
            

            mMenuWindow = new PopupWindow(menuLayout, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, false);
            // An empty BitmapDrawable background lets the PopupWindow handle outside touches and
            // the back key, which together with the two flags below dismisses it on a touch
            // outside.
            mMenuWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            mMenuWindow.setOutsideTouchable(true);
            mMenuWindow.setFocusable(true);
            mMenuWindow.setAnimationStyle(R.style.popupwindow_menu_anim_style);
        }
        
        // Edit mode is switched off on every toggle, so reopening the grid never shows remove
        // buttons left over from a previous visit; the flag is read on the next getView.
        if(mMenuAdapter != null)
        {
        	mMenuAdapter.setEditable(false);
        }

        // A showing popup is dismissed and a hidden one is shown at the bottom of the main layer,
        // making this a toggle.
        if(mMenuWindow != null && mMenuWindow.isShowing())
        {
        	mMenuWindow.dismiss();
        }
        else
        {
        	mMenuWindow.showAtLocation(mMain, Gravity.BOTTOM, 0, 0);
        }
    }
    
    /**
     * Called after a grid action starts another activity, so the popup is not left open when the
     * user returns.
     */
    public void hiddenMenu()
    {
    	if(mMenuWindow != null && mMenuWindow.isShowing())
    	{
    		mMenuWindow.dismiss();
    	}
    }
    
    /**
     * Creates the three page fragments in page order; the calendar fragment is kept in a field
     * because the view-mode buttons call it directly.
     */
    private void addBodys() {
    	mFragments = new ArrayList<Fragment>();
        
        mCalendarFragment = new CalendarFragment();
        mFragments.add(mCalendarFragment);
        
        EventsFragment eventsFragment = new EventsFragment();
        mFragments.add(eventsFragment);
        
        NotesFragment notesFragment = new NotesFragment();
        mFragments.add(notesFragment);
    }

	@Override
	public void onClick(View view) {
        if(view == mBtnCalendar)
        {
        	// Tab clicks only move the pager; the tab style follows through onPageSelected.
        	mViewPager.setCurrentItem(0);
        }
        else if(view == mBtnEvents)
        {
        	mViewPager.setCurrentItem(1);
        }
        else if(view == mBtnNotes)
        {
        	mViewPager.setCurrentItem(2);
        }
        else if(view == mBtnSearch)
        {
        	// The search tab opens a popup instead of a page, so it never moves the pager.
        	showSearchBar();
        }
        else if(view == mBtnViewDay || view == mBtnViewWeek || view == mBtnViewMonth)
        {
            // Each mode button switches the calendar fragment's view and then disables itself
            // while enabling the other two, so the current mode cannot be chosen twice.
            if(view == mBtnViewDay)
            {
                mCalendarFragment.viewDay();

                mBtnViewDay.setEnabled(false);
                mBtnViewWeek.setEnabled(true);
                mBtnViewMonth.setEnabled(true);
            }
            else if(view == mBtnViewWeek)
            {
                mCalendarFragment.viewWeek();
        
                mBtnViewDay.setEnabled(true);
                mBtnViewWeek.setEnabled(false);
                mBtnViewMonth.setEnabled(true);
            }
            else if(view == mBtnViewMonth)
            {
                mCalendarFragment.viewMonth();

                mBtnViewDay.setEnabled(true);
                mBtnViewWeek.setEnabled(true);
                mBtnViewMonth.setEnabled(false);
            }
            // After a mode change the menu closes and the pager returns to the calendar page so
            // the new mode is visible.
            if(mSlidingMenu.isMenuShowing())
            {
                mSlidingMenu.showContent();
            }
            
            mViewPager.setCurrentItem(0);
        }
        else if(view == mGroupSettings)
        {
            // Settings opens in its own activity; the sliding menu stays as it was.
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent); 
        }
        else if(view == mBtnSlide)
        {
            // The slide button toggles the menu, matching a drag gesture.
            if(mSlidingMenu.isMenuShowing())
            {
                mSlidingMenu.showContent();
            }
            else
            {
                mSlidingMenu.showMenu();
            }
        }
	}
	
	/**
	 * Serves the fixed fragment list as pager pages; the manager is kept so destroyItem can run
	 * its own transaction.
	 */
	private final class CalendarFragmentPagerAdapter extends FragmentPagerAdapter
    {
        private FragmentManager mFragmentManager;

        public CalendarFragmentPagerAdapter(FragmentManager fm)
        {
        	super(fm);
        	
        	mFragmentManager = fm;
        }

        @Override
        public Fragment getItem(int index)
        {
        	// Positions at or beyond the list size yield null instead of throwing.
        	return index < getCount() ? mFragments.get(index) : null;
        }

        @Override
        public int getCount()
        {
            return mFragments.size();
        }
        
        @Override
        public void destroyItem(View container, int position, Object object) {
            // Only positions at or beyond getCount reach the removal branch; pages within range
            // are left attached, which with the offscreen limit keeps all three fragments alive.
            if(position >= getCount())
            {
                FragmentTransaction trans = mFragmentManager.beginTransaction();
                trans.remove(getItem(position));
                trans.commit();
            }
        }
        
    }
	
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener()
	{

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Only selection matters here; scroll progress and state callbacks are left empty.
			setCurrentTab(position);
		}
		
	};
	
	/**
	 * The selected tab is disabled so it cannot be clicked again and gets the selected background,
	 * text colour and shadow; every other tab is enabled with the normal style.
	 */
	private void setCurrentTab(int position){
		for(int i = 0; i < mTabButtons.size(); i ++)
		{
			Button tab = mTabButtons.get(i);
			if(i == position)
			{
				tab.setEnabled(false);
				tab.setBackgroundResource(R.drawable.statusbar_btn_selected);
				tab.setTextColor(Color.parseColor("#783000"));
				tab.setShadowLayer(2.0f, 0.0f, 3.0f, Color.parseColor("#ffe9a9"));
			}
			else
			{
				tab.setEnabled(true);
				tab.setBackgroundResource(R.drawable.statusbar_btn_style);
				tab.setTextColor(Color.parseColor("#ffffff"));
				tab.setShadowLayer(2.0f, 0.0f, 2.0f, Color.parseColor("#6c0100"));
			}
		}
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        if(id == QUERY_EVENT_TYPE_ID)
        {
            // Only visible types are loaded, oldest first, so the grid order follows creation
            // time.
            String selection = "visible != 0";
            String[] selectionArgs = null;
            loader = new CursorLoader(MainActivity.this, CalendarType.CONTENT_URI, null, selection, selectionArgs, "addTime asc");
        }
        else if(id == QUERY_KEYWORDS_ID)
        {
            String selection = null;
            String[] selectionArgs = null;
            // The LIMIT clause rides in the sort-order string, so at most the ten newest rows come
            // back when the provider places this text after ORDER BY.
            loader = new CursorLoader(MainActivity.this, SearchHistory.CONTENT_URI, null, selection, selectionArgs, "addTime desc LIMIT 10");
        }

        // An unknown id returns null, so only the two ids above produce loaders.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(loader instanceof CursorLoader)
        {
            CursorLoader cursorLoader = (CursorLoader)loader;
            Uri uri = cursorLoader.getUri();
            if(CalendarType.CONTENT_URI == uri)
            {
                // Despite its name this flag becomes true as soon as any row is editable, because
                // each row's editable value is OR-ed in below.
                boolean noneEditableItems = false;
                // The list is cleared in place rather than replaced, keeping the instance shared
                // with CalendarApplication and any existing adapter.
                if(mAllData == null)
                {
                    mAllData = new ArrayList<CalendarTypeData>();
                }
                else
                {
                    mAllData.clear();
                }

                if(data != null)
                {
                    while(data.moveToNext())
                    {
                        CalendarTypeData typeData = new CalendarTypeData();

                        long id = data.getLong(data.getColumnIndexOrThrow("_id"));
                        String name = data.getString(data.getColumnIndexOrThrow("name"));
                        String baseResName = data.getString(data.getColumnIndexOrThrow("baseResName"));
                        String baseResType = data.getString(data.getColumnIndexOrThrow("baseResType"));
                        // The icon is looked up by name in this package's drawables, e.g. a
                        // baseResName of x becomes net.lorretor.calendar:drawable/x_style with
                        // baseResType as the resource type; getIdentifier returns 0 when no such
                        // resource exists.
                        String strIconStyle = "net.lorretor.calendar:drawable/" + baseResName + "_style";
                        int resIcon = this.getResources().getIdentifier(strIconStyle, baseResType, null);
                        boolean editable = data.getInt(data.getColumnIndexOrThrow("editable")) != 0 ? true : false;
                        boolean visible = data.getInt(data.getColumnIndexOrThrow("visible")) != 0 ? true : false;
                        noneEditableItems |= editable;

                        String mimeType = data.getString(data.getColumnIndexOrThrow("type"));
                        
                        typeData.setId(id);
                        typeData.setName(name);
                        typeData.setIconRes(resIcon);
                        typeData.setEditable(editable);
                        typeData.setMimeType(mimeType);
                        typeData.setBaseResName(baseResName);
                        typeData.setBaseResType(baseResType);
                        typeData.setVisible(visible);

                        mAllData.add(typeData);
                    }
                }
                
                // The add tile is always appended after the data rows, so even an empty table
                // gives the grid one usable entry.
                CalendarTypeData addData = new CalendarTypeData();
                addData.setId(CalendarTypeData.ID_ADD_EVENT_TYPE);
                addData.setIconRes(R.drawable.gridview_item_add_select_style);
                addData.setEditable(false);
                mAllData.add(addData);
                
                // The manage tile appears only when at least one row is editable, since edit mode
                // has nothing to act on otherwise.
                if(noneEditableItems)
                {
	                CalendarTypeData manageData = new CalendarTypeData();
	                manageData.setId(CalendarTypeData.ID_MANAGE_EVENT_TYPE);
	                manageData.setName(getString(R.string.manage_label));
	                manageData.setIconRes(R.drawable.gridview_item_manage_select_style);
	                manageData.setEditable(false);
	                mAllData.add(manageData);
                }
                

                // Fillers round the list up to a multiple of MAX_ROW_COUNT, e.g. 5 rows plus add
                // and manage gives 7, needAddCount is 4 - 3 = 1 and the list ends with 8 entries;
                // 3 rows plus add gives 4 and no fillers.
                int size = mAllData.size();
                if(size % MAX_ROW_COUNT != 0)
                {
                    int needAddCount = MAX_ROW_COUNT - (size % MAX_ROW_COUNT);
                    // needAddCount is always between 1 and 3 inside this branch, so the loop
                    // always runs.
                    if(needAddCount > 0)
                    {
                        for(int index = 0; index < needAddCount; index++)
                        {
                            CalendarTypeData noneData = new CalendarTypeData();
                            noneData.setId(CalendarTypeData.ID_NONE_TYPE);
                            noneData.setEditable(false);
                            mAllData.add(noneData);
                        }
                    }
                }
                
               ((CalendarApplication)getApplication()).setAllCalendarType(mAllData);
                // A new adapter is built on every load, so edit mode falls back to off whenever
                // the event types change.
                mMenuAdapter = new CalendarMenuAdapter(this, mAllData, noneEditableItems);
                // The grid exists only after showMenu has run once; before that the adapter is
                // picked up when the grid is created.
                if(mMenuGrid != null)
                {
                    mMenuGrid.setAdapter(mMenuAdapter);
                }

            }
            else if(SearchHistory.CONTENT_URI == uri)
            {
                // The keyword list is refilled in place, so a SearchBarView already holding this
                // list sees the new contents.
                if(mSearchHistoryData == null)
                {
                    mSearchHistoryData = new ArrayList<SearchHistoryData>();
                }
                else
                {
                    mSearchHistoryData.clear();
                }

                if(data != null)
                {
                    while(data.moveToNext())
                    {
                        SearchHistoryData searchHistoryData = new SearchHistoryData();
                        
                        long id = data.getLong(data.getColumnIndexOrThrow("_id"));
                        String keywords = data.getString(data.getColumnIndexOrThrow("keywords"));
                        // addTime is stored in seconds and converted to milliseconds; the long
                        // multiplier keeps the product from overflowing int, e.g. 1,000,000,000 s
                        // becomes 1,000,000,000,000 ms.
                        long addTime = data.getInt(data.getColumnIndexOrThrow("addTime")) * 1000L;

                        searchHistoryData.setId(id);
                        searchHistoryData.setKeywords(keywords);
                        searchHistoryData.setAddTime(addTime);

                        mSearchHistoryData.add(searchHistoryData);
                    }
                }

                // The search bar exists only after showSearchBar's first call; until then the list
                // is handed over when the bar is created.
                if(mSearchBarView != null)
                {
                    mSearchBarView.setAllKeywords(mSearchHistoryData);
                }
               
            }
        }
        
    }

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Loaders are destroyed and both observers unregistered so no requery or callback reaches
        // the activity after it is gone.
        getLoaderManager().destroyLoader(QUERY_EVENT_TYPE_ID);
        getLoaderManager().destroyLoader(QUERY_KEYWORDS_ID);
        
        getContentResolver().unregisterContentObserver(mEventTypeObserver);
        getContentResolver().unregisterContentObserver(mKeywordsObserver);
    }

	/**
	 * Grid adapter over the shared type list, with an edit mode toggled by the manage tile that
	 * swaps editable rows to a layout with a remove button.
	 */
	private class CalendarMenuAdapter extends BaseAdapter {

        private boolean mEditable = false;
        /**
         * Copied from the loader's flag: true when at least one row in the list is editable.
         */
        private boolean mNoneEditableItems = false;
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		
		private List<CalendarTypeData> mAllData;
        
        
        public CalendarMenuAdapter(Context context, List<CalendarTypeData> allData, boolean noneEditableItems){
        	mContext = context;
        	mLayoutInflater = LayoutInflater.from(mContext);
        	// Stores the caller's list reference, so later in-place changes to mAllData show up
        	// here.
        	mAllData = allData;
            mNoneEditableItems = noneEditableItems;
        }
        
        public void setEditable(boolean editable){
        	mEditable = editable;
        }
        
        public boolean isEditable() {
            return mEditable;
        }

        public boolean isNoneEditableItems() {
            return mNoneEditableItems;
        }
        
        @Override
        public int getCount() {
            return mAllData != null ? mAllData.size() : 0;
        }

        
        @Override
        public Object getItem(int position) {
            return mAllData != null ? mAllData.get(position) : null;
        }

        
        @Override
        public long getItemId(int position) {
        	// Real rows report their type id; a null entry or a missing list falls back to the
        	// position.
        	if(mAllData != null)
        	{
	            CalendarTypeData data = mAllData.get(position);
	            return  data != null ? data.getId() : position;
        	}
        	else
        	{
        		return position;
        	}
        }

        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            // Every call inflates a new view for the row, replacing whatever convertView was
            // passed in.
            final CalendarTypeData data = mAllData.get(position);
            if(data != null)
            {
            	// Rows with ids above zero are shown as type tiles; any other id is matched
            	// against the add, manage and filler constants below.
            	if(data.getId() > 0L)
            	{
		            // The edit layout is used only when the row itself is editable and the adapter
		            // is in edit mode; all other real rows use the plain icon-and-name layout.
		            if(data.isEditable() && mEditable)
		            {
		                convertView = mLayoutInflater.inflate(R.layout.menu_grid_edit_item, null);

		                ImageView imageview = (ImageView) convertView.findViewById(R.id.image_item);
		                Button button = (Button) convertView.findViewById(R.id.text_item);
		                ImageButton btnRemove = (ImageButton) convertView.findViewById(R.id.btn_remove);

		                int resId = data.getIconRes();
		                String name = data.getName();
		                imageview.setImageResource(resId);
		                button.setText(name);
		                
		                // In edit mode tapping the name opens the type editor instead of inserting
		                // an event.
		                button.setOnClickListener(new OnClickListener(){
		                    @Override
		                    public void onClick(View v) {
		                        editEventType(data);
		                    }
		                });
		                
		                btnRemove.setOnClickListener(new OnClickListener(){
		                    @Override
		                    public void onClick(View v) {
		                        // Removing deletes the type row first and then every event whose
		                        // calendarTypeId matches; if the provider notifies the type URI,
		                        // mEventTypeObserver reloads the grid.
		                        Uri uri = ContentUris.withAppendedId(CalendarType.CONTENT_URI, data.getId());
		                        mContext.getContentResolver().delete(uri, null, null);
                                
                                //delete events of this type.
                                String where = "calendarTypeId = ?";
                                String[] selectionArgs = new String[]{String.valueOf(data.getId())};
                                mContext.getContentResolver().delete(Events.CONTENT_URI, where, selectionArgs);
		                    }
		                });
		            }
		            else
		            {
		                convertView = mLayoutInflater.inflate(R.layout.menu_grid_item, null);

		                ImageView imageview = (ImageView) convertView.findViewById(R.id.image_item);
		                TextView textView = (TextView) convertView.findViewById(R.id.text_item);

		                int resId = data.getIconRes();
		                String name = data.getName();
		                imageview.setImageResource(resId);
		                textView.setText(name);
		            }
            	}
                else if(data.getId() == CalendarTypeData.ID_ADD_EVENT_TYPE)
                {
            		convertView = mLayoutInflater.inflate(R.layout.menu_grid_add_item, null);
                }
                else if(data.getId() == CalendarTypeData.ID_MANAGE_EVENT_TYPE)
                {
                	convertView = mLayoutInflater.inflate(R.layout.menu_grid_manage_item, null);
                }
                else if(data.getId() == CalendarTypeData.ID_NONE_TYPE)
                {
            		// Filler entries reuse the plain item layout with no icon or text, only the
            		// normal menu background, to fill the last grid line.
            		convertView = mLayoutInflater.inflate(R.layout.menu_grid_item, null);
            		convertView.setBackgroundResource(R.drawable.calendar_menu_item_normal);
                }
                
            }
            
            // A null entry or an id that matches no case returns convertView as it was passed in.
            return convertView;
        }

	}

	@Override
	public void onItemClick(AdapterView<?> gridview, View view, int position, long id) {
		// The position indexes mAllData directly, which lines up with the grid because the adapter
		// holds the same list.
		if(mAllData != null && mAllData.size() > 0)
		{
			CalendarTypeData data = mAllData.get(position);
			if(data != null)
			{
				// A real type starts an insert for that type and closes the menu; filler entries
				// match no branch and are ignored.
				if(data.getId() > 0L)
				{
                    insertData(data);
					hiddenMenu();
				}
				else if(data.getId() == CalendarTypeData.ID_ADD_EVENT_TYPE)
				{
					addEventType();
					hiddenMenu();
				}
				else if(data.getId() == CalendarTypeData.ID_MANAGE_EVENT_TYPE)
				{
					// The manage tile flips edit mode and redraws the grid; the popup stays open
					// so rows can be edited or removed.
					boolean editable = mMenuAdapter.isEditable();
					mMenuAdapter.setEditable(!editable);
					mMenuAdapter.notifyDataSetChanged();
					
                    // When no row is editable the mode still flips but a toast explains there is
                    // nothing to edit.
                    if(!mMenuAdapter.isNoneEditableItems())
                    {
                        Toast.makeText(this, R.string.no_editable_items, Toast.LENGTH_LONG).show();
                    }
				}
			}
		}
	}

    private void insertData(CalendarTypeData data){
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // The target activity is chosen by the data URI built from the type's MIME type field, and
        // the whole type object travels as the type extra.
        intent.setData(Uri.parse("lorretor://" + data.getMimeType()));
        intent.putExtra("type", data);

        // A failure to start the insert activity is printed and reported with a toast.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.happen_error_label, Toast.LENGTH_LONG).show();
        }
    }
	
	private void addEventType(){
		// The editor opens in insert mode with no data extra, meaning a new event type.
		Intent intent = new Intent(this, net.lorretor.calendar.EventTypeEditorActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		startActivity(intent);
	}
	
	private void editEventType(CalendarTypeData data){
		Intent intent = new Intent(this, net.lorretor.calendar.EventTypeEditorActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		// The editor receives the existing type under the data extra, and the grid popup is closed
		// so it is not left over the editor.
		intent.putExtra("data", data);
		startActivity(intent);

		hiddenMenu();
	}
	
	private void showSearchBar() {
		// The first call builds the popup, shows it and wraps it in a SearchBarView; later calls
		// clear the input and show the same popup again.
		if(mSearchBarWindow == null)
		{
            View searchBarView = mLayoutInflater.inflate(R.layout.searchbar_layout, mSlidingMenu, false);
            mSearchBarWindow = new PopupWindow(searchBarView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, false);
            mSearchBarWindow.setAnimationStyle(R.style.popupwindow_search_anim_style);
            // As with the menu popup, an empty background lets outside touches and the back key
            // dismiss the search bar.
            mSearchBarWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            mSearchBarWindow.setOutsideTouchable(true);
            mSearchBarWindow.setFocusable(true);

            if(mSearchBarWindow != null && mSearchBarWindow.isShowing())
            {
                mSearchBarWindow.dismiss();
            }
            else
            {
	            // showAsDropDown places the popup below the anchor, and the negative offset lifts
	            // it by the tab bar's bottom coordinate, e.g. a bottom of 100 px moves it up 100
	            // px so it covers the tab bar area.
	            mSearchBarWindow.showAsDropDown(mTabBar, 0, -mTabBar.getBottom());
            }

            mSearchBarView = new SearchBarView(this, searchBarView, mSearchBarWindow);
            mSearchBarView.setClearCallback(mClearCallback);
            // This may pass null when the keywords load has not finished; onLoadFinished passes
            // the list later.
            mSearchBarView.setAllKeywords(mSearchHistoryData);
		}
        else
        {
            // Earlier input is cleared so the reopened bar starts empty.
            EditText inputKeywords = (EditText)mSearchBarWindow.getContentView().findViewById(R.id.inputKeywords);
            inputKeywords.getText().clear();
            
            mSearchBarWindow.showAsDropDown(mTabBar, 0, -mTabBar.getBottom());
        }
	}
	
	private SearchBarView.ClearCallback mClearCallback = new SearchBarView.ClearCallback(){
        @Override
        public void callback() {
            // Clearing from the search bar removes all stored keywords; if the provider notifies
            // the history URI, mKeywordsObserver reloads an empty list.
            clearKeywords();
        }
	};
	
    private void clearKeywords(){
        // A null selection deletes every row in the search history table.
        getContentResolver().delete(SearchHistory.CONTENT_URI, null, null);
    }
    
    public void hiddenSearchBar()
    {
    	// The input is cleared before dismissing, so the next showing starts empty as well.
    	if(mSearchBarWindow != null && mSearchBarWindow.isShowing())
    	{
    		EditText inputKeywords = (EditText)mSearchBarWindow.getContentView().findViewById(R.id.inputKeywords);
    		inputKeywords.getText().clear();
    		
    		mSearchBarWindow.dismiss();
    	}
    }
    
    /**
     * Finds activities that answer the plug action and marks each as added or not from the stored
     * plug list; the view building happens back on the main thread.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, PlugItem[]>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the query, so repeated loads never duplicate plug
            // views.
            mGroupInstalledPlugs.removeAllViews();
            mGroupUnInstalledPlugs.removeAllViews();
        }
        
        @Override
        protected PlugItem[] doInBackground(Void... params) {
            Intent mainIntent = new Intent("net.lorretor.calendar.action.PLUG_CALENDAR", null);
            // Every activity with an intent filter for this action is a plug candidate, whether or
            // not the user has added it.
            List<ResolveInfo> allPlugs = mPackageManager.queryIntentActivities(mainIntent, 0);
            ArrayList<PlugItem> addedPlugs = DBUtils.getInstance(getBaseContext()).getPlugs();

            // Stays null when no activity matches, which onPostExecute treats as nothing to show.
            PlugItem[] plugs = null;

            if(allPlugs != null && allPlugs.size() > 0)
            {
                plugs = new PlugItem[allPlugs.size()];

                int index = 0;
                for(ResolveInfo resolveInfo : allPlugs)
                {
                    PlugItem plugItem = new PlugItem(resolveInfo);
                    // Each found activity is matched against the stored plugs with PlugItem's
                    // equality; a match copies the stored installed flag onto the new item.
                    int indexOfPlug = addedPlugs.indexOf(plugItem);
                    if(indexOfPlug != -1)
                    {
                        PlugItem tmp = addedPlugs.get(indexOfPlug);
                        plugItem.installed = tmp.installed;
                    }

                    plugs[index] = plugItem;
                    index++;
                }
            }

            return plugs;
        }

        @Override
        protected void onPostExecute(PlugItem[] result) {
            super.onPostExecute(result);

            // no plug activities were found
            if(result == null)
            {
                return;
            }

            for(PlugItem plugItem : result)
            {
                if(plugItem != null)
                {
                    // Each plug gets its own view, with mPlugListener attached so its button can
                    // move it between groups.
                    PlugView plugView = new PlugView(getBaseContext());
                    View child = plugView.getContent(plugItem, mPackageManager, mPlugListener);
                    // Added plugs go to the installed group, all others to the not-installed
                    // group.
                    if(plugItem.installed)
                    {
                        mGroupInstalledPlugs.addView(child);
                    }
                    else
                    {
                        mGroupUnInstalledPlugs.addView(child);
                    }
                }
            }
        }
    }

    private PlugListener mPlugListener = new PlugListener(){
        @Override
        public void onChange(final View content, final Button button, final PlugItem plugItem) {
            if(plugItem != null)
            {
                // The display name is needed only when adding, since addPlug stores it with the
                // package and class names.
                String name = plugItem.getName(mPackageManager);
                
                if(plugItem.installed)
                {
                	// For an added plug a successful removal flips installed to false, so the view
                	// moves to the not-installed group, its button shows the add label and
                	// clicking it does nothing.
                	boolean result = DBUtils.getInstance(getBaseContext()).removePlug(plugItem.packageName, plugItem.className);
                	if(result)
                	{
	                    plugItem.installed = !plugItem.installed;
	                    
	                    View child = content;
	                    if(plugItem.installed)
	                    {
	                        mGroupUnInstalledPlugs.removeView(child);
	                        mGroupInstalledPlugs.addView(child);
	                        button.setText(R.string.uninstall_label);
	                        
	                        // The listener launches the plug's own intent; FLAG_ACTIVITY_NEW_TASK
	                        // is needed because it starts from the base context rather than from
	                        // an activity.
	                        content.setOnClickListener(new OnClickListener(){

								@Override
								public void onClick(View v) {
						            Intent intent = plugItem.intent;
						            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                            getBaseContext().startActivity(intent);
								}
	                        	
	                        });
	                    }
	                    else
	                    {
	                        mGroupInstalledPlugs.removeView(child);
	                        mGroupUnInstalledPlugs.addView(child);
	                        button.setText(R.string.add_label);
	                        
	                        content.setOnClickListener(null);
	                    }
                	}
                }
                else
                {
                	// For a plug not yet added a successful add flips installed to true, so the
                	// view moves to the installed group, its button shows the uninstall label and
                	// clicking the view opens the plug.
                	boolean result = DBUtils.getInstance(getBaseContext()).addPlug(name, plugItem.packageName, plugItem.className);
                	if(result)
                	{
	                    plugItem.installed = !plugItem.installed;
	                    
	                    View child = content;
	                    if(plugItem.installed)
	                    {
	                        mGroupUnInstalledPlugs.removeView(child);
	                        mGroupInstalledPlugs.addView(child);
	                        button.setText(R.string.uninstall_label);
	                        
	                        content.setOnClickListener(new OnClickListener(){

								@Override
								public void onClick(View v) {
		                			Intent intent = plugItem.intent;
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                            getBaseContext().startActivity(intent);
								}
	                        	
	                        });
	                    }
	                    else
	                    {
	                        mGroupInstalledPlugs.removeView(child);
	                        mGroupUnInstalledPlugs.addView(child);
	                        button.setText(R.string.add_label);
	                        
	                        content.setOnClickListener(null);
	                    }
                	}
                }
            }
        }
    };
    
    private void loadAllPlugs(){
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    // um analytics start
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Paired with onPause so MobclickAgent records when this screen is in the foreground.
        MobclickAgent.onResume(MainActivity.this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Ends the session that onResume started; the two calls must stay paired for each resume.
        MobclickAgent.onPause(MainActivity.this);
    }
    
    // um analytics end
}
