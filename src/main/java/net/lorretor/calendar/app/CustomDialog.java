/*
 * A plain Dialog whose look comes entirely from the CustomDialog style resource.
 */
package net.lorretor.calendar.app;

import android.app.Dialog;
import android.content.Context;

import net.lorretor.calendar.R;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, R.style.CustomDialog);
	}
}
