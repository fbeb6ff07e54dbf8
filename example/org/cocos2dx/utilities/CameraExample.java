/*
 * Runs the game's camera flow end to end under Robolectric and prints what happens instead of
 * asserting it. ShadowPhoneCamera supplies a real JPEG frame for each shot. The flow first shows
 * ZCameraView and plays the window's part by firing surfaceCreated itself. It then takes a photo,
 * waits for the background save, reads the saved size and tears the view down. It finishes by
 * driving CameraInterface directly through open, preview, one shot and stop.
 */
package org.cocos2dx.utilities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;

/**
 * Does the game's part under Robolectric: shows ZCameraView, takes a photo, then drives
 * CameraInterface. Run with: mvn -q test -Dtest=CameraExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraExample {

	@Test
	public void run() throws Exception {
		// setup() takes the activity through its lifecycle, so it has the content frame that
		// ZCameraView adds its layout to.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// This registers the only camera the shadow reports: id 0, facing front.
		ShadowCamera.addCameraInfo(0, front);

		// setActivity has to come first, because ZCameraViewTest shows that a displayCameraView
		// call made before it adds nothing to the content.
		ZCameraView.setActivity(activity);
		ZCameraView view = (ZCameraView) ZCameraView.getZCameraView();
		view.displayCameraView(0, 0, 640, 480);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The view's layout is the first child of the content frame, and the SurfaceView is the
		// first child of that layout.
		SurfaceView surface = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		SurfaceHolder holder = surface.getHolder();
		// The fake holder keeps the callbacks registered on it, and the first one is the view's
		// own. Calling surfaceCreated by hand stands for the window creating the surface, after
		// which the camera is expected open and previewing.
		SurfaceHolder.Callback window = ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks().iterator().next();
		window.surfaceCreated(holder);
		System.out.println("camera open: " + view.isOpenCamera());

		File dir = Files.createTempDirectory("photos").toFile();
		File photo = new File(dir, "photo.jpg");
		view.takePicture(dir.getPath(), "photo.jpg", 200, 200);
		// The photo is saved on a background thread, which logs when it is done.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("CameraView").stream()
				.noneMatch(item -> item.msg.equals("pictureCallback finish.")); i++) {
			// The loop polls at most 100 times, 100 ms apart, which is about 10 seconds. If the
			// log line never comes, the read below fails unless the file was written.
			Thread.sleep(100);
		}
		byte[] bytes = Files.readAllBytes(photo.toPath());
		BitmapFactory.Options size = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
		// decoded.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
		System.out.println("saved " + photo + ": " + size.outWidth + "x" + size.outHeight);

		// ShadowPhoneCamera stops the preview before it delivers the JPEG, so the preview has to
		// be restarted here.
		view.continueCameraView();
		view.removeCameraView();
		// The camera is released only when the surface is destroyed, not by removeCameraView.
		window.surfaceDestroyed(holder);
		// clearPicture deletes the folder along with its contents, so "photos kept" prints false.
		view.clearPicture(dir.getPath());
		System.out.println("camera open: " + view.isOpenCamera() + ", photos kept: " + dir.exists());

		CameraInterface camera = CameraInterface.getInstance(activity);
		camera.doOpenCamera(new CameraInterface.CamCallback() {
			public void cameraHasOpened() {
				System.out.println("CameraInterface: camera opened");
			}

			public void cameraOpenFail() {
				System.out.println("CameraInterface: camera failed to open");
			}
		});
		camera.doStartPreview(new SurfaceView(activity).getHolder(), true);
		System.out.println("preview degree: " + CameraInterface.getPreviewDegree());
		// The callback runs during doTakePicture, with a JPEG at the camera's picture size.
		camera.doTakePicture((data, c) -> System.out.println("JPEG of " + data.length + " bytes"));
		camera.doStopCamera();
	}
}
