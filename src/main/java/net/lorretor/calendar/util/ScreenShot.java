package net.lorretor.calendar.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ScrollView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.lorretor.calendar.R;

public class ScreenShot {

	// screen shot
	private static Bitmap takeScreenShot(Activity activity) {

		View view = activity.getWindow().getDecorView();
		view.clearFocus();
		view.setPressed(false);

		// The caching flag and background colour are saved here so they can be put back once the
		// copy is made, or has failed.
		boolean willNotCache = view.willNotCacheDrawing();
		view.setWillNotCacheDrawing(false);

		int color = view.getDrawingCacheBackgroundColor();
		view.setDrawingCacheBackgroundColor(0);

		// A cache built with a non-zero background colour is dropped so that the rebuild uses the
		// transparent background set above.
		if (color != 0) {
			view.destroyDrawingCache();
		}
		view.buildDrawingCache();

		Bitmap cacheBitmap = view.getDrawingCache();

		Bitmap bitmap;
		if (cacheBitmap == null) {
			bitmap = null;
		} else {

			// Copy the pixels, because destroyDrawingCache() below releases the cached bitmap that
			// getDrawingCache() returned.
			bitmap = Bitmap.createBitmap(cacheBitmap);

			view.destroyDrawingCache();

		}
		view.setWillNotCacheDrawing(willNotCache);
		view.setDrawingCacheBackgroundColor(color);
		return bitmap;
	}

	private static Bitmap takeCalendarShot(Activity activity) {
		Resources resources = activity.getResources();
		int paddingTop = resources.getDimensionPixelSize(R.dimen.shot_screen_padding_top_size);
		int paddingBottom = resources.getDimensionPixelSize(R.dimen.shot_screen_padding_bottom_size);
		int paddingLeft = resources.getDimensionPixelSize(R.dimen.shot_screen_padding_left_size);
		int paddingRight = resources.getDimensionPixelSize(R.dimen.shot_screen_padding_right_size);

		// get actual decor view
		View view = activity.getWindow().getDecorView();
		view.clearFocus();
		view.setPressed(false);

		// get scrollview and images from screen to have calendar
		ScrollView scrollView = (ScrollView) view.findViewById(R.id.groupDetailed);
		// Summing the children's heights gives the full content height, so the shot includes parts
		// scrolled out of view.
		int scrollViewHeight = 0;
		for (int i = 0; i < scrollView.getChildCount(); i++) {
			scrollViewHeight += scrollView.getChildAt(i).getHeight();
		}

		// calculate bitmap size after scaling
		Bitmap imageShareModulesBitmap = BitmapFactory
				.decodeResource(resources, R.drawable.image_share_modules);
		int imageShareModulesBitmapWidth = imageShareModulesBitmap.getWidth();
		int imageShareModulesBitmapHeight = imageShareModulesBitmap
				.getHeight();

		NinePatch imageShareModulesNinePatch = new NinePatch(
				imageShareModulesBitmap,
				imageShareModulesBitmap.getNinePatchChunk(), "");
		NinePatchDrawable imageShareModules = new NinePatchDrawable(resources,
				imageShareModulesNinePatch);

		int bitmapWidth = scrollView.getWidth() + paddingLeft + paddingRight;
		// For example, a 700 px wide scroll view with 10 px padding on each side gives a width of
		// 720; against a 360 px wide frame image the scale is 2.0.
		float bitmapScale = (float) bitmapWidth / imageShareModulesBitmapWidth;

		int bitmapHeight = scrollViewHeight + paddingTop + paddingBottom;
		//scale image
		int scaledBitmapHeight = (int) (imageShareModulesBitmapHeight * bitmapScale);
		// if scrollview is less that scaled image
		if (bitmapHeight < scaledBitmapHeight) {
			bitmapHeight = scaledBitmapHeight;
		}
		Bitmap b = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		imageShareModules.setBounds(0, 0, bitmapWidth, bitmapHeight);

		imageShareModules.draw(c);
		// The scroll view is drawn inside the padding, and the label below uses these shifted
		// coordinates.
		c.translate(paddingLeft, paddingTop);
		scrollView.draw(c);
		
		//draw text

		String text = activity.getString(R.string.detailed_label);
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.statusbar_title_text_size));
	    textPaint.setColor(Color.WHITE);
		Rect rect = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), rect);
		
		int textWidth = rect.width();
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		
	     int textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
	     // The baseline sits one line height above the scroll view's top edge, inside the top
	     // padding; x is less the left padding the canvas was shifted by, to centre it on the shot.
	     c.drawText(text, (bitmapWidth - textWidth)/2 - paddingLeft, -textHeight, textPaint);
	    
		

		// free
		imageShareModulesBitmap.recycle();

		return b;
	}

	/**
	 * Saves the bitmap as a PNG file. Returns false, writing nothing, for a null bitmap, and false
	 * when the file cannot be written.
	 *
	 * @param bmp
	 * @param strFileName
	 */ 
	private static boolean savePic(Bitmap bmp, String strFileName) {
		if (bmp == null) {
			return false;
		}
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(strFileName);
			if (null != fos) {
				boolean saved = bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.flush();
				fos.close();
				return saved;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null if the full-height ARGB_8888 bitmap (4 bytes per pixel) runs out of memory or
	 * the file cannot be written. The fixed name replaces the previous file.
	 */
	public static String shootCalendar(Activity activity) {
		String strFileName = null;
		try {
			StringBuilder strFileNameBuilder = new StringBuilder();
			strFileNameBuilder.append(Environment.getExternalStorageDirectory()
					.getPath());
			strFileNameBuilder.append("/calendar.png");
			strFileName = strFileNameBuilder.toString();
			if (!savePic(takeCalendarShot(activity), strFileName)) {
				strFileName = null;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			strFileName = null;
		}
		return strFileName;
	}

	/**
	 * Returns null if the screen cannot be drawn or the file cannot be written.
	 */
	public static String shoot(Activity activity) {
		StringBuilder imgFileNameBuilder = new StringBuilder();
		imgFileNameBuilder.append(DateFormat.format("yyyyMMdd_HHmmss",
				System.currentTimeMillis()).toString());
		imgFileNameBuilder.append(".png");

		StringBuilder strFileNameBuilder = new StringBuilder();
		strFileNameBuilder.append(Environment.getExternalStorageDirectory()
				.getPath());
		strFileNameBuilder.append("/");
		strFileNameBuilder.append(imgFileNameBuilder.toString());

		String strFileName = strFileNameBuilder.toString();
		if (!savePic(takeScreenShot(activity), strFileName)) {
			strFileName = null;
		}

		return strFileName;
	}
}
