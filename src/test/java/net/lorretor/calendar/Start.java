/*
 * Launches the app through AppHost and runs the services it asked for. It then draws the decor
 * view into an ARGB_8888 bitmap of the same size and writes it as a PNG. Last it walks the view
 * tree depth first and prints every non-empty text of the visible views.
 */
package net.lorretor.calendar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, Robolectric: the application, the launcher activity and the
 * services it asks for; then draws the screen to target/start.png and prints the texts on it.
 * Run it with: mvn -B test -Dtest=Start
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Activity activity = AppHost.launch();
		AppHost.runServices();

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size as laid out after launch.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + activity.getClass().getName() + " drawn to " + file.getAbsolutePath());
		printTexts(screen);
	}

	/**
	 * A view that is not VISIBLE ends the walk for its whole subtree, so hidden texts never print.
	 * The others print in child order.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
