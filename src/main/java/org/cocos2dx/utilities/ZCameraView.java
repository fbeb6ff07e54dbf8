/*
 * Shows a live camera preview in a SurfaceView laid over the current Activity and saves captured
 * photos as JPEG files. A single shared instance from getZCameraView holds all state. setActivity
 * must be called before displayCameraView, which adds the view on the UI thread. The camera is the
 * front-facing one when one exists; it is opened and configured in SurfaceCallback.surfaceCreated
 * once the surface exists, and released in surfaceDestroyed, so isOpenCamera only turns true after
 * the surface is up. takePicture records where and how large to save, then triggers the capture,
 * and pictureCallback hands the JPEG bytes to a background thread that runs saveToSDCard.
 */
package org.cocos2dx.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ZCameraView {

	private static ZCameraView m_instance = null;
	private static Activity m_activity = null;
	private SurfaceHolder m_cameraHolder;
	private SurfaceView m_cameraView;
	private LinearLayout m_Layout;

	/**
	 * Default save location and name; each takePicture call overwrites both statics.
	 */
	private static String PHOTO_ROOT_PATH = "sdcard/android/data/ZCameraView/photo/";
	private static String PHOTO_NAME = "default.jpg";

	/**
	 * Maximum size of the saved photo, taken from the latest takePicture call.
	 */
	private int pictureWidth;
	private int pictureHeight;
	/**
	 * Requested view size; surfaceCreated matches camera picture sizes against its aspect ratio.
	 */
	private int cameraWidth;
	private int cameraHeight;
	private int leftMargin;
	private int topMargin;

	private Camera camera;
	/**
	 * Set in surfaceCreated to the info of the last camera its loop queried. saveToSDCard reads
	 * the facing from it to choose the rotation, so a picture can only be saved after
	 * surfaceCreated has run.
	 */
	private Camera.CameraInfo mCameraInfo;

	private Camera.Parameters parameters = null;

	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory, so children go
	 * before their directory. A path that is neither a file nor a directory, such as one that does
	 * not exist, is left untouched, and failed deletes are ignored.
	 */
	private static void RecursionDeleteFile(File fileItem) {
		if (fileItem.isFile()) {
			fileItem.delete();
		} else if (fileItem.isDirectory()) {
			File[] temp = fileItem.listFiles();
			if (null == temp || temp.length == 0) {
				fileItem.delete();
			} else {
				for (File item : temp) {
					RecursionDeleteFile(item);
				}
				fileItem.delete();
			}
		}
	}

	/**
	 * Lazily creates the single instance without synchronization, so first use should come from
	 * one thread.
	 */
	public static Object getZCameraView() {
		if (m_instance == null) {
			m_instance = new ZCameraView();
		}

		return m_instance;
	}

	public static void setActivity(Activity activity) {
        m_activity = activity;
    }

	/**
	 * Removes the directory itself as well as everything under it.
	 */
	public void clearPicture(String dir) {
		File dirFile = new File(dir);
		RecursionDeleteFile(dirFile);
	}

	/**
	 * The camera stops its preview after takePicture, so this restarts it; it does nothing while
	 * no camera is open.
	 */
	public void continueCameraView() {
		if (camera != null) {
			camera.startPreview();
		}
	}

	/**
	 * setActivity must run first; with a null activity the error is logged and nothing is shown.
	 */
	public void displayCameraView(final int x, final int y, final int width, final int height) {
        if (m_activity == null) {
            Log.e("CameraView", "displayCameraView m_activity is null.");
            return;
        } else {
            Log.e("CameraView", "displayCameraView m_activity is ok."); 
        }

		// Stored before posting to the UI thread so that surfaceCreated, which runs after the view
		// is added, sees the requested size for its aspect match.
		leftMargin = x;
		topMargin = y;
		cameraWidth = width;
		cameraHeight = height;

		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The full-screen layout is added once and reused. The SurfaceView is only
					// created while none exists, so a repeat call keeps the existing view's size
					// and position.
					if (m_Layout == null) {
						m_Layout = new LinearLayout(m_activity);
						m_activity.addContentView(m_Layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
					}

					if (m_cameraView == null) {
						m_cameraView = new SurfaceView(m_activity);
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
						params.leftMargin = x;
						params.topMargin = y;

						m_Layout.addView(m_cameraView, params);

						m_cameraHolder = m_cameraView.getHolder();
						m_cameraHolder.addCallback(new SurfaceCallback());
						// Push buffers are the surface type the legacy camera preview needs on
						// older Android versions; keepScreenOn holds the display on while the view
						// is shown.
						m_cameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
						m_cameraHolder.setKeepScreenOn(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Clearing the view lets a later call retry and keeps isOpenCamera false.
					m_cameraView = null;
				}
			}
		});
		Log.e("CameraView", "displayCameraView finish.");
	}

	/**
	 * True only after surfaceCreated has opened a camera, and until surfaceDestroyed or
	 * removeCameraView clears it.
	 */
	public boolean isOpenCamera() {
		return (m_cameraView != null) && (camera != null);
	}

	public void removeCameraView() {
		if (m_Layout != null && m_cameraView != null) {
			// The view is removed and the field cleared later, on the UI thread, so isOpenCamera
			// can still report true just after this returns. Detaching the view destroys its
			// surface, which leads to surfaceDestroyed releasing the camera.
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_Layout.removeView(m_cameraView);
					m_cameraView = null;
				}
			});
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void saveToSDCard(byte[] data, String picPath, String picName, int maxWidth, int maxHeight) throws IOException {
		// An existing directory is reused; an IOException is thrown only when the directory is
		// missing and cannot be created.
		File picDir = new File(picPath);
		if (!picDir.exists()) {
			if (!picDir.mkdirs()) {
				throw new IOException("\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\u0433\ufffd\ufffd\ufffd");
			}
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = new byte[100 * 1024];
		// RGB_565 uses 2 bytes per pixel instead of 4, and inSampleSize 4 decodes a quarter of the
		// width and height. For example, a 2560x1920 JPEG becomes 640x480, about 0.6 MB instead of
		// about 19.7 MB at full size.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inSampleSize = 4;
		options.inInputShareable = true;

		Bitmap picBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		Bitmap correctedBitmap = null;

		// Front-facing pictures are rotated by -90 and then passed to reverseBitmap with 0;
		// pictures from any other camera are rotated by 90.
		if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			correctedBitmap = ImageHandler.rotateBitmap(picBitmap, -90.0F);
			correctedBitmap = ImageHandler.reverseBitmap(correctedBitmap, 0);
		} else {
			correctedBitmap = ImageHandler.rotateBitmap(picBitmap, 90.0F);
		}
		
		// Cropped by imageCrop, then scaled with the maxWidth and maxHeight passed to takePicture.
		Bitmap resizedBitmap = ImageHandler.imageCrop(correctedBitmap);
		resizedBitmap = ImageHandler.resizeBitmap(resizedBitmap, maxWidth, maxHeight);

		File photoFile = new File(picDir, picName);
		// The stream is closed in finally even if compress throws. flush runs only when
		// compression succeeded; a failed compress throws no error.
		FileOutputStream fos = new FileOutputStream(photoFile);
		try {
			if (resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
				fos.flush();
			}
		} finally {
			fos.close();
		}

		// Each intermediate bitmap is recycled to free its pixel memory right away. The isRecycled
		// checks keep a bitmap from being recycled twice if a helper returned the same bitmap it
		// was given.
		if (picBitmap != null && !picBitmap.isRecycled()) {
			picBitmap.recycle();
		}

		if (correctedBitmap != null && !correctedBitmap.isRecycled()) {
			correctedBitmap.recycle();
		}

		if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
			resizedBitmap.recycle();
		}

		System.gc();
	}

	/**
	 * Path, name and target size are stored in fields; pictureCallback copies them when the picture
	 * arrives, so a second call while the first picture is being saved does not change where it goes.
	 */
	public void takePicture(String picPath, String picName, int maxWidth, int maxHeight) {
		// Does nothing while no camera is open, for example before surfaceCreated or after
		// surfaceDestroyed.
		if (camera != null) {
		    Log.e("CameraView", "takePicture start.");
			PHOTO_ROOT_PATH = picPath;
			PHOTO_NAME = picName;
			pictureWidth = maxWidth;
			pictureHeight = maxHeight;

			// Capture is started on the UI thread; the JPEG bytes arrive later in pictureCallback.
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					camera.takePicture(null, null, pictureCallback);
				}
			});
            Log.e("CameraView", "takePicture finish.");
		}
	}

	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(final byte[] data, final Camera camera) {
            final String picPath = PHOTO_ROOT_PATH, picName = PHOTO_NAME;
            final int maxWidth = pictureWidth, maxHeight = pictureHeight;

            // Decoding, rotating and writing run on a new thread so the thread delivering the
            // callback is not held up. Errors are only printed, and the caller gets no completion
            // signal.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e("CameraView", "pictureCallback start.");
                        saveToSDCard(data, picPath, picName, maxWidth, maxHeight);
                        Log.e("CameraView", "pictureCallback finish.");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
		}
	};

	/**
	 * Ties the camera's lifetime to the preview surface: the camera is opened when the surface is
	 * created and released when it is destroyed.
	 */
	private final class SurfaceCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		    Log.e("CameraView","surfaceChanged start.");
			try {
				if (camera != null) {
					parameters = camera.getParameters(); // 获取各项参数
					parameters.setPictureFormat(PixelFormat.JPEG); // 设置图片格式
					parameters.setPreviewSize(width, height); // 设置预览大小
					parameters.setPictureSize(width, height); // 设置保存的图片尺寸
					parameters.setJpegQuality(100); // 设置照片质量
				}
		        Log.e("CameraView","surfaceChanged finish.");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            try {
                Log.e("CameraView","surfaceCreated start.");
                // The first front-facing camera; it stays 0, the first camera, when none is
                // front-facing.
                int frontCameraIndex = 0;
                int numberOfCameras = Camera.getNumberOfCameras();
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

                for (int i = 0; i < numberOfCameras; i ++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        frontCameraIndex = i;
                        break;
                    }
                }
                
				camera = Camera.open(frontCameraIndex == numberOfCameras ? 0 : frontCameraIndex);
				if (camera != null) {
					mCameraInfo = cameraInfo;

					parameters = camera.getParameters();

					List<Camera.Size> psList = parameters
							.getSupportedPictureSizes();

					int PreviewSizeWidth = psList.get(0).width;
					int PreviewSizeHeight = psList.get(0).height;

					// For example, a 480x360 view has a ratio of 1.333, so 1600x1200 matches while
					// 1920x1080 (1.777) does not. The float comparison is exact, so ratios that
					// are only close do not match.
					for (Camera.Size item : psList) {
						// The first size whose aspect ratio matches the view's is used; the
						// first listed size is kept if nothing matches.
						if ((float) item.width / item.height == (float) cameraWidth / cameraHeight) {
							PreviewSizeWidth = item.width;
							PreviewSizeHeight = item.height;
							break;
						}
					}

					parameters.setPictureFormat(ImageFormat.JPEG);
					parameters.setJpegQuality(100);
					parameters.setPreviewSize(PreviewSizeWidth, PreviewSizeHeight);
					parameters.setPictureSize(PreviewSizeWidth, PreviewSizeHeight);

					try {
						// A rejected parameter set is only printed; the preview still starts with
						// the camera's previous settings.
						camera.setParameters(parameters);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					camera.setPreviewDisplay(holder);
					// The rotation is fixed at 90 degrees, whatever the display rotation.
					camera.setDisplayOrientation(90);
					
					camera.startPreview();
					Log.e("CameraView","surfaceCreated finish.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		    Log.e("CameraView","surfaceDestroyed start.");
			// Releasing and nulling the camera makes takePicture and isOpenCamera treat it as
			// closed; a new surface opens it again in surfaceCreated.
			if (camera != null) {
				camera.release();
				camera = null;
			}
			Log.e("CameraView","surfaceDestroyed finish.");
		}
	}

}
