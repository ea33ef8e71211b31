/*
 * Base for fragments that show a timeline list of BaseData items. onCreateView inflates the
 * loading view and the item menu, and onActivityCreated reads image size limits and wires
 * mTimeLine to this class's click handlers, so a subclass must assign mTimeLine before then. A tap
 * on an item with a positive id resolves its CalendarTypeData, first from the application and then
 * from the database, and starts an ACTION_VIEW intent; a tap on any other item asks MainActivity
 * to show its menu. A long tap opens the item menu and sets mIsLongClick, which blocks taps until
 * the menu's dismiss clears it. LoadImageTask decodes missing photos in the background and
 * refreshes the adapter after each one.
 */
package net.lorretor.calendar.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.lorretor.calendar.MainActivity;
import net.lorretor.calendar.R;
import net.lorretor.calendar.TimeLineAdapter;
import net.lorretor.calendar.app.CalendarApplication;
import net.lorretor.calendar.app.CustomDialog;
import net.lorretor.calendar.app.ItemMenu;
import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.util.DBUtils;
import net.lorretor.calendar.util.ImageUtils;

public class BaseFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	protected static final int QUERY_DATA_ID = 0;
	protected static final int MAX_PAGE_COUNT = 20;
	/**
	 * Static, so the last onActivityCreated of any instance sets both limits for all of them;
	 * LoadImageTask reads them, and they stay 0 until the first call.
	 */
	protected static int TimeLine_Max_Image_Width;
	protected static int TimeLine_Max_Image_Height;

	protected int mPage = 0;
	protected boolean mAlsoHasData = true;
	protected CustomDialog mCustomDialog;
	protected List<BaseData> mAllData;
	protected Resources mRes;
	protected TimeLineAdapter mAdapter;
	
	protected View mLoadingView;
	protected ListView mTimeLine;
	protected TextView mTextEmpty;
	
	protected ItemMenu mItemMenu;
	protected boolean mIsLongClick = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLoadingView = inflater.inflate(R.layout.data_loading_layout, container, false);
		// Created with each view and released in onDestroyView, so the menu follows the view
		// lifecycle.
		mItemMenu = new ItemMenu(getActivity(), mOnDismissListener);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private PopupWindow.OnDismissListener mOnDismissListener = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			mIsLongClick = false;
		}
	};
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAllData = new ArrayList<BaseData>();
		mRes = getResources();
		TimeLine_Max_Image_Width = mRes.getDimensionPixelSize(R.dimen.timeline_max_image_width);
		TimeLine_Max_Image_Height = mRes.getDimensionPixelSize(R.dimen.timeline_max_image_height);
		
		mTimeLine.setOnItemClickListener(this);
		mTimeLine.setOnItemLongClickListener(this);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mItemMenu.release();
	}
	
	protected void viewData(CalendarTypeData type, BaseData data) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The scheme plus the item type forms the data URI used to find the target activity; if
		// none matches, startActivity throws and the catch only logs it.
		intent.setData(Uri.parse("lorretor://" + data.getType()));
		intent.putExtra("type", type);
		intent.putExtra("data", data);

		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void insertData(String type) {
		CalendarTypeData typeData = ((CalendarApplication) getActivity().getApplication()).getTypeData(type);
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setData(Uri.parse("lorretor://" + type));
		intent.putExtra("type", typeData);

		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		List<BaseData> allData = mAdapter.getAllData();
		// Positions at or past the adapter's data size are ignored, as is a null list.
		if (allData == null || position >= allData.size()) {
			return;
		}

		BaseData data = allData.get(position);
		// A tap that follows a long tap is dropped while the item menu is still open.
		if (data == null || mIsLongClick) {
			return;
		}

		if (data.getId() > 0) {
			CalendarTypeData type = ((CalendarApplication) getActivity().getApplication()).getTypeData(data.getType());
			if (type == null) {
				type = DBUtils.getInstance(getActivity()).getCalendarTypeData(data.getType());
			}
			// Clears the bitmap so it is not put into the intent extras; a later LoadImageTask run
			// decodes it again, since it only loads photos that are null.
			data.setPhoto(null);
			viewData(type, data);
		} else {
			((MainActivity) getActivity()).showMenu();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		List<BaseData> allData = mAdapter.getAllData();
		if (allData != null && position < allData.size()) {
			BaseData data = allData.get(position);
			if (data != null && data.getId() > 0) {
				CalendarTypeData type = ((CalendarApplication) getActivity().getApplication()).getTypeData(data.getType());
				if (type == null) {
					type = DBUtils.getInstance(getActivity()).getCalendarTypeData(data.getType());
				}
				data.setPhoto(null);
				// Suppresses the click that follows a long click. Set only when the item menu
				// shows, since only its dismiss clears the flag.
				mIsLongClick = true;
				this.showItemMenu(view, type, data);
			}
		}
		
		// Returning false does not consume the event, so onItemClick may still fire; mIsLongClick
		// is what stops it.
		return false;
	}
	
	private void showItemMenu(View anchor, CalendarTypeData type, BaseData data) {
		mItemMenu.show(anchor, type, data);
	}
	
	protected void showProgressDialog(int id) {
		showProgressDialog(getString(id));
	}
	protected void showProgressDialog(String strId) {
		// Created once and reused; each call replaces its content view with a fresh progress
		// layout that cannot be cancelled by back or an outside touch.
		if (mCustomDialog == null)
			mCustomDialog = new CustomDialog(getActivity());
		View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_progress, null);
		TextView textMessage = (TextView) promptsView.findViewById(R.id.textMessage);
		mCustomDialog.setContentView(promptsView);
		mCustomDialog.setCancelable(false);
		mCustomDialog.setCanceledOnTouchOutside(false);
		textMessage.setText(strId);
		mCustomDialog.show();
	}
	
	protected void dismissProgressDialog() {
		if(mCustomDialog != null){
			mCustomDialog.dismiss();
		}
	}

	/**
	 * Walks the adapter's own list on a worker thread, decoding each item that has a photo path
	 * but no bitmap, scaled to the timeline limits.
	 */
	protected class LoadImageTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			List<BaseData> allData = mAdapter.getAllData();
			if (allData == null || allData.isEmpty()) {
				return null;
			}
			for (BaseData data : allData) {
				if (data != null && data.hasPhoto() && data.getPhoto() == null) {
					String path = data.getPath();
					Bitmap bitmap = ImageUtils.resetImage(path, TimeLine_Max_Image_Width, TimeLine_Max_Image_Height);
					data.setPhoto(bitmap);
					// Publishes after each image so rows update one by one; onProgressUpdate runs
					// on the UI thread, where notifyDataSetChanged may be called.
					publishProgress();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			mAdapter.notifyDataSetChanged();
		}

	}

}
