/*
 * Fetches and lays out the fortune data for one sign and one period. The chosen sign and period
 * live in mConstellation and mPeriod. Every click that changes either one calls loadConstellation,
 * which shows the loading text, cancels any running fetch and starts a LoadConstellationTask. That
 * task fetches through ConstellationUtils on a pool thread. Back on the UI thread, it either fills
 * the period's group through showData and flips to it, or leaves the empty text showing. The sign
 * menu is a PopupWindow built on first use, and its buttons send their clicks to the same onClick.
 */
package net.lorretor.calendar.plug;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.ConstellationData;
import net.lorretor.calendar.util.ConstellationUtils;

/**
 * Shows the fortune of one sign for today, tomorrow, this week or this year. The sign is chosen
 * from a menu under the sign's name, the period with the four buttons; each choice fetches the
 * fortune again. Signs are numbered 0 to 11 in the order of Constellation_Array.
 */
public class ConstellationPlug extends Activity implements View.OnClickListener {

    /**
     * Period numbers double as indexes into mPeriodButtons, mPeriodGroups and the flipper's
     * children.
     */
    private static final int PERIOD_TODAY = 0;
    private static final int PERIOD_TOMORROW = 1;
    private static final int PERIOD_WEEK = 2;
    private static final int PERIOD_YEAR = 3;

    /**
     * The flipper shows one group per period, in period order, and the empty text last.
     */
    private static final int CHILD_EMPTY = 4;

    /**
     * Indexed by sign number, so it must stay in step with Constellation_Array and MENU_ITEM_IDS.
     */
    private static final int[] CONSTELLATION_ICONS = {
        R.drawable.constellation_0,
        R.drawable.constellation_1,
        R.drawable.constellation_2,
        R.drawable.constellation_3,
        R.drawable.constellation_4,
        R.drawable.constellation_5,
        R.drawable.constellation_6,
        R.drawable.constellation_7,
        R.drawable.constellation_8,
        R.drawable.constellation_9,
        R.drawable.constellation_10,
        R.drawable.constellation_11
    };

    /**
     * The menu's buttons, one per sign in sign order.
     */
    private static final int[] MENU_ITEM_IDS = {
        R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6,
        R.id.text7, R.id.text8, R.id.text9, R.id.text10, R.id.text11, R.id.text12
    };

    /**
     * Slots of the day layout for the first four items: the item at index i, for i below 4, fills
     * RATING_TITLE_IDS[i] and RATING_IDS[i].
     */
    private static final int[] RATING_TITLE_IDS = {R.id.text1, R.id.text2, R.id.text3, R.id.text4};
    private static final int[] RATING_IDS = {R.id.rating1, R.id.rating2, R.id.rating3, R.id.rating4};

    private LayoutInflater mLayoutInflater;
    /**
     * Sign names in sign order, loaded once in onCreate and read by index in showMenu and
     * showConstellation.
     */
    private String[] mConstellationNames;

    private Button mBtnBack;
    private View mGroupConstellation;
    private TextView mTextConstellation;
    private TextView mTextDate;
    private Button[] mPeriodButtons;
    private ViewGroup[] mPeriodGroups;
    private ViewFlipper mViewFlipper;
    private TextView mTextEmpty;
    /**
     * Null until the first showMenu, then built once and reused.
     */
    private PopupWindow mMenuWindow;

    /**
     * Selected sign, from 0 to 11; starts with the first sign.
     */
    private int mConstellation = 0;
    private int mPeriod = PERIOD_TODAY;
    /**
     * The latest fetch, kept so that the next load can cancel it.
     */
    private AsyncTask<Integer, Void, ConstellationData> mLoadConstellationTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.constellation_plug_layout);
        mLayoutInflater = LayoutInflater.from(this);
        mConstellationNames = getResources().getStringArray(R.array.Constellation_Array);

        mBtnBack = (Button) findViewById(R.id.btnBack);
        mGroupConstellation = findViewById(R.id.groupConstellation);
        mTextConstellation = (TextView) findViewById(R.id.textConstellation);
        mTextDate = (TextView) findViewById(R.id.textDate);
        // Array order is period order, so a button's index is the period it picks.
        mPeriodButtons = new Button[] {
            (Button) findViewById(R.id.btnToday),
            (Button) findViewById(R.id.btnTomorrow),
            (Button) findViewById(R.id.btnWeek),
            (Button) findViewById(R.id.btnYear)
        };
        // Same period order as the buttons; showData fills the group at the period's index.
        mPeriodGroups = new ViewGroup[] {
            (ViewGroup) findViewById(R.id.groupToday),
            (ViewGroup) findViewById(R.id.groupTomorrow),
            (ViewGroup) findViewById(R.id.groupWeek),
            (ViewGroup) findViewById(R.id.groupYear)
        };
        mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        mTextEmpty = (TextView) findViewById(R.id.textEmpty);

        mBtnBack.setOnClickListener(this);
        mGroupConstellation.setOnClickListener(this);
        for (Button button : mPeriodButtons) {
            button.setOnClickListener(this);
        }
        // The first fetch runs with the defaults, sign 0 and today.
        loadConstellation();
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnBack) {
            finish();
        } else if (v == mGroupConstellation) {
            showMenu();
        } else {
            for (int i = 0; i < mPeriodButtons.length; i++) {
                if (v == mPeriodButtons[i]) {
                    // A period button sets mPeriod to its index and keeps the sign.
                    mPeriod = i;
                    loadConstellation();
                    return;
                }
            }
            // Otherwise one of the menu's signs, which carry their number as the tag.
            if (v.getTag() instanceof Integer) {
                mConstellation = (Integer) v.getTag();
                // mMenuWindow cannot be null here, since the sign buttons exist only inside the
                // menu it shows.
                mMenuWindow.dismiss();
                loadConstellation();
            }
        }
    }

    private void showMenu() {
        if (mMenuWindow == null) {
            // Inflated with no parent, because the popup becomes its container.
            View menu = mLayoutInflater.inflate(R.layout.constellation_menu_layout, null);
            for (int i = 0; i < MENU_ITEM_IDS.length; i++) {
                Button item = (Button) menu.findViewById(MENU_ITEM_IDS[i]);
                item.setText(mConstellationNames[i]);
                item.setCompoundDrawablesWithIntrinsicBounds(0, CONSTELLATION_ICONS[i], 0, 0);
                // The tag is the sign number that onClick reads back.
                item.setTag(i);
                item.setOnClickListener(this);
            }
            // The false focusable flag is overridden by setFocusable(true) below, which lets the
            // menu take key events such as back.
            mMenuWindow = new PopupWindow(menu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            // An empty background lets a touch outside the menu close it.
            mMenuWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            mMenuWindow.setOutsideTouchable(true);
            mMenuWindow.setFocusable(true);
            mMenuWindow.setAnimationStyle(R.style.popupwindow_constellation_menu_anim_style);
            mMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Closing by any means, whether a sign click or a touch outside, brings back
                    // the closed arrow.
                    showConstellation(false);
                }
            });
        }
        mMenuWindow.showAsDropDown(mGroupConstellation);
        // The arrow turns to its open form once the popup is showing.
        showConstellation(true);
    }

    /**
     * The chosen sign's name and icon, with an arrow telling whether the menu is open.
     */
    private void showConstellation(boolean menuShowing) {
        mTextConstellation.setText(mConstellationNames[mConstellation]);
        mTextConstellation.setCompoundDrawablesWithIntrinsicBounds(CONSTELLATION_ICONS[mConstellation], 0,
                menuShowing ? R.drawable.constellation_btn_unextends_style : R.drawable.constellation_btn_extends_style, 0);
    }

    private void loadConstellation() {
        // Also shows the name and icon of a sign just picked from the menu.
        showConstellation(false);
        // Cleared so that an earlier period's date does not stay up while the new one loads.
        mTextDate.setText("");
        for (int i = 0; i < mPeriodButtons.length; i++) {
            // Only the current period's button is marked selected.
            mPeriodButtons[i].setSelected(i == mPeriod);
        }
        mTextEmpty.setText(R.string.loading_data_label);
        // The empty child shows the loading text until the answer arrives.
        mViewFlipper.setDisplayedChild(CHILD_EMPTY);
        // A slower answer for an earlier choice must not overwrite this one.
        if (mLoadConstellationTask != null && !mLoadConstellationTask.isCancelled()) {
            // A cancelled AsyncTask does not run onPostExecute, so its result never reaches
            // showData.
            mLoadConstellationTask.cancel(true);
        }
        // The thread pool lets a new fetch start without queueing behind a cancelled one. The
        // period is fixed in the task at construction, and the sign is passed as its parameter.
        mLoadConstellationTask = new LoadConstellationTask(mPeriod).executeOnExecutor(
                LoadConstellationTask.THREAD_POOL_EXECUTOR, mConstellation);
    }

    private void showData(int period, ConstellationData data) {
        // Uses the task's period, not mPeriod, so the data goes to the group it was fetched for.
        ViewGroup group = mPeriodGroups[period];
        // Views from an earlier fetch for this period are removed first so that items do not pile
        // up.
        group.removeAllViews();
        ConstellationData.ConstellationItem[] items = data.mItems;
        if (period == PERIOD_TODAY || period == PERIOD_TOMORROW) {
            // A day has four rated items first, then items told in a word.
            View dayView = mLayoutInflater.inflate(R.layout.constellation_day_layout, group, false);
            ViewGroup groupDetailed = (ViewGroup) dayView.findViewById(R.id.groupDetailed);
            // The index decides the slot: indexes 0 to 3 fill the rated rows and every later index
            // adds a row to groupDetailed. For example, six items give four ratings and two rows.
            for (int i = 0; i < items.length; i++) {
                ConstellationData.ConstellationItem item = items[i];
                // A null item is skipped but still uses up its index, so its rated slot keeps the
                // layout's default title and rating.
                if (item == null) {
                    continue;
                }
                if (i < RATING_IDS.length) {
                    ((TextView) dayView.findViewById(RATING_TITLE_IDS[i])).setText(item.mTitle);
                    ((RatingBar) dayView.findViewById(RATING_IDS[i])).setRating(item.mRank);
                } else {
                    View itemView = mLayoutInflater.inflate(R.layout.constellation_day_item_layout, groupDetailed, false);
                    ((TextView) itemView.findViewById(R.id.textDetailedTitle)).setText(item.mTitle);
                    ((TextView) itemView.findViewById(R.id.textDetailed)).setText(item.mValue);
                    groupDetailed.addView(itemView);
                }
            }
            group.addView(dayView);
        } else {
            // A week or a year tells every item at length, with its rating when it has one.
            for (ConstellationData.ConstellationItem item : items) {
                if (item == null) {
                    continue;
                }
                View itemView = mLayoutInflater.inflate(R.layout.constellation_week_year_item_layout, group, false);
                ((TextView) itemView.findViewById(R.id.textDetailedTitle)).setText(item.mTitle);
                RatingBar rating = (RatingBar) itemView.findViewById(R.id.ratingDetailed);
                rating.setRating(item.mRank);
                // A rank of 0 or less hides the bar instead of showing empty stars.
                rating.setVisibility(item.mRank > 0 ? View.VISIBLE : View.GONE);
                ((TextView) itemView.findViewById(R.id.textDetailed)).setText(item.mValue);
                group.addView(itemView);
            }
        }
        // The date text comes with the data, so it appears only after a successful fetch.
        mTextDate.setText(data.mDate);
        // Flips from the loading child to the period's group.
        mViewFlipper.setDisplayedChild(period);
    }

    private class LoadConstellationTask extends AsyncTask<Integer, Void, ConstellationData> {

        /**
         * Fixed when the task is made, so the answer is drawn for the period that was asked for.
         */
        private int mTaskPeriod;

        public LoadConstellationTask(int period) {
            mTaskPeriod = period;
        }

        @Override
        protected ConstellationData doInBackground(Integer... params) {
            // The sign number passed by loadConstellation.
            int index = params[0];
            if (mTaskPeriod == PERIOD_TOMORROW) {
                return ConstellationUtils.getTomorrowConstellation(index);
            } else if (mTaskPeriod == PERIOD_WEEK) {
                return ConstellationUtils.getWeekConstellation(index);
            } else if (mTaskPeriod == PERIOD_YEAR) {
                return ConstellationUtils.getYearConstellation(index);
            }
            // Today, and any period number not matched above, fetches today's fortune.
            return ConstellationUtils.getTodayConstellation(index);
        }

        @Override
        protected void onPostExecute(ConstellationData result) {
            super.onPostExecute(result);
            // No answer, or one that could not be read into items, shows the empty text.
            if (result != null && result.mItems != null) {
                showData(mTaskPeriod, result);
            } else {
                // The flipper stays on the empty child, which now shows the empty text instead of
                // the loading text.
                mTextEmpty.setText(R.string.constellation_empty_label);
            }
        }
    }
}
