/*
 * Robolectric tests that drive the note editor as a user would, then check what the content
 * provider and the screens hold afterwards. The nested Gallery provider answers every query with
 * one _data row holding its static path, so once it is registered under the "media" authority, a
 * MediaStore content URI resolves to the PNG that picture() writes into the cache directory. Each
 * test that uses it sets Gallery.path before registering it. RecordsSteps supplies the user steps,
 * and AppHost launches activities, follows started ones and idles the looper.
 */
package net.lorretor.calendar;

import static net.lorretor.calendar.RecordsSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.data.NoteData;
import net.lorretor.calendar.provider.CalendarColumn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Diary notes: written with a face and a picture, listed on the notes page, opened, and made from
 * another app's SEND.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsNoteTest {

	/** The gallery: a picked image row gives the file path in _data. */
	public static class Gallery extends AppHost.QueryProvider {
		/**
		 * Set by a test before Robolectric.setupContentProvider, which builds the provider itself,
		 * so a static is how the test hands it the path.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The uri, projection, selection and order are all ignored, so any row id appended to
			// the media URI, such as "7", gets the same single row.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { path });
			return cursor;
		}
	}

	/**
	 * Writes a blank ARGB_8888 bitmap of the given size as a PNG and returns its path. Every call
	 * writes the same cache file, so the last call's size is the one on disk.
	 */
	private static String picture(int width, int height) throws Exception {
		File file = new File(AppHost.app().getCacheDir(), "picture.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	@Test
	public void noteWithFaceAndGalleryPictureIsListedAndOpens() throws Exception {
		Activity main = AppHost.launch();
		Activity editor = newRecord(main, main.getString(R.string.riji_label));
		assertTrue(editor instanceof NoteEditorActivity);
		type(editor, R.id.editName, "春游");
		// Focus and a caret at the end give the face and picture inserts a place in this field;
		// the later span count depends on both going into it.
		EditText body = (EditText) editor.findViewById(R.id.editText);
		body.requestFocus();
		body.setText("西湖边走了一圈");
		body.setSelection(body.length());

		editor.findViewById(R.id.btnFace).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.groupFace).getVisibility());
		AdapterView<?> faces = (AdapterView<?>) editor.findViewById(R.id.gridFace);
		// Taps the face at position 2. The face inserts one ImageSpan into the body.
		faces.performItemClick(null, 2, faces.getAdapter().getItemId(2));

		Gallery.path = picture(40, 30);
		Robolectric.setupContentProvider(Gallery.class, "media");
		editor.findViewById(R.id.btnPicture).performClick();
		((ViewGroup) popup().findViewById(R.id.groupOptions)).getChildAt(0).findViewById(R.id.button).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// Hands back a media content URI as the pick result; the editor resolves it through
		// Gallery's _data column to the PNG path.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		// Two image spans: the face and the picture.
		assertEquals(2, body.getText().getSpans(0, body.length(), ImageSpan.class).length);

		// Release saves and finishes the editor; the photos table must then hold exactly one row,
		// whose path is the gallery file.
		editor.findViewById(R.id.btnRelease).performClick();
		assertTrue(editor.isFinishing());
		Cursor photos = editor.getContentResolver().query(CalendarColumn.Photos.CONTENT_URI, null, null, null, null);
		assertTrue(photos.moveToFirst());
		assertEquals(Gallery.path, photos.getString(photos.getColumnIndexOrThrow("path")));
		assertEquals(1, photos.getCount());

		// Page 2 is the notes timeline.
		ListView notes = timeline(main, 2);
		int row = row(notes, "春游");
		// The row must be above 0, so position 0 never counts as the note.
		assertTrue(row > 0);
		notes.performItemClick(null, row, notes.getAdapter().getItemId(row));
		// follow returns the activity that the row click started.
		Activity view = AppHost.follow(main);
		assertTrue(view instanceof ViewNoteActivity);
		String shown = texts(view.getWindow().getDecorView());
		assertTrue(shown, shown.contains("春游") && shown.contains("西湖边走了一圈"));
	}

	@Test
	public void timelineNoteWithAThumbnailSizedPictureKeepsItAndItsRowSerializesAndHashes() throws Exception {
		Resources res = AppHost.app().getResources();
		ContentValues values = new ContentValues();
		values.put("title", "荷塘");
		values.put("type", "riji");
		values.put("iconResName", "net.lorretor.calendar:drawable/ic_riji_item");
		values.put("iconResType", "riji");
		values.put("hasPhoto", true);
		// tagTime is stored in seconds.
		values.put("tagTime", System.currentTimeMillis() / 1000);
		long id = ContentUris.parseId(AppHost.app().getContentResolver().insert(CalendarColumn.Notes.CONTENT_URI, values));
		values = new ContentValues();
		values.put("noteId", id);
		values.put("path", picture(res.getDimensionPixelSize(R.dimen.timeline_max_image_width),
				res.getDimensionPixelSize(R.dimen.timeline_max_image_height)));
		AppHost.app().getContentResolver().insert(CalendarColumn.Photos.CONTENT_URI, values);
		Activity main = AppHost.launch();
		// Lets the timeline load before its rows are read.
		CalendarSteps.settle();

		ListView timeline = CalendarPageTest.timeline(main);
		BaseData row = (BaseData) timeline.getItemAtPosition(row(timeline, "荷塘"));
		// The row's bitmap must still be usable after the list has shown it.
		assertFalse(row.getPhoto().isRecycled());
		// With its photo, as an intent extra would carry it; and equal to a row of the same id and type.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(row);
		// A bare NoteData with only the same id and type set must be equal to the loaded row, with
		// the same hash, so the set keeps one element.
		NoteData same = new NoteData();
		same.setId(id);
		same.setType("riji");
		assertEquals(1, new HashSet<BaseData>(Arrays.asList(row, same)).size());
	}

	@Test
	public void sentTextAndImageFillANewNote() throws Exception {
		AppHost.launch();
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_TITLE, "分享的标题").putExtra(Intent.EXTRA_TEXT, "分享的<b>文字</b>")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picture(40, 30))));
		Activity editor = AppHost.start(send);
		assertTrue(editor instanceof NoteEditorActivity);
		assertEquals("分享的标题", ((TextView) editor.findViewById(R.id.editName)).getText().toString());
		Spanned body = ((EditText) editor.findViewById(R.id.editText)).getText();
		// The <b> markup must not appear in the body's plain text.
		assertTrue(body.toString().startsWith("分享的文字"));
		// The file URI gives exactly one image span.
		assertEquals(1, body.getSpans(0, body.length(), ImageSpan.class).length);

		// The usual share is a content URI of a media row, whose _data names the file.
		Gallery.path = picture(40, 30);
		Robolectric.setupContentProvider(Gallery.class, "media");
		// Reuses the same send intent, swapping the file URI for a media content URI. Gallery must
		// already be registered, since the editor reads the file path from its _data row.
		editor = AppHost.start(send.putExtra(Intent.EXTRA_STREAM,
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		body = ((EditText) editor.findViewById(R.id.editText)).getText();
		// The span's source is the _data path, not the content URI.
		assertEquals(Gallery.path, body.getSpans(0, body.length(), ImageSpan.class)[0].getSource());
	}

	@Test
	public void aNoteEditorRecreatedOnRotationSavesNothing() {
		Activity main = AppHost.launch();
		Activity editor = newRecord(main, main.getString(R.string.riji_label));
		type(editor, R.id.editName, "转屏");
		// Recreating the activity, as a rotation does, must not count as leaving the editor: after
		// idling, the notes table is still empty.
		editor.recreate();
		AppHost.idle();
		assertEquals(0, main.getContentResolver().query(CalendarColumn.Notes.CONTENT_URI, null, null, null, null).getCount());
	}
}
