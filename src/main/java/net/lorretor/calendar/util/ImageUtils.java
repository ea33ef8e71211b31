/*
 * Decodes image files into bitmaps of an exact target size and maps the digits of a number to
 * digit drawables. resetImage reads the file's dimensions first, picks a sample size with
 * calculateInSampleSize, decodes the reduced image and hands it to cutImage. cutImage scales the
 * image to cover the target and crops the centre, and each step recycles its intermediate bitmap.
 * getTimeIcons indexes NUMBER_ICONS by digit.
 */
package net.lorretor.calendar.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import net.lorretor.calendar.R;

public class ImageUtils {

    /**
     * Indexed by digit value, so the order must stay 0 through 9.
     */
    public static int[] NUMBER_ICONS = { R.drawable.number_0,
            R.drawable.number_1, R.drawable.number_2, R.drawable.number_3,
            R.drawable.number_4, R.drawable.number_5, R.drawable.number_6,
            R.drawable.number_7, R.drawable.number_8, R.drawable.number_9 };

    /**
     * Returns null when the file cannot be decoded or the full decode runs out of memory;
     * otherwise returns a bitmap of exactly width by height.
     */
    public static Bitmap resetImage(String path, int width, int height) {
        Bitmap result = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight and returns null, so no pixels are
        // loaded before the sample size is chosen. If the second decode fails, bitmap is still
        // null.
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        opts.inSampleSize = calculateInSampleSize(opts, width, height);
        opts.inJustDecodeBounds = false;
        try {
            bitmap = BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            result = cutImage(bitmap,width,height);
            // The downsampled bitmap is only an intermediate and is released once the crop exists,
            // unless it already had the size and is itself the crop.
            if (result != bitmap) {
                bitmap.recycle();
            }
        }
        return result;
    }

    /**
     * Centre-crops to width by height. The larger scale factor makes both sides at least the
     * target, and the overflow is split evenly. Example: 400x200 into 100x100 gives factors 0.25
     * and 0.5, so scale 0.5, a 200x100 image and a crop at x 50, y 0. The input bitmap is left for
     * the caller.
     */
    public static Bitmap cutImage(Bitmap bitmap,int width,int height){
        Bitmap result = null;

        if (bitmap == null) {
            return result;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale_Width = ((float) width) / w;
        float scale_Height = ((float) height) / h;
        float scale = scale_Width >= scale_Height ? scale_Width : scale_Height;
        int newWidth = (int) (w * scale);
        int newHeight = (int) (h * scale);
        Matrix matrixs = new Matrix();
        matrixs.setScale(scale, scale, newWidth, newHeight);
        Bitmap bitmap_scale = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrixs, false);
        int x = (newWidth - width) / 2;
        int y = (newHeight - height) / 2;
        result = Bitmap.createBitmap(bitmap_scale, x, y, width, height);
        // createBitmap hands back its source when nothing changes, so that one stays.
        if (bitmap_scale != result) {
            bitmap_scale.recycle();
        }
        return result;
    }

    /**
     * Uses the smaller of the two rounded ratios so that neither decoded side falls far below the
     * request, and returns 1 when the image already fits. Example: 4000x3000 for 1000x1000 gives
     * ratios 4 and 3, so 3.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Returns four drawable ids for the first four characters of time in decimal, left-aligned.
     * Unused slots and non-digit characters stay 0. Example: 930 gives number_9, number_3,
     * number_0, 0, and -5 gives 0, number_5, 0, 0.
     */
    public static int[] getTimeIcons(int time) {
        String value = String.valueOf(time);
        int[] results = new int[4];
        if (value != null) {
            for (int i = 0; i < value.length(); i ++) {
                if (i >= results.length) {
                    break;
                }
                String num = value.substring(i, i + 1);
                if (TextUtils.isDigitsOnly(num)) {
                    int index = Integer.parseInt(num);
                    if (index < NUMBER_ICONS.length) {
                        results[i] = NUMBER_ICONS[index];
                    }
                }
            }
        }
        return results;
    }

}
