/*
 * Tests the detail screens end to end. Each test stores events through the content provider,
 * launches the app through AppHost, opens a timeline row and follows the intents the screen sends.
 * The static helpers store records as an editor would, open a row's detail screen and unwrap a
 * share chooser, while RecordsSteps supplies the timeline, row, popup and typing steps. The nested
 * providers answer the contacts photo query and the media call, so the birthday and camera paths
 * run without those apps. AppRunner resets the app's singletons between tests, so each test starts
 * from its own data.
 */
package net.lorretor.calendar;

import static net.lorretor.calendar.RecordsSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.ScreenShot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The detail screens built on BaseActivity: opened from the timeline, their title bar, and edit,
 * remove, share and share-screen; the birthday's contact photo; a note's faces and pictures.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseDetailScreensTest {

	/** The contacts app: contact 5 has a red photo, the others none. */
	public static class Contacts extends AppHost.QueryProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only contact 5's photo path gets a row, a 200×200 PNG in the data15 column; any
			// other contact gets an empty cursor, which is the no-photo case.
			MatrixCursor cursor = new MatrixCursor(new String[] { "data15" });
			if (uri.getPath().equals("/contacts/5/photo")) {
				Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
				photo.eraseColor(Color.RED);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.PNG, 100, out);
				cursor.addRow(new Object[] { out.toByteArray() });
			}
			return cursor;
		}
	}

	/** The media scanner, which Android asks for a file:// camera output (targetSdk below 30). */
	public static class Media extends RecordsNoteTest.Gallery {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	/** Stores an event of the type as an editor would, alarm in two days; returns its id. */
	private static long event(String type, String title, String text, String data1) {
		// Times are in seconds: the record is stamped now, and the alarm falls 2 × 24 × 3600 =
		// 172800 s later.
		long now = System.currentTimeMillis() / 1000L;
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("description", text);
		values.put("text", text);
		values.put("type", type);
		values.put("iconResName", "net.lorretor.calendar:drawable/ic_" + type + "_item");
		values.put("iconResType", type);
		values.put("alarmTime", now + 2 * 24 * 3600);
		values.put("isChinaTime", false);
		values.put("ignoredYear", false);
		values.put("data1", data1);
		// data3 is filled only for the chuchai type, one day after the alarm.
		values.put("data3", "chuchai".equals(type) ? String.valueOf(now + 3 * 24 * 3600) : null);
		values.put("tagTime", now);
		values.put("addTime", now);
		// The id is the last segment of the Uri that insert returns.
		return ContentUris.parseId(AppHost.app().getContentResolver().insert(CalendarColumn.Events.CONTENT_URI, values));
	}

	/** Opens the detail screen of the timeline row showing the title. */
	private static Activity open(Activity main, int page, String title) {
		ListView list = timeline(main, page);
		int row = row(list, title);
		// row gives −1 for a missing title, and position 0 holds the placeholder row, so a stored
		// record must be found at 1 or later.
		assertTrue(title, row > 0);
		// The click goes through the list's item listener with no child view; the detail screen is
		// then built from the intent the timeline started.
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		return AppHost.follow(main);
	}

	private static Intent shared(Activity detail, int button) {
		detail.findViewById(button).performClick();
		// Sharing goes through a chooser; the intent that matters is the ACTION_SEND it wraps.
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void detailScreenFromTimelineRowShowsTitleBarAndBackClosesIt() {
		event("huiyi", "周会", "带上周报", null);
		event("chuchai", "去上海", null, "false");
		event("daojishi", "考试", null, null);
		event("shengri", "小明", null, null);
		Activity main = AppHost.launch();
		String[] titles = { "周会", "去上海", "考试", "小明" };
		// screens[i] pairs with titles[i], since each event type opens its own viewer.
		Class<?>[] screens = { ViewEventActivity.class, ViewTravelActivity.class, ViewCountDownActivity.class, ViewBirthdayActivity.class };
		// A long press on the placeholder row shows no item menu, and later taps still open rows.
		ListView list = timeline(main, 1);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		for (int i = 0; i < titles.length; i++) {
			Activity detail = open(main, 1, titles[i]);
			assertEquals(screens[i], detail.getClass());
			assertEquals(main.getString(R.string.detailed_label), ((TextView) detail.findViewById(R.id.txtTitle)).getText().toString());
			assertTrue(texts(detail.findViewById(R.id.groupDetailed)).contains(titles[i]));
			// Detail screens have no right-hand title button.
			assertNull(detail.findViewById(R.id.btnRight));
			// The left title button acts as back, which finishes the screen.
			detail.findViewById(R.id.btnLeft).performClick();
			assertTrue(detail.isFinishing());
		}
	}

	@Test
	public void editOpensTheEditorOfTheRecordsType() {
		event("huiyi", "周会", null, null);
		event("chuchai", "去上海", null, "false");
		event("shengri", "小明", null, null);
		Activity main = AppHost.launch();
		String[] titles = { "周会", "去上海", "小明" };
		// editors[i] is the editor class for the type of titles[i], opened on the same record.
		Class<?>[] editors = { OtherEventEditorActivity.class, TravelEventEditorActivity.class, BirthdayEventEditorActivity.class };
		for (int i = 0; i < titles.length; i++) {
			Activity detail = open(main, 1, titles[i]);
			detail.findViewById(R.id.imgEdit).performClick();
			Activity editor = AppHost.follow(detail);
			assertEquals(editors[i], editor.getClass());
			assertEquals(titles[i], ((TextView) editor.findViewById(R.id.editName)).getText().toString());
		}
	}

	@Test
	public void removeAsksDeletesTheRowAndCloses() {
		long id = event("huiyi", "周会", null, null);
		Activity main = AppHost.launch();
		Activity detail = open(main, 1, "周会");
		Uri uri = ContentUris.withAppendedId(CalendarColumn.Events.CONTENT_URI, id);

		// Cancel keeps the record.
		detail.findViewById(R.id.imgRemove).performClick();
		assertEquals(main.getString(R.string.confirm_remove_label), ((TextView) popup().findViewById(R.id.message)).getText().toString());
		popup().findViewById(R.id.btnCancel).performClick();
		// Querying the record's own Uri checks the provider directly rather than the list.
		assertEquals(1, detail.getContentResolver().query(uri, null, null, null, null).getCount());

		detail.findViewById(R.id.imgRemove).performClick();
		popup().findViewById(R.id.btnOK).performClick();
		assertEquals(0, detail.getContentResolver().query(uri, null, null, null, null).getCount());
		assertEquals(main.getString(R.string.operate_successfully_label), ShadowToast.getTextOfLatestToast());
		assertTrue(detail.isFinishing());
		// Idling lets the timeline reload, after which the row lookup gives −1.
		AppHost.idle();
		assertEquals(-1, row(timeline(main, 1), "周会"));
	}

	@Test
	public void shareSendsTheTextAndShareScreenThePictureScreenShotWrote() {
		event("huiyi", "周会", "带上周报", null);
		Activity main = AppHost.launch();
		Activity detail = open(main, 1, "周会");

		Intent text = shared(detail, R.id.imgShare);
		assertEquals("text/plain", text.getType());
		assertEquals("带上周报", text.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("周会", text.getStringExtra(Intent.EXTRA_TITLE));
		assertFalse(text.hasExtra(Intent.EXTRA_STREAM));

		Intent screen = shared(detail, R.id.imgShareScreen);
		Uri stream = screen.getParcelableExtra(Intent.EXTRA_STREAM);
		// ScreenShot writes its picture to calendar.png in external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "calendar.png").getPath(), stream.getPath());
		Bitmap shot = BitmapFactory.decodeFile(stream.getPath());
		int padding = detail.getResources().getDimensionPixelSize(R.dimen.shot_screen_padding_left_size);
		// The shot is the detail body widened by the share padding on both sides.
		assertEquals(detail.findViewById(R.id.groupDetailed).getWidth() + 2 * padding, shot.getWidth());
		// The share frame round the screen's body.
		assertEquals(0xff0099cc, shot.getPixel(1, 1));
		// The share-screen intent still carries the record's text.
		assertEquals("带上周报", screen.getStringExtra(Intent.EXTRA_TEXT));

		// A note's share is text, its share-screen a PNG picture.
		Activity editor = newRecord(main, main.getString(R.string.riji_label));
		type(editor, R.id.editName, "日记一则");
		editor.findViewById(R.id.btnRelease).performClick();
		Activity note = open(main, 2, "日记一则");
		assertEquals("text/plain", shared(note, R.id.imgShare).getType());
		assertEquals("image/png", shared(note, R.id.imgShareScreen).getType());
	}

	@Test
	public void shareScreenWithoutStorageSendsTheTextAloneAndAnUndrawnScreenIsNoShot() {
		event("huiyi", "周会", "带上周报", null);
		Activity detail = open(AppHost.launch(), 1, "周会");
		// A screen not laid out yet has no drawing to save.
		assertNull(ScreenShot.shoot(Robolectric.buildActivity(Activity.class).create().get()));
		// The (empty) external storage is gone.
		assertTrue(Environment.getExternalStorageDirectory().delete());
		Intent screen = shared(detail, R.id.imgShareScreen);
		assertEquals("text/plain", screen.getType());
		assertFalse(screen.hasExtra(Intent.EXTRA_STREAM));
		assertEquals("带上周报", screen.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void removeOfAGoneRowFailsAndAScreenWithoutRecordCloses() {
		long id = event("huiyi", "周会", null, null);
		Activity main = AppHost.launch();
		Activity detail = open(main, 1, "周会");
		// The record is deleted behind the open screen, so the screen's own remove finds nothing
		// to delete.
		main.getContentResolver().delete(ContentUris.withAppendedId(CalendarColumn.Events.CONTENT_URI, id), null, null);
		detail.findViewById(R.id.imgRemove).performClick();
		popup().findViewById(R.id.btnOK).performClick();
		assertEquals(main.getString(R.string.operate_unsuccessfully_label), ShadowToast.getTextOfLatestToast());
		// A failed remove leaves the screen open.
		assertFalse(detail.isFinishing());

		// A view Uri with no record id has nothing to show, so the screen reports an error and
		// closes.
		Activity empty = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("lorretor://huiyi")));
		assertEquals(main.getString(R.string.happen_error_label), ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isFinishing());
	}

	@Test
	public void birthdayViewerShowsThePickedContactsPhotoAndTheLunarDatesWeekday() {
		// Registers Contacts under the contacts authority so the viewer's photo query reaches it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// data1 holds the contact id: contact 5 has a photo, contact 6 has none, and the third
		// record names no contact.
		event("shengri", "小明", null, "5");
		event("shengri", "小红", null, "6");
		long lunar = event("shengri", "小刚", null, null);
		// Lunar 2027 八月十五 10:00, packed into the Calendar fields as the editor stores it.
		Calendar packed = Calendar.getInstance();
		packed.clear();
		packed.set(2027, Calendar.AUGUST, 15, 10, 0);
		ContentValues values = new ContentValues();
		values.put("alarmTime", packed.getTimeInMillis() / 1000);
		values.put("isChinaTime", true);
		AppHost.app().getContentResolver().update(ContentUris.withAppendedId(CalendarColumn.Events.CONTENT_URI, lunar), values, null, null);
		Activity main = AppHost.launch();

		ImageView photo = (ImageView) open(main, 1, "小明").findViewById(R.id.imgContacts);
		Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		// A red pixel shows that the provider's photo was decoded and shown.
		assertEquals(Color.RED, bitmap.getPixel(0, 0));
		// Sampled down towards the default contact icon's size.
		assertTrue(bitmap.getWidth() < 200);

		// A contact without photo, or no contact, shows the default icon.
		for (String name : new String[] { "小红", "小刚" }) {
			ImageView none = (ImageView) open(main, 1, name).findViewById(R.id.imgContacts);
			assertEquals(0xff9e9e9e, ((BitmapDrawable) none.getDrawable()).getBitmap().getPixel(48, 48));
		}
		// That lunar day is 2027-09-15, a Wednesday.
		assertTrue(((TextView) open(main, 1, "小刚").findViewById(R.id.textBirthday)).getText().toString().contains(",周三,10:00"));
	}

	@Test
	public void noteWithFaceAndPictureShowsBothAndSavesPlainDescription() throws Exception {
		// Mounted storage lets the editor pick a camera output file, and Media answers the media
		// call that the capture result leads to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Media.class, "media");
		Activity main = AppHost.launch();
		Activity editor = newRecord(main, main.getString(R.string.riji_label));
		type(editor, R.id.editName, "游湖");
		EditText body = (EditText) editor.findViewById(R.id.editText);
		body.requestFocus();
		body.setText("荷花开了");
		body.setSelection(body.length());
		editor.findViewById(R.id.btnFace).performClick();
		AdapterView<?> faces = (AdapterView<?>) editor.findViewById(R.id.gridFace);
		// The face's adapter id is what the note stores as that image's source.
		long face = faces.getAdapter().getItemId(0);
		faces.performItemClick(null, 0, face);

		// The camera writes its picture where the editor asked.
		editor.findViewById(R.id.btnPicture).performClick();
		((ViewGroup) popup().findViewById(R.id.groupOptions)).getChildAt(1).findViewById(R.id.button).performClick();
		Intent capture = shadowOf(editor).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File file = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(file);
		// Writes a 40 × 30 PNG to the requested path before the result comes back, as a camera
		// would.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, new Intent());
		editor.findViewById(R.id.btnRelease).performClick();

		Cursor note = main.getContentResolver().query(CalendarColumn.Notes.CONTENT_URI, null, null, null, null);
		assertTrue(note.moveToFirst());
		// The stored description is the typed text alone, without the face or the picture.
		assertEquals("荷花开了", note.getString(note.getColumnIndexOrThrow("description")));

		Activity view = open(main, 2, "游湖");
		assertTrue(view instanceof ViewNoteActivity);
		Spanned shown = (Spanned) ((TextView) view.findViewById(R.id.noteText)).getText();
		assertTrue(shown.toString().startsWith("荷花开了"));
		ImageSpan[] images = shown.getSpans(0, shown.length(), ImageSpan.class);
		// Two image spans: first the face, by its id, then the picture, by its path, loaded at its
		// full 40 px width.
		assertEquals(2, images.length);
		assertEquals(String.valueOf(face), images[0].getSource());
		assertEquals(file.getPath(), images[1].getSource());
		assertEquals(40, ((BitmapDrawable) images[1].getDrawable()).getBitmap().getWidth());
		assertNotNull(images[0].getDrawable());
	}
}
