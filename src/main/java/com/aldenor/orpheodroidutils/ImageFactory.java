package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/**
 * Decodes image files into bitmaps and converts drawables, colours and sizes.
 */
public class ImageFactory {

	private static final String LOG_TAG = ImageFactory.class.getSimpleName();

	/**
	 * Decodes an image file, halved as many times as it stays at least as large as the screen's
	 * longer side, so big pictures do not fill the memory. Null when the file cannot be decoded.
	 */
	public static Bitmap createBitmapFromFilePath(Context context, String path) {
		if (path == null)
			return null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
		// allocated; an unreadable file leaves them at -1, so subSampling stays 1.
		BitmapFactory.decodeFile(path, bounds);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int screenSize = Math.max(metrics.widthPixels, metrics.heightPixels);
		int imageSize = Math.max(bounds.outWidth, bounds.outHeight);
		int subSampling = 1;
		// Halves while the result stays at least screen-sized: screen 1920 and image 8000 give 4
		// (2000 px), image 1900 keeps 1. screenSize > 0 stops endless doubling when the metrics
		// are empty.
		while (screenSize > 0 && imageSize / (subSampling * 2) >= screenSize)
			subSampling *= 2;
		return createBitmapFromFilePath(context, path, subSampling);
	}

	/**
	 * Decodes an image file keeping one pixel in subSampling on each side (1 = full size). Null
	 * when the file cannot be decoded.
	 */
	public static Bitmap createBitmapFromFilePath(Context context, String path, int subSampling) {
		if (path == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Values below 1 would mean full size anyway; they are made 1 explicitly.
		options.inSampleSize = Math.max(1, subSampling);
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			// Too large even when subsampled: logged and reported as null, like an unreadable
			// file.
			Log.e(LOG_TAG, "Image too large: " + path, e);
			return null;
		}
	}

	/**
	 * Like createBitmapFromFilePath, then scaled by the screen density, so an image made for
	 * 160 dpi keeps its size in dp.
	 */
	public static Bitmap createScaledBitmapFromFilePath(Context context, String path) {
		Bitmap bitmap = createBitmapFromFilePath(context, path);
		float density = context.getResources().getDisplayMetrics().density;
		// At density 1 the decoded bitmap is returned unscaled, without a copy.
		if (bitmap == null || density == 1f)
			return bitmap;
		// Sizes are kept at 1 or more because createScaledBitmap rejects 0; 100x50 at density 2.75
		// becomes 275x138.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * density)),
				Math.max(1, Math.round(bitmap.getHeight() * density)), true);
	}

	public static float convertDpToPixel(Context context, float dp) {
		// 16 dp at density 3 gives 48 px; the result is not rounded.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The drawable drawn at its intrinsic size (1 px where it has none).
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// The drawable's own bitmap is returned, not a copy, so changing it changes the drawable.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		// Colour and shape drawables report -1, so they are drawn on 1x1.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * The drawable resource as a bitmap, or null when it cannot be loaded.
	 */
	public static Bitmap drawableToBitmap(Context context, int drawableResId) {
		try {
			Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
			return drawable == null ? null : drawableToBitmap(drawable);
		} catch (Resources.NotFoundException e) {
			Log.e(LOG_TAG, "Drawable not found: " + drawableResId, e);
			return null;
		}
	}

	/**
	 * A copy of the bitmap painted in one colour, keeping its shape (alpha); null for null.
	 */
	public static Bitmap toColorScale(Bitmap bitmap, int color) {
		if (bitmap == null)
			return null;
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		// SRC_IN keeps the source's alpha and takes only the colour, so transparent areas stay
		// transparent.
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
		return result;
	}

	/**
	 * Where the image is drawn inside the view after its scale type is applied, in the view's
	 * coordinates; null when the view shows no image.
	 */
	public static Rect getBitmapRectInsideImageView(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		if (drawable == null)
			return null;
		float[] values = new float[9];
		imageView.getImageMatrix().getValues(values);
		// Example: a 200x100 image, scale 0.5, translation (10, 20) and padding 8 give (18, 28,
		// 118, 78).
		int width = Math.round(drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
		int height = Math.round(drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
		// The image matrix is relative to the padded content area, so the padding is added back.
		int left = imageView.getPaddingLeft() + Math.round(values[Matrix.MTRANS_X]);
		int top = imageView.getPaddingTop() + Math.round(values[Matrix.MTRANS_Y]);
		return new Rect(left, top, left + width, top + height);
	}
}
