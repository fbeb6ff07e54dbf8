/*
 * Checks CameraInterface against Robolectric's camera shadow as extended by ShadowPhoneCamera. The
 * tests cover which camera it opens and whether it reports success or failure. They also cover the
 * parameters it sets, how the preview orientation follows display rotation, and that no picture is
 * delivered after doStopCamera. setUp clears the singleton and its static context by reflection
 * and empties the shadow's camera list, so each test builds a fresh instance bound to a new
 * activity. Tests read the private mCamera field to inspect the camera that was actually opened.
 */
package org.cocos2dx.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * NATIVE graphics mode makes BitmapFactory really decode the shadow's JPEGs, and the width check
 * in takePictureHandsJpegUntilCameraIsStopped depends on that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraInterfaceTest {

	private Activity activity;
	/**
	 * This records the callback invocations in order. Assertions compare the whole list, so a
	 * repeated callback or both callbacks firing fails the test.
	 */
	private final List<String> events = new ArrayList<>();
	private final CameraInterface.CamCallback callback = new CameraInterface.CamCallback() {
		public void cameraHasOpened() {
			events.add("opened");
		}

		public void cameraOpenFail() {
			events.add("failed");
		}
	};

	@Before
	public void setUp() {
		// These statics would otherwise carry an instance and context over from an earlier test,
		// and getInstance could hand back an object bound to a destroyed activity.
		ReflectionHelpers.setStaticField(CameraInterface.class, "mCameraInterface", null);
		ReflectionHelpers.setStaticField(CameraInterface.class, "mContext", null);
		// Resetting to -1 means an id read later can only come from this test's own open.
		ReflectionHelpers.setStaticField(ShadowCamera.class, "lastOpenedCameraId", -1);
		ShadowCamera.clearCameraInfo();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Lists cameras facing each given way, then opens one through the activity's instance. */
	private CameraInterface open(int... facings) {
		// Ids follow argument order: facings[0] gets id 0, facings[1] gets id 1, and so on.
		for (int i = 0; i < facings.length; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facings[i];
			ShadowCamera.addCameraInfo(i, info);
		}
		CameraInterface cameraInterface = CameraInterface.getInstance(activity);
		cameraInterface.doOpenCamera(callback);
		return cameraInterface;
	}

	private static Camera opened(CameraInterface cameraInterface) {
		// This is null when opening failed, as openReportsFailureWithoutFrontCamera checks.
		return ReflectionHelpers.getField(cameraInterface, "mCamera");
	}

	@Test
	public void openConfiguresFrontCamera() {
		// The back camera sits at id 0 and the front camera at id 1. Expecting id 1 shows the
		// choice is by facing, not by position.
		CameraInterface cameraInterface = open(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);

		assertEquals(List.of("opened"), events);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera.Parameters parameters = opened(cameraInterface).getParameters();
		assertEquals(ImageFormat.JPEG, parameters.getPictureFormat());
		assertEquals(85, parameters.getJpegQuality());
		// The 640 x 480 picture size also sets the size of ShadowPhoneCamera's frame, which is why
		// the JPEG in takePictureHandsJpegUntilCameraIsStopped decodes 640 wide.
		assertEquals(640, parameters.getPictureSize().width);
		assertEquals(480, parameters.getPictureSize().height);
		assertEquals(640, parameters.getPreviewSize().width);
	}

	@Test
	public void openReportsFailureWithoutFrontCamera() {
		// With only a back camera, cameraOpenFail is expected and no camera is kept.
		CameraInterface cameraInterface = open(Camera.CameraInfo.CAMERA_FACING_BACK);
		assertEquals(List.of("failed"), events);
		assertNull(opened(cameraInterface));
	}

	@Test
	public void openKeepsFirstOfTwoFrontCamerasAndStopReleasesIt() {
		CameraInterface cameraInterface = open(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// Both cameras face front, and id 0 is expected, so the first match wins.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// The shadow is taken before stopping so that its released state can still be read
		// afterwards.
		ShadowCamera camera = Shadows.shadowOf(opened(cameraInterface));
		cameraInterface.doStopCamera();
		assertTrue(camera.isReleased());
	}

	@Test
	public void startPreviewFollowsDisplayRotation() {
		SurfaceHolder holder = new SurfaceView(activity).getHolder();
		// Each pair is a display rotation and the expected display orientation. They follow (90 −
		// rotation degrees) mod 360; for example, ROTATION_180 gives 90 − 180 = −90, which is 270.
		int[][] rotations = {
				{Surface.ROTATION_0, 90}, {Surface.ROTATION_90, 0},
				{Surface.ROTATION_180, 270}, {Surface.ROTATION_270, 180}};
		for (int[] rotation : rotations) {
			// The rotation is set before opening so that doStartPreview reads the new value.
			Shadows.shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation[0]);
			CameraInterface cameraInterface = open(Camera.CameraInfo.CAMERA_FACING_FRONT);
			cameraInterface.doStartPreview(holder, true);
			ShadowCamera camera = Shadows.shadowOf(opened(cameraInterface));
			assertEquals(rotation[1], camera.getDisplayOrientation());
			assertSame(holder, camera.getPreviewDisplay());
			assertTrue(camera.isPreviewing());
			// The camera is stopped each round so the next open starts from a released camera.
			cameraInterface.doStopCamera();
		}

		// The display is still at ROTATION_270 from the loop. Yet 90, the value for ROTATION_0, is
		// expected once getInstance has been given the application instead of the activity.
		CameraInterface cameraInterface = CameraInterface.getInstance(RuntimeEnvironment.getApplication());
		cameraInterface.doOpenCamera(callback);
		cameraInterface.doStartPreview(holder, true);
		assertEquals(90, Shadows.shadowOf(opened(cameraInterface)).getDisplayOrientation());
	}

	@Test
	public void takePictureHandsJpegUntilCameraIsStopped() {
		CameraInterface cameraInterface = open(Camera.CameraInfo.CAMERA_FACING_FRONT);
		List<byte[]> pictures = new ArrayList<>();
		// The shot is delivered during the call, so the list holds one picture as soon as
		// doTakePicture returns.
		cameraInterface.doTakePicture((data, camera) -> pictures.add(data));
		assertEquals(1, pictures.size());
		assertEquals(640, BitmapFactory.decodeByteArray(pictures.get(0), 0, pictures.get(0).length).getWidth());

		cameraInterface.doStopCamera();
		// After doStopCamera, taking a picture delivers nothing and reports no failure.
		cameraInterface.doTakePicture((data, camera) -> pictures.add(data));
		assertEquals(1, pictures.size());
		assertFalse(events.contains("failed"));
	}
}
