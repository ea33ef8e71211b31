/*
 * Drives an option picker held in a content view supplied by the caller: a title, a list of text
 * rows built from a string array, and OK and Cancel buttons. setItems must run before setChecked
 * or getValue, since those read the row array it fills. The checked index is only recorded and
 * shown in color, and the caller reads it back with getChecked.
 */
package net.lorretor.calendar.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.lorretor.calendar.R;

public class EventEditorMenu {

	private LayoutInflater mLayoutInflater;

	private TextView mTitle;
	private LinearLayout mGroupOptions;
	private Button mBtnCancel;
	private Button mBtnOk;

	private TextView[] mButtons;

	/**
	 * -1 means no row is checked.
	 */
	private int mCheckedPosition = -1;

	private Resources mResources;

	public EventEditorMenu(Context context, View content) {
		mLayoutInflater = LayoutInflater.from(context);
		mResources = context.getResources();

		mTitle = (TextView) content.findViewById(R.id.title);
		mGroupOptions = (LinearLayout) content
				.findViewById(R.id.groupOptions);
		mBtnCancel = (Button) content.findViewById(R.id.btnCancel);
		mBtnOk = (Button) content.findViewById(R.id.btnOk);
	}

	public void setOkClickListener(View.OnClickListener okClickListener) {
		mBtnOk.setOnClickListener(okClickListener);
	}

	public void setCancelClickListener(View.OnClickListener cancelClickListener) {
		mBtnCancel.setOnClickListener(cancelClickListener);
	}

	public void setTitle(int resId) {
		mTitle.setText(resId);
	}

	/**
	 * Row clicks go to the listener with a null parent and the row index as both position and id;
	 * the OK and Cancel buttons are wired separately.
	 */
	public void setItems(int resId, final AdapterView.OnItemClickListener itemClickListener) {
		String[] menus = mResources.getStringArray(resId);

		mButtons = new TextView[menus.length];

		int i = 0;
		for (String menu : menus) {
			View view = mLayoutInflater.inflate(
					R.layout.event_editor_option_item, null);
			final LinearLayout button = (LinearLayout) view
					.findViewById(R.id.button);
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(menu);
			mButtons[i] = text;

			mGroupOptions.addView(view);
			final int position = i;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(null, button, position,
							position);
				}
			});
			i++;
		}
	}

	public String getValue(int position) {
		String value = null;
		// A position out of range, including -1, yields null.
		if (position >= 0 && position < mButtons.length) {
			TextView button = mButtons[position];
			value = button.getText().toString();
		}
		return value;
	}

	/**
	 * Looks up key in a second array whose order must match the rows. When key appears more than
	 * once, the last match is the one checked, and a null or absent key changes nothing.
	 */
	public void setChecked(int resId, String key) {
		if (key != null) {
			String[] vals = mResources.getStringArray(resId);
			for (int index = 0; index < vals.length; index++) {
				String val = vals[index];
				if (key.equals(val)) {
					setChecked(index);
				}
			}
		}
	}

	public int getChecked() {
		return mCheckedPosition;
	}

	public void setChecked(int position) {
		mCheckedPosition = position;

		// Every row is repainted, so the previous check is cleared; a position outside the rows
		// leaves all rows unchecked but is still stored.
		for (int i = 0; i < mButtons.length; i++) {
			TextView button = mButtons[i];
			if (position == i) {
				button.setTextColor(Color.parseColor("#04C700"));
				button.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_menu_option_checked, 0);
			} else {
				button.setTextColor(Color.parseColor("#ffffff"));
				button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
	}
}
