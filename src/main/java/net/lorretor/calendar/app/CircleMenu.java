/*
 * Shows a ring of seven insert buttons and a close button in a focusable popup centered over an
 * anchor view, and reports the tapped button's tag together with a date to an InsertCallBack. The
 * constructor inflates the layout once and sizes the popup from the icon width. show stores the
 * caller's Calendar, and onClick later sets the current hour and minute on that same object before
 * handing it on. show must run before any insert button is tapped, since onClick reads the stored
 * Calendar.
 */
package net.lorretor.calendar.app;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import java.util.Calendar;

import net.lorretor.calendar.R;
import net.lorretor.calendar.view.CircleLayout;

public class CircleMenu implements View.OnClickListener {

	public interface InsertCallBack {
		public void insert(String type, Calendar calendar);
	}

	private Context mContext;

	private InsertCallBack mInsertCallBack;

	private LayoutInflater mLayoutInflater;

	private View mContent;
	private CircleLayout mCircleLayout;

	private PopupWindow mCircleMenu;

	private ImageButton mBtnMenuClose;
	private ImageButton mBtnMenuNote;
	private ImageButton mBtnMenuBirthday;
	private ImageButton mBtnMenuMeeting;
	private ImageButton mBtnMenuTravel;
	private ImageButton mBtnMenuWedding;
	private ImageButton mBtnMenuCountDown;
	private ImageButton mBtnMenuMemo;
	/**
	 * Only the insert buttons are here, since their count sets the ring radius; the close button
	 * is left out.
	 */
	private ImageButton[] mBtns;

	private Drawable mDrawableIcon;

	/**
	 * The Calendar given to the latest show call; onClick changes this object itself, not a copy.
	 */
	private Calendar mCalendar;

	private int mMenuHeight;
	private int mMenuWidth;

	public CircleMenu(Context context, InsertCallBack insertCallBack) {
		mContext = context;
		mInsertCallBack = insertCallBack;
		mLayoutInflater = LayoutInflater.from(mContext);

		mContent = mLayoutInflater.inflate(
				R.layout.circle_menu_layout, null);
		
		mCircleLayout = (CircleLayout) mContent.findViewById(R.id.circleLayout);
		
		mBtnMenuClose = (ImageButton) mContent
				.findViewById(R.id.btnMenuClose);
		mBtnMenuNote = (ImageButton) mContent
				.findViewById(R.id.btnMenuNote);
		mBtnMenuBirthday = (ImageButton) mContent
				.findViewById(R.id.btnMenuBirthday);
		mBtnMenuMeeting = (ImageButton) mContent
				.findViewById(R.id.btnMenuMeeting);
		mBtnMenuTravel = (ImageButton) mContent
				.findViewById(R.id.btnMenuTravel);
		mBtnMenuWedding = (ImageButton) mContent
				.findViewById(R.id.btnMenuWedding);
		mBtnMenuCountDown = (ImageButton) mContent
				.findViewById(R.id.btnMenuCountDown);
		mBtnMenuMemo = (ImageButton) mContent
				.findViewById(R.id.btnMenuMemo);

		mBtns = new ImageButton[] { mBtnMenuNote, mBtnMenuBirthday,
				mBtnMenuMeeting, mBtnMenuTravel, mBtnMenuWedding,
				mBtnMenuCountDown, mBtnMenuMemo };

		mDrawableIcon = mContext.getResources().getDrawable(R.drawable.btn_menu_riji_style);
		
		int icon_menu_width = mDrawableIcon.getIntrinsicWidth();
		
		// The radius is the ring length that fits all icons edge to edge, divided by 2π, plus half
		// an icon. For 7 icons 60 px wide, 420 / 6.283 = 66.8, plus 30 gives 96 after the cast.
		int radius = (int) (mBtns.length * icon_menu_width / (2 * Math.PI) + icon_menu_width / 2);
		
		// The popup is a square three radii wide, 288 px in the example above, which holds the
		// ring and its icons.
		mMenuHeight = radius * 3;
		mMenuWidth = mMenuHeight;
		
		mCircleLayout.setInnerRadius(radius);

		mCircleMenu = new PopupWindow(mContent, mMenuWidth,
				mMenuHeight, false);
		// PopupWindow reacts to outside touches and the back key only when it has a background, so
		// an empty BitmapDrawable is set.
		mCircleMenu.setBackgroundDrawable(
				new BitmapDrawable(context.getResources()));
		mCircleMenu.setFocusable(true);
		mCircleMenu.setOutsideTouchable(true);
		mCircleMenu.setAnimationStyle(R.style.circle_menu_animation_style);

		mBtnMenuClose.setOnClickListener(this);
		for (ImageButton btn : mBtns) {
			btn.setOnClickListener(this);
		}
	}

	public void show(View anchor, Calendar calendar) {
		if (mCircleMenu == null || !mCircleMenu.isShowing()) {
			mCalendar = calendar;
			
			// showAsDropDown puts the popup under the anchor's lower-left corner; shifting left by
			// x and up by y puts the popup's center on the anchor's center. With a 288 px menu and
			// a 100x80 anchor, x is 94 and y is 184.
			int x = (mMenuWidth - anchor.getWidth()) / 2;
			int y = (mMenuWidth + anchor.getHeight()) / 2;
			
			mCircleMenu.showAsDropDown(anchor, -x, -y);

		}
	}

	public void dismiss() {
		if (mCircleMenu != null && mCircleMenu.isShowing()) {
			mCircleMenu.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		if (mBtnMenuClose == v) {
			dismiss();
		} else {
			dismiss();

			String type = v.getTag().toString();
			Calendar calendar = mCalendar;
			Calendar currentCalendar = Calendar.getInstance();

			int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
			int minute = currentCalendar.get(Calendar.MINUTE);

			// Only hour and minute change; the day chosen in show and its seconds stay as they
			// were.
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);

			if (mInsertCallBack != null) {
				mInsertCallBack.insert(type, calendar);
			}
		}
	}

}
