/*
 * Shared helpers for the plug tests: reaching a plug from the main screen, finding rows and texts
 * in a view tree, and writing the server's data files. All members are static, and the private
 * constructor keeps the class from being created.
 */
package net.lorretor.calendar.plug;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import net.lorretor.calendar.AppHost;
import net.lorretor.calendar.R;

/**
 * The steps a user takes to reach a plug, and the data files the stand-in server is given.
 */
final class PlugsSteps {

	private PlugsSteps() {
	}

	/** Opens the sliding menu, adds the plug with this label and opens it from its row. */
	static Activity openPlug(Activity main, int labelId) {
		main.findViewById(R.id.btnSlide).performClick();
		// Lets the menu finish opening before its rows are searched.
		AppHost.idle();
		View row = row((LinearLayout) main.findViewById(R.id.groupUnInstalledPlugs), main.getString(labelId));
		// button1 adds the plug, a click on the row then opens it, and AppHost.follow returns the
		// activity that was started.
		row.findViewById(R.id.button1).performClick();
		row.performClick();
		return AppHost.follow(main);
	}

	/** The child of the group whose view with this id shows the text. */
	static View row(LinearLayout group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View row = group.getChildAt(i);
			// A row matches when either of its text views shows the text; an id that is missing or
			// not a TextView gives null, which never matches.
			if (text.equals(text(row, R.id.text1)) || text.equals(text(row, R.id.textHoliday))) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	static String text(View view, int id) {
		View found = view.findViewById(id);
		// Returns null rather than throwing when the id is absent or not a TextView.
		return found instanceof TextView ? ((TextView) found).getText().toString() : null;
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Writes a data file of the stand-in server (Java properties, UTF-8). */
	static File write(File file, String content) throws IOException {
		// UTF-8 keeps the Chinese text intact, and the file's earlier content is replaced. The
		// finally block closes the writer even when the write fails.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			writer.write(content);
		} finally {
			writer.close();
		}
		return file;
	}
}
