/*
 * Writes one article page into a temporary folder and serves it with StandInServer. Article links
 * are opened in NoteEditorActivity through ACTION_VIEW. Because the fetch is asynchronous, the
 * test idles up to 50 rounds until the title fills or the failure toast shows. The server is
 * stopped in finally. The closing part checks that a link to another host is not matched by the
 * editor's filter and is refused when sent by class.
 */
package net.lorretor.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import net.lorretor.stub.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * A WeChat article opened in the note editor, fetched from the stand-in server's pages.
 */
@RunWith(AppRunner.class)
public class WeixinNoteTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void weixinArticleFillsTheNoteAndOtherLinksOrFailedPagesAreRefused() throws Exception {
		File pages = mFolder.newFolder("pages");
		// The page lives at s/spring, the path of the link opened below.
		new File(pages, "s").mkdir();
		Writer page = new OutputStreamWriter(new FileOutputStream(new File(pages, "s/spring")), "UTF-8");
		page.write("<html><head><meta charset=\"utf-8\"></head><body><h2 class=\"rich_media_title\">春游记</h2>"
				+ "<div class=\"rich_media_content\" id=\"js_content\"><p>今天去了<b>公园</b>。</p></div></body></html>");
		page.close();
		File empty = mFolder.newFile("empty.properties");
		StandInServer server = StandInServer.start(empty, empty, pages);
		try {
			AppHost.launch();
			Activity editor = open("http://mp.weixin.qq.com/s/spring");
			// The loop stops as soon as the title is filled, or after 50 idles.
			for (int i = 0; i < 50 && text(editor, R.id.editName).isEmpty(); i++) {
				AppHost.idle();
			}
			assertEquals("春游记", text(editor, R.id.editName));
			// Markup inside the content is dropped, leaving plain text. It is trimmed because
			// whitespace may surround it.
			assertEquals("今天去了公园。", text(editor, R.id.editText).trim());

			// A page the host does not have.
			editor = open("http://mp.weixin.qq.com/s/gone");
			String failed = editor.getString(R.string.get_data_failed);
			for (int i = 0; i < 50 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
				AppHost.idle();
			}
			assertEquals(failed, ShadowToast.getTextOfLatestToast());
			// A failed fetch leaves the editor open.
			assertFalse(editor.isFinishing());
		} finally {
			server.stop();
		}

		// No other host reaches the editor through its filter; sent to it by name it is refused.
		Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/s/spring"));
		// No activity resolves this link, so the editor's filter does not take this host.
		assertEquals(null, AppHost.app().getPackageManager().resolveActivity(other, 0));
		// Given the class explicitly, the editor starts, shows the refusal toast and finishes.
		Activity editor = AppHost.start(other.setClass(AppHost.app(), NoteEditorActivity.class));
		assertEquals(editor.getString(R.string.dont_support_other_link), ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
	}

	private static Activity open(String url) {
		Activity editor = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		assertTrue(editor instanceof NoteEditorActivity);
		return editor;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
