/*
 * Shows a full-screen PopupWindow from R.layout.calendar_confirm_dialog in one of two modes. The
 * message constructors show an optional icon, a message and up to two buttons, hide the options
 * group, and route button clicks through this class's onClick to the caller's listeners. The item
 * constructor instead hides the icon, message and buttons, and fills the options group with one
 * row per string of an array resource. It reports taps by index, highlights the tapped row through
 * setChecked, and dismisses when a touch is released outside the options group. Both modes share
 * show(), dismiss() and the BaseData holder.
 */
package net.lorretor.calendar.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.BaseData;

public class CalendarDialog implements View.OnClickListener {
	private LayoutInflater mLayoutInflater;
	private PopupWindow mPopupWindow;
	private ImageView mIcon;
	private TextView mMessage;
	private LinearLayout mGroupButtons;
	private LinearLayout mGroupOptions;
	private Button mBtnOK;
	private Button mBtnCancel;
	private View mContent;
	private OnClickListener mOKClickListener;
	private OnClickListener mCancelClickListener;
	private BaseData mData; 
	private TextView[] mButtons;
	
	public CalendarDialog(Context context, int iconId,
			int messageId, OnClickListener okClickListener,
			OnClickListener cancelClickListener) {
		// No custom labels are passed, so both buttons keep the text from the layout.
		this(context, iconId, context.getString(messageId), null, null, okClickListener, cancelClickListener);
	}
	
	public CalendarDialog(Context context, int iconId,
			int messageId, int okId, int cancelId, 
			OnClickListener okClickListener, OnClickListener cancelClickListener){
		// Each id is resolved with getString, so each must be a valid string resource even if its
		// button ends up hidden.
		this(context, iconId, context.getString(messageId), context.getString(okId),
				context.getString(cancelId), okClickListener, cancelClickListener);
	}
	
	public CalendarDialog(Context context, int iconId,
			String message, String okString, String cancelString,
			OnClickListener okClickListener, OnClickListener cancelClickListener){
		mLayoutInflater = LayoutInflater.from(context);
		mContent = mLayoutInflater.inflate(R.layout.calendar_confirm_dialog, null);
		mPopupWindow = new PopupWindow(mContent, 
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		//设置空点都消失
		ColorDrawable dw = new ColorDrawable(0xb0000000);
        mPopupWindow.setBackgroundDrawable(dw);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
		
		mIcon = (ImageView)mContent.findViewById(R.id.icon);
		mMessage = (TextView)mContent.findViewById(R.id.message);
		mBtnCancel = (Button)mContent.findViewById(R.id.btnCancel);
		mBtnOK = (Button)mContent.findViewById(R.id.btnOK);
		mGroupOptions = (LinearLayout)mContent.findViewById(R.id.groupOptions);
		mGroupButtons = (LinearLayout)mContent.findViewById(R.id.groupButtons);
		
		//图标
		if(iconId > 0) {
			mIcon.setImageResource(iconId);
			mIcon.setVisibility(View.VISIBLE);
		} else {
			mIcon.setVisibility(View.GONE);
		}
		// The options group is used only by the item constructor, so it is always hidden in
		// message mode.
		mGroupOptions.setVisibility(View.GONE);
		
		//内容
		if(message != null) {
			mMessage.setText(message);
			mMessage.setVisibility(View.VISIBLE);
		} else {
			mMessage.setVisibility(View.GONE);
		}
		
		mOKClickListener = okClickListener;
		mCancelClickListener = cancelClickListener;
		
		// Visibility depends on the listener alone, not on whether a label was given.
		if(mOKClickListener == null) {
			mBtnOK.setVisibility(View.GONE);
		} else {
			mBtnOK.setVisibility(View.VISIBLE);
			mBtnOK.setOnClickListener(this);
		}
		
		if(mCancelClickListener == null) {
			mBtnCancel.setVisibility(View.GONE);
		} else {
			mBtnCancel.setVisibility(View.VISIBLE);
			mBtnCancel.setOnClickListener(this);
		}
		
		if(okString != null) {
			mBtnOK.setText(okString);
		}
		
		if(cancelString != null) {
			mBtnCancel.setText(cancelString);
		}
		
		// Example: passing null for both listeners hides both buttons, so the whole row is removed
		// from the layout.
		if(mBtnOK.getVisibility() == View.GONE && mBtnCancel.getVisibility() == View.GONE) {
			mGroupButtons.setVisibility(View.GONE);
		} else {
			mGroupButtons.setVisibility(View.VISIBLE);
		}
	}
	
	public CalendarDialog(Context context,
			int itemsId, final OnItemClickListener onItemClickListener){
		mLayoutInflater = LayoutInflater.from(context);
		mContent = mLayoutInflater.inflate(R.layout.calendar_confirm_dialog, null);
		mPopupWindow = new PopupWindow(mContent, 
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		//设置空点都消失
		ColorDrawable dw = new ColorDrawable(0xb0000000);
        mPopupWindow.setBackgroundDrawable(dw);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
		
		mIcon = (ImageView)mContent.findViewById(R.id.icon);
		mMessage = (TextView)mContent.findViewById(R.id.message);
		mBtnCancel = (Button)mContent.findViewById(R.id.btnCancel);
		mBtnOK = (Button)mContent.findViewById(R.id.btnOK);
		mGroupOptions = (LinearLayout)mContent.findViewById(R.id.groupOptions);
		mGroupButtons = (LinearLayout)mContent.findViewById(R.id.groupButtons);
		
		//隐藏图标、内容和按钮
		mIcon.setVisibility(View.GONE);
		mMessage.setVisibility(View.GONE);
		mGroupButtons.setVisibility(View.GONE);
		
		//内容item
		final String[] items = context.getResources().getStringArray(itemsId);
		// Sized from the array, so slot i of mButtons matches the position i given to the
		// listener; an empty array produces no rows.
		mButtons = new TextView[items.length];
		int index = 0;
		// Consumes every touch on the content and checks it only on release against the options
		// group's left, top, right and bottom. Example: with bounds 40..680 wide and 200..600
		// high, a release at (20, 300) dismisses the popup, while one at (300, 300) does not.
		mContent.setOnTouchListener(new View.OnTouchListener() {// 点击布局文件以外的区域，退出菜单
		    public boolean onTouch(View v, MotionEvent event) {
		        int top = mGroupOptions.getTop();
		        int bottom = mGroupOptions.getBottom();
		        int left = mGroupOptions.getLeft();
		        int right = mGroupOptions.getRight();
		        int x = (int) event.getX();
		        int y = (int) event.getY();
		        if (event.getAction() == MotionEvent.ACTION_UP) {
		            if (x < left || x > right || y < top || y > bottom) {
		                mPopupWindow.dismiss();
		            }
		        }
		        return true;
		    }
		});
		// Each row is a fresh inflate of R.layout.event_editor_option_item; its text view is kept
		// for highlighting, while the click listener goes on its R.id.button container.
		for(final String item : items) {
			View view = mLayoutInflater.inflate(R.layout.event_editor_option_item, null);
			LinearLayout btnOption = (LinearLayout)view.findViewById(R.id.button);
			TextView text = (TextView)view.findViewById(R.id.text);
			text.setText(item);
			mButtons[index] = text;
			mGroupOptions.addView(view);
			// Copied into a final local because index keeps changing, so each row's listener
			// captures its own position.
			final int position = index;
			final CalendarDialog dialog = this;
			btnOption.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A row is highlighted only when a listener exists, and only after that
					// listener has been called.
					if(onItemClickListener != null) {
						onItemClickListener.onItemClick(dialog, position);
						setChecked(position);
					}
				}
			});
			index ++;
		}
	}
	
	/**
	 * Highlights one row: the matching index gets the checked color and a right-hand check
	 * drawable, and every other row is reset to the plain color with no drawables. An index
	 * outside the array leaves every row unchecked. It is called only from the item constructor's
	 * row listeners, the one place mButtons is filled.
	 */
	private void setChecked(int index) {
		for(int i=0;i<mButtons.length;i++) {
			TextView button = mButtons[i];
			if(index == i) {
				button.setTextColor(Color.parseColor("#04C700"));
				button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_option_checked, 0);
			} else {
				button.setTextColor(Color.parseColor("#ffffff"));
				button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
	}
	
	public void show(){
		if(mPopupWindow != null && !mPopupWindow.isShowing()) {
			mPopupWindow.showAtLocation(mContent, Gravity.CENTER, 0, 0);
		}
	}
	
	public View getContent() {
		return mContent;
	}
	
	public void dismiss() {
		if(mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}
	
	public void setBaseData(BaseData data) {
		mData = data;
	}
	
	public BaseData getBaseData() {
		return mData;
	}
	
	@Override
	public void onClick(View v) {
		// In item mode both listeners are null and the buttons are hidden, so this has nothing to
		// forward there.
		if(v == mBtnOK) {
			if(mOKClickListener != null) {
				mOKClickListener.onClick(this);
			}
		} else if(v == mBtnCancel) {
			if(mCancelClickListener != null) {
				mCancelClickListener.onClick(this);
			}
		}
	}
	
	public interface OnClickListener {
		public void onClick(CalendarDialog dialog);
	}
	
	public interface OnItemClickListener {
		public void onItemClick(CalendarDialog dialog, int position);
	}

}
