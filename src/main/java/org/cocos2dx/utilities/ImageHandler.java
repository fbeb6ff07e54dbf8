package org.cocos2dx.utilities;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap corrections applied to a captured photo before it is saved; each returns a new Bitmap.
 */
public class ImageHandler {

	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Rotating by 90 or 270 swaps the sides, so 640x480 comes back as 480x640.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Flag 0 mirrors left to right; any other flag mirrors top to bottom.
	 */
	public static Bitmap reverseBitmap(Bitmap bitmap, int flag) {
		Matrix matrix = new Matrix();
		if (flag == 0) {
			matrix.postScale(-1, 1);
		} else {
			matrix.postScale(1, -1);
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The centred square whose side is the shorter edge.
	 */
	public static Bitmap imageCrop(Bitmap bitmap) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// 640x480 gives side 480 starting at (80, 0). An odd difference leaves the extra pixel to
		// the right or below.
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
	}

	/**
	 * Scales the picture, keeping its aspect ratio, to the largest size within maxWidth x maxHeight.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		// This also scales up. 640x480 into 50x40 gives scale 0.078125 and a size of 50x38. max(1,
		// ...) keeps a side from rounding to 0.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
