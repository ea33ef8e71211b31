/*
 * Lets the user create or edit a custom event type by typing a name and choosing an icon from one
 * of four tabbed icon groups, then saves the type through the calendar content provider. onCreate
 * wires the views and shows the first group. For an ACTION_EDIT intent it also preloads the stored
 * name and finds the stored icon within the groups. Tab clicks call setCurrentTab, which restyles
 * the tab buttons and swaps the adapter's icon array. Grid clicks record the chosen group and slot
 * in mCheckedPosition, which the inner ImageAdapter reads to highlight the chosen cell. Pressing
 * OK validates the input, then inserts or updates depending on the intent action.
 */
package net.lorretor.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.DBUtils;
import net.lorretor.calendar.view.CalendarGridView;

public class EventTypeEditorActivity extends BaseActivity implements
		View.OnClickListener {
	private static final int INDEX_TOP = 0;
	private static final int INDEX_LIVE = 1;
	private static final int INDEX_WORK = 2;
	private static final int INDEX_PLAY = 3;
	/**
	 * Fixed length of every group array; slots past the assigned icons stay 0, so each tab's grid
	 * shows 27 cells, e.g. FACES_WORK fills only slots 0 to 5.
	 */
	private static final int MAX_FACE_GROUP_COUNT = 27;
	/**
	 * Marks that no icon has been chosen; onClick rejects any negative entry before indexing
	 * FACES_GROUP.
	 */
	private static final int NONE_CHECKED_POSITION = -1;

	/** 默认选中的类型编号和条目下标 **/
	private final int[] DEFAULT_CHECKED_POSITION = { 0, NONE_CHECKED_POSITION };

	/**
	 * Indexed first by tab number (INDEX_TOP to INDEX_PLAY), then by grid position, so
	 * FACES_GROUP[tab][position] is the drawable shown in that cell.
	 */
	private static final int[][] FACES_GROUP = new int[4][MAX_FACE_GROUP_COUNT];
	private static final int[] FACES_TOP = new int[MAX_FACE_GROUP_COUNT];
	private static final int[] FACES_LIVE = new int[MAX_FACE_GROUP_COUNT];
	private static final int[] FACES_WORK = new int[MAX_FACE_GROUP_COUNT];
	private static final int[] FACES_PLAY = new int[MAX_FACE_GROUP_COUNT];

	private ImageView mImgIcon;
	private EditText mEditName;
	private Button mBtnOK;
	private Button mBtnCancel;

	/** 常用：0，生活：1，工作：2，娱乐：3 **/
	private Button mBtnChangyong;
	private Button mBtnShenghuo;
	private Button mBtnGongzuo;
	private Button mBtnYule;

	private CalendarGridView mGridFace;
	private LinearLayout mEditGroup;

	private ImageAdapter mAdapter;

	/**
	 * Kept in tab-index order so that setCurrentTab can match button i to tab i.
	 */
	private ArrayList<Button> mTabButtons;

	// 记录所有图标的选中的位置（类型编号和类型下标）
	private int[] mCheckedPosition = DEFAULT_CHECKED_POSITION;

	// 记录当前所选的tab编号
	private int mCurrentTabIndex = 0;

	static {
		// The common group reuses icons from the other three groups, so one drawable can sit in
		// two groups; findIconPosition reports the first match, which is in this group.
		FACES_TOP[0] = R.drawable.ic_live01_icon;
		FACES_TOP[1] = R.drawable.ic_live12_icon;
		FACES_TOP[2] = R.drawable.ic_play03_icon;
		FACES_TOP[3] = R.drawable.ic_live03_icon;
		FACES_TOP[4] = R.drawable.ic_live04_icon;
		FACES_TOP[5] = R.drawable.ic_play04_icon;
		FACES_TOP[6] = R.drawable.ic_play05_icon;
		FACES_TOP[7] = R.drawable.ic_live09_icon;
		FACES_TOP[8] = R.drawable.ic_live10_icon;
		FACES_TOP[9] = R.drawable.ic_play01_icon;
		FACES_TOP[10] = R.drawable.ic_live05_icon;
		FACES_TOP[11] = R.drawable.ic_live13_icon;
		FACES_TOP[12] = R.drawable.ic_work02_icon;
		FACES_TOP[13] = R.drawable.ic_work04_icon;

		FACES_LIVE[0] = R.drawable.ic_live01_icon;
		FACES_LIVE[1] = R.drawable.ic_live02_icon;
		FACES_LIVE[2] = R.drawable.ic_live03_icon;
		FACES_LIVE[3] = R.drawable.ic_live04_icon;
		FACES_LIVE[4] = R.drawable.ic_live05_icon;
		FACES_LIVE[5] = R.drawable.ic_live06_icon;
		FACES_LIVE[6] = R.drawable.ic_live07_icon;
		FACES_LIVE[7] = R.drawable.ic_live08_icon;
		FACES_LIVE[8] = R.drawable.ic_live09_icon;
		FACES_LIVE[9] = R.drawable.ic_live10_icon;
		FACES_LIVE[10] = R.drawable.ic_live11_icon;
		FACES_LIVE[11] = R.drawable.ic_live12_icon;
		FACES_LIVE[12] = R.drawable.ic_live13_icon;
		FACES_LIVE[13] = R.drawable.ic_live14_icon;

		FACES_WORK[0] = R.drawable.ic_work01_icon;
		FACES_WORK[1] = R.drawable.ic_work02_icon;
		FACES_WORK[2] = R.drawable.ic_work03_icon;
		FACES_WORK[3] = R.drawable.ic_work04_icon;
		FACES_WORK[4] = R.drawable.ic_work05_icon;
		FACES_WORK[5] = R.drawable.ic_work06_icon;

		FACES_PLAY[0] = R.drawable.ic_play01_icon;
		FACES_PLAY[1] = R.drawable.ic_play02_icon;
		FACES_PLAY[2] = R.drawable.ic_play03_icon;
		FACES_PLAY[3] = R.drawable.ic_play04_icon;
		FACES_PLAY[4] = R.drawable.ic_play05_icon;
		FACES_PLAY[5] = R.drawable.ic_play06_icon;
		FACES_PLAY[6] = R.drawable.ic_play07_icon;

		FACES_GROUP[0] = FACES_TOP;
		FACES_GROUP[1] = FACES_LIVE;
		FACES_GROUP[2] = FACES_WORK;
		FACES_GROUP[3] = FACES_PLAY;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentTitle(R.string.custom_label, mLeftButton, null);
		setContentBody(R.layout.event_type_editor);

		mImgIcon = (ImageView) findViewById(R.id.imgIcon);
		mEditName = (EditText) findViewById(R.id.editName);
		mBtnOK = (Button) findViewById(R.id.btnOK);
		mBtnCancel = (Button) findViewById(R.id.btnCancel);

		mBtnChangyong = (Button) findViewById(R.id.btnChangyong);
		mBtnShenghuo = (Button) findViewById(R.id.btnShenghuo);
		mBtnGongzuo = (Button) findViewById(R.id.btnGongzuo);
		mBtnYule = (Button) findViewById(R.id.btnYule);

		mGridFace = (CalendarGridView) findViewById(R.id.gridFace);

		mEditGroup = (LinearLayout) findViewById(R.id.editGroup);

		mLeftButton.setOnClickListener(this);
		mBtnOK.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		mBtnChangyong.setOnClickListener(this);
		mBtnShenghuo.setOnClickListener(this);
		mBtnGongzuo.setOnClickListener(this);
		mBtnYule.setOnClickListener(this);

		mTabButtons = new ArrayList<Button>();
		mTabButtons.add(mBtnChangyong);
		mTabButtons.add(mBtnShenghuo);
		mTabButtons.add(mBtnGongzuo);
		mTabButtons.add(mBtnYule);

		// Shows the error whenever the field becomes empty and clears it as soon as there is text.
		mEditName.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String content = s.toString();
				if (TextUtils.isEmpty(content)) {
					displayInputError();
				} else {
					mEditName.setError(null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		// The adapter starts on the common group; the setCurrentTab call right after it styles the
		// tab buttons to match.
		mAdapter = new ImageAdapter(EventTypeEditorActivity.this, FACES_TOP,
				mCurrentTabIndex);
		mGridFace.setAdapter(mAdapter);
		setCurrentTab(INDEX_TOP);
		mGridFace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Records the group and slot rather than the resource id; a click on an empty slot
				// is recorded too, and onClick later rejects it because its resource id is 0.
				mImgIcon.setImageResource(FACES_GROUP[mCurrentTabIndex][position]);
				mCheckedPosition[0] = mCurrentTabIndex;
				mCheckedPosition[1] = position;
				mAdapter.setChecked(mCheckedPosition);
				mAdapter.notifyDataSetChanged();
			}
		});

		mEditName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mEditGroup.setBackgroundResource(R.drawable.input_pressed);
				} else {
					mEditGroup.setBackgroundResource(R.drawable.input_normal);
				}
			}
		});

		Intent intent = getIntent();
		String action = intent.getAction();
		// 编辑事件类型
		if (Intent.ACTION_EDIT.equals(action)) {
			Bundle bundle = intent.getExtras();
			CalendarTypeData cData = (CalendarTypeData) bundle
					.getSerializable("data");
			if (cData != null) {
				mEditName.setText(cData.getName());
				// Moves the cursor to the end of the preloaded name, using length 0 when the name
				// is null or empty.
				int len = TextUtils.isEmpty(cData.getName()) ? 0 : cData
						.getName().length();
				mEditName.setSelection(len);
				String baseResName = cData.getBaseResName();
				String baseResType = cData.getBaseResType();
				// Rebuilds the drawable name from the stored base name plus the _icon suffix,
				// qualified with the package; getIdentifier returns 0 when no such resource
				// exists.
				String strIcon = "net.lorretor.calendar:drawable/"
						+ baseResName + "_icon";
				int resId = getResources().getIdentifier(strIcon, baseResType,
						null);
				mImgIcon.setImageResource(resId);
				findIconPosition(resId);
				// Switches to the group that holds the stored icon, then passes the found position
				// to the adapter so the matching cell is highlighted.
				setCurrentTab(mCheckedPosition[0]);
				mAdapter.setChecked(mCheckedPosition);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 根据传入的resId，找到对应的mCheckedPosition位置
	 * 
	 * @param resId
	 */
	private void findIconPosition(int resId) {
		// Scans the groups in order and stops at the first match, so an icon present in both the
		// common group and its own group resolves to the common group; with no match,
		// mCheckedPosition is left unchanged.
		for (int i = 0; i < FACES_GROUP.length; i++) {
			for (int j = 0; j < MAX_FACE_GROUP_COUNT; j++) {
				int r = FACES_GROUP[i][j];
				if (resId == r) {
					mCheckedPosition[0] = i;
					mCheckedPosition[1] = j;
					return;
				}
			}
		}
	}

	/**
	 * set current tab
	 * 
	 * @param index
	 */
	public void setCurrentTab(int index) {
		// The selected tab's button is bolded and disabled so it cannot be pressed again, while
		// the other buttons are re-enabled; the adapter then receives the new group's array.
		mCurrentTabIndex = index;
		for (int i = 0; i < mTabButtons.size(); i++) {
			Button btn = mTabButtons.get(i);
			if (i == index) {
				btn.setTextColor(getResources().getColor(
						R.color.add_event_type_changyong_press));
				btn.getPaint().setFakeBoldText(true);
				btn.setEnabled(false);
			} else {
				btn.setTextColor(getResources().getColor(
						R.color.add_event_type_changyong));
				btn.getPaint().setFakeBoldText(false);
				btn.setEnabled(true);
			}
		}
		mAdapter.setAllData(FACES_GROUP[index], mCurrentTabIndex);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		if (mLeftButton == view || mBtnCancel == view) {
			finish();
		} else if (view == mBtnOK) {
			// 先取出所有数据
			String name = mEditName.getText().toString();
			// No icon has been chosen, so an empty name is still flagged to report both problems
			// at once, and the method returns before indexing with -1.
			if (mCheckedPosition[0] < 0 || mCheckedPosition[1] < 0) {
				if (TextUtils.isEmpty(name)) {
					displayInputError();
				} else {
					mEditName.setError(null);
				}
				Toast.makeText(this, R.string.input_error_label,
						Toast.LENGTH_LONG).show();
				return;
			}
			int resId = FACES_GROUP[mCheckedPosition[0]][mCheckedPosition[1]];
			// 检查合法性
			if (resId == 0 || TextUtils.isEmpty(name)) {
				if (TextUtils.isEmpty(name)) {
					displayInputError();
				} else {
					mEditName.setError(null);
				}
				Toast.makeText(this, R.string.input_error_label,
						Toast.LENGTH_LONG).show();
			} else {
				// 存入数据库
				Intent intent = getIntent();
				String action = intent.getAction();
				boolean isSuccess = false;
				// 添加事件类型
				if (Intent.ACTION_INSERT.equals(action)) {
					isSuccess = insertEventType(name, resId);
					if (isSuccess) {
						Toast.makeText(this,
								R.string.operate_successfully_label,
								Toast.LENGTH_LONG).show();
						finish();
					} else {
						Toast.makeText(this,
								R.string.operate_unsuccessfully_label,
								Toast.LENGTH_LONG).show();
					}
				}
				// 编辑事件类型
				else if (Intent.ACTION_EDIT.equals(action)) {
					Bundle bundle = intent.getExtras();
					CalendarTypeData cData = (CalendarTypeData) bundle
							.getSerializable("data");
					if (cData != null) {
						// The id carried in the passed data identifies the row to update.
						long typeId = cData.getId();
						isSuccess = editEventType(typeId, name, resId);
						if (isSuccess) {
							Toast.makeText(this,
									R.string.operate_successfully_label,
									Toast.LENGTH_LONG).show();
							finish();
						} else {
							Toast.makeText(
									this,
									R.string.operate_unsuccessfully_label,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		} else if (view == mBtnChangyong) {
			setCurrentTab(INDEX_TOP);
		} else if (view == mBtnShenghuo) {
			setCurrentTab(INDEX_LIVE);
		} else if (view == mBtnGongzuo) {
			setCurrentTab(INDEX_WORK);
		} else if (view == mBtnYule) {
			setCurrentTab(INDEX_PLAY);
		}
	}

	/**
	 * display input error message about editName
	 */
	private void displayInputError() {
		// Moves focus to the field so the error shows there; the span colors the whole message
		// black.
		mEditName.requestFocus();
		String estring = getString(R.string.empty_label);
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
		ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
		mEditName.setError(ssbuilder);
	}

	/**
	 * add event type
	 * 
	 * @param name
	 * @param resId
	 * @return
	 */
	private boolean insertEventType(String name, int resId) {
		// Stores the icon by base name and resource type name rather than by numeric id, so
		// onCreate can rebuild it later with getIdentifier; nothing is inserted when
		// DBUtils.getBaseName returns null.
		boolean ret = false;
		Resources res = getResources();
		String baseResName = DBUtils.getBaseName(res, resId);
		String baseResType = res.getResourceTypeName(resId);
		ContentResolver cResolver = getContentResolver();
		if (baseResName != null) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("baseResName", baseResName);
			values.put("baseResType", baseResType);
			values.put("type", "dingyi");
			values.put("description", name);
			values.put("editable", true);
			values.put("visible", true);
			// Stored in seconds since the epoch, e.g. 1,700,000,000,123 ms becomes 1,700,000,000.
			values.put("addTime", System.currentTimeMillis() / 1000);
			Uri uri = cResolver.insert(CalendarColumn.CalendarType.CONTENT_URI, values);
			long rowIndex = ContentUris.parseId(uri);
			// Counts as success only when the id at the end of the returned URI is positive.
			if (rowIndex > 0) {
				ret = true;
			}
		}
		return ret;
	}

	private boolean editEventType(long typeId, String name, int resId) {
		boolean ret = false;
		Resources res = getResources();
		String baseResName = DBUtils.getBaseName(res, resId);
		String baseResType = res.getResourceTypeName(resId);
		ContentResolver cResolver = getContentResolver();
		// The row URI is CONTENT_URI with typeId appended, e.g. ending in /5 for id 5.
		Uri uri = ContentUris.withAppendedId(CalendarColumn.CalendarType.CONTENT_URI, typeId);
		if (baseResName != null && uri != null) {
			// Only the name, icon and description change; type, editable, visible and addTime keep
			// their stored values.
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("baseResName", baseResName);
			values.put("baseResType", baseResType);
			values.put("description", name);
			int updateNum = cResolver.update(uri, values, null, null);
			// Counts as success when at least one row was updated.
			if (updateNum > 0) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Supplies one ImageView per slot of the current group's array. It reads the outer
	 * mCheckedPosition field, and mGroupIndex records which group is shown, so only the chosen
	 * cell in that group is highlighted.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private int[] mAllData;
		private int mGroupIndex;

		public ImageAdapter(Context c, int[] allData, int groupIndex) {
			mContext = c;
			mAllData = allData;
			mGroupIndex = groupIndex;
			mCheckedPosition = DEFAULT_CHECKED_POSITION;
		}

		/**
		 * set current checked position
		 * 
		 * @param checkedPosition
		 */
		public void setChecked(int[] checkedPosition) {
			mCheckedPosition = checkedPosition;
		}

		public void setAllData(int[] allData, int groupIndex) {
			mCheckedPosition = DEFAULT_CHECKED_POSITION;
			mAllData = allData;
			mGroupIndex = groupIndex;
		}

		/**
		 * Equals the array length, 27, including empty slots.
		 */
		public int getCount() {
			return mAllData.length;
		}

		public Object getItem(int position) {
			return (position >= 0 && position < mAllData.length) ? Integer
					.valueOf(mAllData[position]) : Integer.valueOf(0);
		}

		/**
		 * Uses the drawable id itself as the item id, or 0 when the position is out of range.
		 */
		public long getItemId(int position) {
			return (position >= 0 && position < mAllData.length) ? mAllData[position]
					: 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imgView;
			// Reuses a recycled view when the grid offers one and creates a new ImageView only
			// otherwise.
			if (convertView == null) {
				imgView = new ImageView(mContext);
			} else {
				imgView = (ImageView) convertView;
			}
			int resId = mAllData[position];
			if (position >= 0 && position < mAllData.length) {
				imgView.setImageResource(resId);
			}

			// Highlights the cell only when the checked group is the shown group, the slot matches
			// and the slot is not empty; e.g. a checked position of {2, 3} highlights cell 3 only
			// on the work tab.
			if (mCheckedPosition[0] == mGroupIndex
					&& mCheckedPosition[1] == position && resId != 0) {
				imgView.setBackgroundResource(R.drawable.icon_background_pressed);
			} else {
				imgView.setBackgroundResource(R.drawable.icon_background_style);
			}
			return imgView;
		}
	}

}
