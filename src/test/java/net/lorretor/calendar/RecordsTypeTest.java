/*
 * Tests the lifecycle of a custom event type through the main screen's type grid popup: it is
 * added, used for an event, renamed and removed. typeGrid opens the grid, and cell finds the
 * special add and manage cells by their adapter item id. manage switches the grid into manage mode
 * and takes a button from the named type's cell view, while types reads the rows stored with type
 * "dingyi". The single test runs in phases, and each phase depends on the state the one before
 * left behind: the type exists, then an event uses it, then it is renamed.
 */
package net.lorretor.calendar;

import static net.lorretor.calendar.RecordsSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.provider.CalendarColumn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Custom types: added with a name and an icon, used for an event, renamed, and removed with their
 * events.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTypeTest {

	private static AdapterView<?> typeGrid(Activity main) {
		// Idles before the key so that earlier clicks have settled, and after it so that the grid
		// is showing before it is read.
		AppHost.idle();
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AppHost.idle();
		return (AdapterView<?>) popup().findViewById(R.id.gridView);
	}

	private static int cell(AdapterView<?> grid, long id) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// The add and manage cells are found by item id, not by name; the result is -1 if no
			// item has the id.
			if (grid.getAdapter().getItemId(i) == id) {
				return i;
			}
		}
		return -1;
	}

	/** In manage mode, the given button of the custom type's cell. */
	private static View manage(Activity main, String name, int buttonId) {
		AdapterView<?> grid = typeGrid(main);
		// The manage click changes the grid's mode. The button then comes from a freshly built
		// view of the named type's cell, so clicking it goes through that view's listener.
		grid.performItemClick(null, cell(grid, CalendarTypeData.ID_MANAGE_EVENT_TYPE), 0);
		int position = typeCell(grid, name);
		return grid.getAdapter().getView(position, null, grid).findViewById(buttonId);
	}

	private static Cursor types(Activity activity) {
		// Custom types are the rows of type "dingyi"; after the add, the test expects the first
		// such row to be the new one.
		return activity.getContentResolver().query(CalendarColumn.CalendarType.CONTENT_URI, null, "type = ?",
				new String[] { "dingyi" }, null);
	}

	@Test
	public void customTypeIsAddedUsedRenamedAndRemovedWithItsEvents() {
		Activity main = AppHost.launch();
		AdapterView<?> grid = typeGrid(main);
		grid.performItemClick(null, cell(grid, CalendarTypeData.ID_ADD_EVENT_TYPE), 0);
		Activity editor = AppHost.follow(main);
		assertTrue(editor instanceof EventTypeEditorActivity);
		// OK with an empty name is refused with the input error toast, and the editor stays open.
		editor.findViewById(R.id.btnOK).performClick();
		assertEquals(editor.getString(R.string.input_error_label), ShadowToast.getTextOfLatestToast());
		type(editor, R.id.editName, "健身");
		editor.findViewById(R.id.btnShenghuo).performClick();
		AdapterView<?> icons = (AdapterView<?>) editor.findViewById(R.id.gridFace);
		// The category button, then the icon at position 3; the assertions below expect
		// baseResName "ic_live04" and editable 1 from this pair.
		icons.performItemClick(null, 3, icons.getAdapter().getItemId(3));
		editor.findViewById(R.id.btnOK).performClick();
		assertTrue(editor.isFinishing());
		Cursor type = types(editor);
		assertTrue(type.moveToFirst());
		assertEquals("ic_live04", type.getString(type.getColumnIndexOrThrow("baseResName")));
		assertEquals(1, type.getInt(type.getColumnIndexOrThrow("editable")));

		// The new type's cell opens its event editor; the event keeps its remind options.
		Activity eventEditor = newRecord(main, "健身");
		assertTrue(eventEditor instanceof OtherEventEditorActivity);
		type(eventEditor, R.id.editName, "夜跑");
		// The assertions below expect remind time option 6 to store alarmPeriod 60, and repeat
		// option 1 to store "every_day".
		pickOption(eventEditor, R.id.groupRemindTime, 6);
		pickOption(eventEditor, R.id.groupRemindRepeat, 1);
		// Music needs a piece picked: without one the choice is refused.
		eventEditor.findViewById(R.id.groupRemindRing).performClick();
		View menu = popup();
		((ViewGroup) menu.findViewById(R.id.groupOptions)).getChildAt(2).findViewById(R.id.button).performClick();
		Intent music = shadowOf(eventEditor).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, music.getAction());
		shadowOf(eventEditor).receiveResult(music, Activity.RESULT_CANCELED, null);
		// OK is then refused with the empty media toast, and the popup stays showing, so the same
		// menu can still be used.
		menu.findViewById(R.id.btnOk).performClick();
		assertEquals(eventEditor.getString(R.string.empty_media_label), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(AppHost.app()).getLatestPopupWindow().isShowing());
		((ViewGroup) menu.findViewById(R.id.groupOptions)).getChildAt(0).findViewById(R.id.button).performClick();
		menu.findViewById(R.id.btnOk).performClick();
		eventEditor.findViewById(R.id.btnOK).performClick();
		Cursor event = main.getContentResolver().query(CalendarColumn.Events.CONTENT_URI, null, "title = ?",
				new String[] { "夜跑" }, null);
		assertTrue(event.moveToFirst());
		// The event is stored with the custom type's "dingyi" type.
		assertEquals("dingyi", event.getString(event.getColumnIndexOrThrow("type")));
		assertEquals(60, event.getInt(event.getColumnIndexOrThrow("alarmPeriod")));
		assertEquals("every_day", event.getString(event.getColumnIndexOrThrow("repeatPeriod")));
		assertEquals("mute", event.getString(event.getColumnIndexOrThrow("remindMode")));

		// In manage mode the cell's text item opens the type editor filled with the current name.
		manage(main, "健身", R.id.text_item).performClick();
		editor = AppHost.follow(main);
		// trim removes the newline that texts() appends.
		assertEquals("健身", texts(editor.findViewById(R.id.editName)).trim());
		type(editor, R.id.editName, "跑步");
		editor.findViewById(R.id.btnOK).performClick();
		assertTrue(editor.isFinishing());
		grid = typeGrid(main);
		// The rename changes the existing type instead of adding one: the old name is gone and the
		// new one is present.
		assertEquals(-1, typeCell(grid, "健身"));
		assertTrue(typeCell(grid, "跑步") >= 0);

		manage(main, "跑步", R.id.btn_remove).performClick();
		// The idle lets the removal finish. The type's rows are then gone, and the events count is
		// 0 because the only event belonged to this type.
		AppHost.idle();
		assertFalse(types(main).moveToFirst());
		assertEquals(0, main.getContentResolver().query(CalendarColumn.Events.CONTENT_URI, null, null, null, null)
				.getCount());
		assertEquals(-1, typeCell(typeGrid(main), "跑步"));
	}
}
