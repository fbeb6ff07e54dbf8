/*
 * Tests ZCameraView, which shows a camera preview inside the activity and saves square photos.
 * ShadowPhoneCamera supplies a JPEG frame that is red on its left half and blue on its right half.
 * setUp clears the view's static instance and activity by reflection and resets the shadow's
 * camera list and last opened id. open() plays the game's part and then the window's part by
 * firing surfaceCreated. shoot() takes a picture and waits for the log line that the background
 * save writes. Together they check which camera is chosen, layout, the rotation and mirroring of
 * saved photos, preview restart, camera release and folder deletion.
 */
package org.cocos2dx.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZCameraViewTest {

	/**
	 * Each test gets fresh directories, deleted when the test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;
	private ViewGroup content;
	private ZCameraView view;
	private SurfaceHolder holder;
	/**
	 * This is the view's own surface callback, captured in open(). Tests call it again to destroy
	 * or recreate the surface.
	 */
	private SurfaceHolder.Callback callback;

	@Before
	public void setUp() {
		// Clearing m_instance makes getZCameraView build a new view. Clearing m_activity makes
		// each test call setActivity again.
		ReflectionHelpers.setStaticField(ZCameraView.class, "m_instance", null);
		ReflectionHelpers.setStaticField(ZCameraView.class, "m_activity", null);
		ReflectionHelpers.setStaticField(ShadowCamera.class, "lastOpenedCameraId", -1);
		ShadowCamera.clearCameraInfo();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		content = activity.findViewById(android.R.id.content);
		// The view is fetched before any activity is set, which
		// displayBeforeSetActivityShowsNothingUntilActivityIsSet relies on.
		view = (ZCameraView) ZCameraView.getZCameraView();
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** The game's part: set the activity, show the view and let the window create its surface. */
	private SurfaceView open(int x, int y, int width, int height) {
		ZCameraView.setActivity(activity);
		view.displayCameraView(x, y, width, height);
		// content holds the view's layout, and that layout holds the SurfaceView. The layout is a
		// LinearLayout, as the cast to LinearLayout.LayoutParams in
		// displayShowsPreviewOfFrontCamera shows.
		SurfaceView surface = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		holder = surface.getHolder();
		callback = ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks().iterator().next();
		// Until this call the camera is not expected to be open. After it, the tests expect the
		// camera open and previewing on this holder.
		callback.surfaceCreated(holder);
		return surface;
	}

	private ShadowCamera camera() {
		return Shadows.shadowOf((Camera) ReflectionHelpers.getField(view, "camera"));
	}

	private Bitmap shoot(File dir) throws Exception {
		// The saved photo is expected to be 40 x 40: a square that fits inside 50 x 40 has side
		// 40.
		view.takePicture(dir.getPath(), "photo.jpg", 50, 40);
		// Saving runs on another thread, so this polls up to 200 times, 50 ms apart, for about 10
		// seconds.
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("CameraView").stream()
				.noneMatch(item -> item.msg.equals("pictureCallback finish.")); i++) {
			Thread.sleep(50);
		}
		byte[] bytes = Files.readAllBytes(new File(dir, "photo.jpg").toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private static boolean isRed(int pixel) {
		// The loose thresholds allow for JPEG compression shifting the pure red and blue.
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
	}

	@Test
	public void displayShowsPreviewOfFrontCamera() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// x and y become the left and top margins, while width and height become the layout size.
		SurfaceView surface = open(10, 20, 640, 480);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) surface.getLayoutParams();
		assertEquals(640, params.width);
		assertEquals(480, params.height);
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		// The front camera at id 1 is opened even though the back camera comes first.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(ImageFormat.JPEG, ((Camera) ReflectionHelpers.getField(view, "camera")).getParameters().getPictureFormat());
		assertTrue(camera().isPreviewing());
		assertSame(holder, camera().getPreviewDisplay());
		// The display keeps its default rotation here, and the orientation is expected to be 90.
		assertEquals(90, camera().getDisplayOrientation());
		assertTrue(view.isOpenCamera());
	}

	@Test
	public void displayOpensFirstCameraWhenNoneIsFrontFacing() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
		// With no front camera, the first camera, id 0, is opened, so the view still opens a
		// camera.
		open(0, 0, 640, 480);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void displayBeforeSetActivityShowsNothingUntilActivityIsSet() {
		view.displayCameraView(0, 0, 640, 480);
		// Without an activity, displayCameraView adds nothing and does not fail.
		assertEquals(0, content.getChildCount());

		open(0, 0, 640, 480);
		// The same view displays normally once setActivity has been called.
		assertTrue(view.isOpenCamera());
	}

	@Test
	public void takePictureSavesCorrectedSquarePhoto() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		open(0, 0, 640, 480);
		Bitmap front = shoot(tmp.newFolder("front"));
		assertEquals(40, front.getWidth());
		assertEquals(40, front.getHeight());
		// The frame is red on the left: turned -90 that half lies at the bottom, and mirroring keeps it there.
		assertTrue(isRed(front.getPixel(20, 35)));
		assertFalse(isRed(front.getPixel(20, 5)));

		// Clearing the log makes shoot wait for the second save rather than returning early on the
		// first save's message.
		ShadowLog.clear();
		ShadowCamera.clearCameraInfo();
		// Swapping in a back camera at id 0 and recreating the surface makes the view reopen the
		// camera, this time facing back.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		callback.surfaceDestroyed(holder);
		callback.surfaceCreated(holder);
		Bitmap back = shoot(tmp.newFolder("back"));
		// Turned 90, the red half lies at the top.
		assertTrue(isRed(back.getPixel(20, 5)));
		assertFalse(isRed(back.getPixel(20, 35)));
	}

	@Test
	public void continueAfterShotAndRemoveReleasesCamera() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		open(0, 0, 640, 480);
		assertNotNull(shoot(tmp.getRoot()));
		ShadowCamera camera = camera();
		// Taking a picture stops the preview, because ShadowPhoneCamera stops it before delivering
		// the JPEG.
		assertFalse(camera.isPreviewing());
		view.continueCameraView();
		assertTrue(camera.isPreviewing());

		view.removeCameraView();
		// removeCameraView takes the SurfaceView out, but the layout it sat in stays in content.
		assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());
		callback.surfaceDestroyed(holder);
		// The camera is released only once the surface is destroyed.
		assertTrue(camera.isReleased());
		assertFalse(view.isOpenCamera());
	}

	@Test
	public void clearPictureDeletesFolderWithEverythingInIt() throws Exception {
		File dir = tmp.newFolder("photos");
		new File(dir, "a.jpg").createNewFile();
		new File(dir, "sub").mkdir();
		new File(dir, "sub/b.jpg").createNewFile();
		// The folder holds a file and a subfolder with a file inside it. All of them, and the
		// folder itself, are expected to be deleted.
		view.clearPicture(dir.getPath());
		assertFalse(dir.exists());
	}
}
