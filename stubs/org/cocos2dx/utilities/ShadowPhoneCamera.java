package org.cocos2dx.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the phone's camera, a device that is not here. Robolectric's ShadowCamera hands the
 * JPEG callback an empty array; this shadow shoots a real JPEG frame at the current picture size,
 * its left half red and its right half blue, so that rotation shows in the saved photo.
 */
@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {

	@RealObject
	private Camera camera;

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		// Callbacks run inside this call here. Android's Camera delivers them later,
		// asynchronously.
		if (shutter != null) {
			shutter.onShutter();
		}
		if (raw != null) {
			raw.onPictureTaken(null, camera);
		}
		stopPreview();
		if (jpeg != null) {
			Camera.Size size = getParameters().getPictureSize();
			Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.RED);
			Paint paint = new Paint();
			paint.setColor(Color.BLUE);
			new Canvas(frame).drawRect(size.width / 2, 0, size.width, size.height, paint);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}
}
