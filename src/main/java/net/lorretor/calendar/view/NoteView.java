/*
 * A TextView subclass that adds no behaviour; its one constructor passes context and XML
 * attributes on, so it is built by layout inflation.
 */
package net.lorretor.calendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the body of a note on its detail screen: the text with its faces and pictures as image
 * spans, as ViewNoteActivity sets it from the stored HTML.
 */
public class NoteView extends TextView {

	public NoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
