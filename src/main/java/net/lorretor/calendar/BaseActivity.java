/*
 * Gives the app's screens a shared frame and shared event actions. onCreate sets the base layout
 * and inflates the two title buttons, so a subclass must call it before setContentTitle or
 * setContentBody, which fill the title bar and the body. The other helpers act on events for
 * subclasses: opening the type's editor, deleting after a confirm dialog, sharing through a
 * chooser and reading contact photos. One progress dialog is kept in mCustomDialog between show
 * and dismiss. CalendarImageGetter is an inner class so it can reach the activity's resources; it
 * gives Html the face and picture drawables of a note body, or only lists their sources.
 */
package net.lorretor.calendar;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.lorretor.calendar.app.CalendarDialog;
import net.lorretor.calendar.app.CustomDialog;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.ImageUtils;

/**
 * Base of the screens with a title bar: the title in the middle, a back/cancel button on the left
 * and the checkable "important" star on the right. The subclass puts its own layout into the body
 * with setContentBody.
 */
public class BaseActivity extends Activity {

	/**
	 * Set in onCreate and reused by setContentBody, showProgressDialog and the inflation of the
	 * title buttons.
	 */
	protected LayoutInflater mLayoutInflater;

	/**
	 * Back or cancel. Shown only when passed to setContentTitle; the subclass sets its listener.
	 */
	protected View mLeftButton;

	/**
	 * The "important" star. Shown only when passed to setContentTitle.
	 */
	protected CompoundButton mRightButton;

	/**
	 * Created by the first showProgressDialog and kept for later calls; null until then, which
	 * dismissProgressDialog allows for.
	 */
	protected CustomDialog mCustomDialog;

	/**
	 * Title bar; the title text is part of the base layout, and the buttons are added to it by
	 * setContentTitle.
	 */
	private ViewGroup mGroupTitle;
	private TextView mTxtTitle;
	/**
	 * Body container that setContentBody inflates into.
	 */
	private ViewGroup mGroupBoday;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the findViewById calls below, which look up views of this base layout.
		setContentView(R.layout.base_layout);

		mLayoutInflater = LayoutInflater.from(this);

		mGroupTitle = (ViewGroup) findViewById(R.id.groupTitle);
		mTxtTitle = (TextView) findViewById(R.id.txtTitle);
		mGroupBoday = (ViewGroup) findViewById(R.id.groupBoday);

		// Inflated against the title bar so that they keep the layout params of their layouts, but
		// only added to it by setContentTitle.
		mLeftButton = mLayoutInflater.inflate(R.layout.left_button_layout, mGroupTitle, false);
		// The root of the right button's layout must be a CompoundButton, or this cast throws.
		mRightButton = (CompoundButton) mLayoutInflater.inflate(R.layout.right_button_layout, mGroupTitle, false);
	}

	protected void setContentTitle(int titleId, View left, View right) {
		// Resolves the string resource and hands over to the String overload.
		setContentTitle(getString(titleId), left, right);
	}

	/**
	 * A null left or right leaves that side of the title bar empty.
	 */
	protected void setContentTitle(String title, View left, View right) {
		mTxtTitle.setText(title);
		if (left != null) {
			// addView throws when the view already has a parent, so the same button can be passed
			// only once per activity.
			mGroupTitle.addView(left);
		}
		if (right != null) {
			mGroupTitle.addView(right);
		}
	}

	protected void setContentBody(int layoutId) {
		// attachToRoot true adds the inflated layout to the body at once; a second call appends
		// another layout after the first.
		mLayoutInflater.inflate(layoutId, mGroupBoday, true);
	}

	/**
	 * The type's name, or defaultTitle when there is no type or it has no name.
	 */
	protected String getTitle(CalendarTypeData type, String defaultTitle) {
		if (type != null && !TextUtils.isEmpty(type.getName())) {
			return type.getName();
		}
		return defaultTitle;
	}

	/**
	 * Plain summary of a note body for the description column: the object characters that stand
	 * for faces and pictures are dropped.
	 */
	protected String getDescription(String text) {
		return text.replace("\uFFFC", "").trim();
	}

	/**
	 * A new stream on each call, so a caller can read the bounds first and decode afterwards.
	 * Null for -1 or a contact without photo.
	 */
	protected InputStream openDisplayPhoto(long contactId) {
		if (contactId == -1) {
			return null;
		}
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		// The true flag asks for the high-resolution display photo, with the thumbnail used when
		// there is none.
		return ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), contactUri, true);
	}

	/**
	 * Closes a stream from openDisplayPhoto once it is read; null is skipped.
	 */
	protected static void closePhoto(InputStream input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The editor is chosen by the "lorretor" scheme plus the type's MIME string. A failed start is
	 * only printed.
	 */
	protected void editEvent(CalendarTypeData type, EventData data) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setData(Uri.parse("lorretor://" + type.getMimeType()));
		intent.putExtra("type", type);
		intent.putExtra("data", data);
		try {
			// Catching Exception also covers ActivityNotFoundException when no activity matches
			// the URI.
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes only after the user confirms; "riji" rows from Notes, all others from Events. The
	 * activity finishes when a row was deleted.
	 */
	protected void removeEvent(final Activity activity, final EventData data) {
		CalendarDialog.OnClickListener okClickListener = new CalendarDialog.OnClickListener() {
			@Override
			public void onClick(CalendarDialog dialog) {
				if (data != null) {
					dialog.dismiss();
					// The same id is used for either table; Events is the default and Notes
					// replaces it only for "riji".
					Uri uri = ContentUris.withAppendedId(CalendarColumn.Events.CONTENT_URI, data.getId());
					if ("riji".equals(data.getType())) {
						uri = ContentUris.withAppendedId(CalendarColumn.Notes.CONTENT_URI, data.getId());
					}
					// Deletes through the resolver of the activity passed in; affected counts the
					// rows removed, so 0 means no row matched.
					int affected = activity.getContentResolver().delete(uri, null, null);
					if (affected > 0) {
						Toast.makeText(activity, R.string.operate_successfully_label, Toast.LENGTH_LONG).show();
						// Finishes the activity passed in, which may differ from this one.
						activity.finish();
					} else {
						Toast.makeText(activity, R.string.operate_unsuccessfully_label, Toast.LENGTH_LONG).show();
					}
				}
			}
		};
		CalendarDialog.OnClickListener cancelClickListener = new CalendarDialog.OnClickListener() {
			@Override
			public void onClick(CalendarDialog dialog) {
				dialog.dismiss();
			}
		};
		// The dialog is built on this activity, while the delete and the toasts use the activity
		// passed in.
		CalendarDialog dialog = new CalendarDialog(this, R.drawable.ic_dialog_confirm, R.string.confirm_remove_label, okClickListener,
				cancelClickListener);
		dialog.show();
	}

	/**
	 * Sends the event's text; the screenshot at screenPath goes along as a stream when the path is
	 * not empty.
	 */
	protected void shareEvent(EventData data, String screenPath) {
		if (data != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_label));
			// A screenshot switches the type to image/png so that apps taking pictures are
			// offered; the text and title still go along.
			if (!TextUtils.isEmpty(screenPath)) {
				intent.setType("image/png");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(screenPath)));
			} else {
				intent.setType("text/plain");
			}
			String text = data.getText();
			if (text != null) {
				intent.putExtra(Intent.EXTRA_TEXT, text);
			}
			intent.putExtra(Intent.EXTRA_TITLE, data.getTitle());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// createChooser makes the user pick the target every time, even when a default app was
			// set.
			startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
		}
	}

	/**
	 * The single dialog is reused and cannot be cancelled, so dismissProgressDialog must be called.
	 */
	protected void showProgressDialog(int messageId) {
		if (mCustomDialog == null)
			mCustomDialog = new CustomDialog(this);
		// Each call inflates a fresh progress layout that replaces the dialog's content, so the
		// message can change between calls while the dialog object stays the same.
		View promptsView = mLayoutInflater.inflate(R.layout.custom_progress, null);
		TextView textMessage = (TextView) promptsView.findViewById(R.id.textMessage);
		mCustomDialog.setContentView(promptsView);
		mCustomDialog.setCancelable(false);
		mCustomDialog.setCanceledOnTouchOutside(false);
		// messageId must be a string resource id; setText with an int looks it up.
		textMessage.setText(messageId);
		mCustomDialog.show();
	}

	protected void dismissProgressDialog() {
		if (mCustomDialog != null) {
			// Does nothing before the first showProgressDialog, because the dialog is still null
			// then.
			mCustomDialog.dismiss();
		}
	}

	/**
	 * Resolves the img sources of a note body: digits only is a face drawable id, anything else a
	 * picture file path. Without decode it only collects the sources and returns no drawable.
	 */
	public class CalendarImageGetter implements Html.ImageGetter {

		/**
		 * Fixed at construction: true decodes drawables, false only records sources.
		 */
		private boolean mDecode;
		/**
		 * Sources in the order Html met them; the list grows across parses until clear is called.
		 */
		private List<String> mAllData = new ArrayList<String>();

		public CalendarImageGetter(boolean decode) {
			mDecode = decode;
		}

		@Override
		public Drawable getDrawable(String source) {
			if (!mDecode) {
				mAllData.add(source);
				// For a null return, Html puts its default placeholder image in place of the img.
				return null;
			}
			Drawable drawable = null;
			// A source made only of digits is parsed as an int and taken as a drawable resource
			// id.
			if (TextUtils.isDigitsOnly(source)) {
				drawable = getResources().getDrawable(Integer.parseInt(source));
				// Without bounds a drawable is 0 by 0 and would take no room in the text.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			} else {
				// Pictures are sampled down towards the screen size and shown at most as wide as
				// the screen.
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// This first decode returns no bitmap and only fills outWidth and outHeight, so
				// the size is known before any pixel memory is spent.
				BitmapFactory.decodeFile(source, options);
				// The sample size comes from the file's size measured against the screen's; the
				// rule lives in ImageUtils.
				options.inSampleSize = ImageUtils.calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
				options.inJustDecodeBounds = false;
				// Second decode of the same file at the reduced size; null when the file is
				// missing or is not an image.
				Bitmap bitmap = BitmapFactory.decodeFile(source, options);
				if (bitmap != null) {
					drawable = new BitmapDrawable(getResources(), bitmap);
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					if (width > metrics.widthPixels) {
						// Keeps the aspect ratio: a 1440 by 1080 bitmap on a 720-pixel-wide screen
						// gets bounds of 720 by 540. Multiplying before dividing keeps integer
						// precision.
						height = height * metrics.widthPixels / width;
						width = metrics.widthPixels;
					}
					drawable.setBounds(0, 0, width, height);
				}
			}
			// Null when the picture could not be decoded, and Html then shows its placeholder.
			return drawable;
		}

		public List<String> getAllData() {
			// Returns the live list, not a copy, so clear also empties what a caller holds.
			return mAllData;
		}

		public void clear() {
			mAllData.clear();
		}
	}
}
