/*
 * Opens and drives the device's front-facing camera through the legacy android.hardware.Camera
 * API, for a caller that supplies its own preview surface. getInstance hands out one shared
 * instance and records the context used to work out preview rotation. Callers run doOpenCamera,
 * then doStartPreview with a SurfaceHolder, then doTakePicture as often as needed, and finally
 * doStopCamera to release the device. The preview and picture calls do nothing while no camera is
 * held. Opening reports its outcome through CamCallback rather than a return value.
 */
package org.cocos2dx.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.List;

public class CameraInterface {
    
    /**
     * Static and replaced on every getInstance call, so getPreviewDegree uses the most recently
     * passed context.
     */
    private static Context mContext = null;
    
	private static final String TAG = "CameraInterface";

	private Camera mCamera;
    private Camera.CameraInfo mCameraInfo;

    private static CameraInterface mCameraInterface;
    
    /**
     * doOpenCamera calls cameraHasOpened when a camera is held after its search. It calls
     * cameraOpenFail otherwise, and also on any exception, which includes one thrown from
     * cameraHasOpened itself.
     */
    public interface CamCallback {		
        void cameraHasOpened();

        void cameraOpenFail();
    }
    
    private CameraInterface() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context is
     * replaced even when the instance already exists.
     */
    public static synchronized CameraInterface getInstance(Context context) {
        mContext = context;
        if (mCameraInterface == null)
        	mCameraInterface = new CameraInterface();
		return mCameraInterface;
	}
    
    /**
     * Maps the display rotation to the clockwise angle that setDisplayOrientation needs for the
     * preview. For example, ROTATION_90 (landscape) gives 0 and ROTATION_0 gives 90. Without an
     * Activity context it falls back to 90, the portrait value.
     */
    public static int getPreviewDegree() {
        int degree = 90;
        if (mContext != null && mContext instanceof Activity) {
            int rotation = ((Activity) mContext).getWindowManager()
                    .getDefaultDisplay().getRotation();
            // Reset so that a rotation value outside the four cases gives 0 rather than the
            // portrait default.
            degree = 0;
            switch (rotation) {
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
            }
        }
        return degree;
    }

    private void setDisplayOrientation() {
        int degree = getPreviewDegree();
        mCamera.setDisplayOrientation(degree);
    }

    public void doOpenCamera(CamCallback callback) {
        try {
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            // The first front-facing camera that opens is configured and kept.
            for (int i = 0; i < numberOfCameras; i ++) {
                Camera.getCameraInfo(i, cameraInfo);
                
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = Camera.open(i);
                    if (mCamera != null) {
                        mCameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(i, mCameraInfo);
        
                        Camera.Parameters parameters = mCamera.getParameters();

                        List<Camera.Size> psList = parameters
                                .getSupportedPictureSizes();

                        // Prefers a 640x480 picture size when the camera lists it, otherwise the
                        // first listed size; the chosen size is applied to both the preview and
                        // the picture.
                        boolean is640x480 = false;
                        for (Camera.Size item : psList)
                        {
                            if (item.width == 640 && item.height == 480) {
                                is640x480 = true;
                                break;
                            }
                        }
                       
                        int PreviewSizeWidth = 640;
                        int PreviewSizeHeight = 480;
                        
                        if (!is640x480) {
                            PreviewSizeWidth = psList.get(0).width;
                            PreviewSizeHeight = psList.get(0).height;
                        }

                        parameters.setPictureFormat(ImageFormat.JPEG);
                        parameters.setJpegQuality(85);
                        parameters.setPreviewSize(PreviewSizeWidth, PreviewSizeHeight);
                        parameters.setPictureSize(PreviewSizeWidth, PreviewSizeHeight);
                       
                        // A rejected parameter set is only printed; the camera stays open with its
                        // previous settings and is still reported as opened.
                        try {
                            mCamera.setParameters(parameters);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
			
			// Success is judged by whether mCamera is set after the loop; an exception while
			// opening or configuring lands in the outer catch and reports failure instead.
			if (mCamera != null)
				callback.cameraHasOpened();
			else
				callback.cameraOpenFail();
		} catch (Exception e) {
			callback.cameraOpenFail();
		}
	}

    /**
     * With bindDisplay true, the surface is attached and the rotation applied before preview
     * starts. Pass false to restart preview on a surface that is already attached, such as after a
     * picture. Any error is printed and swallowed.
     */
    public void doStartPreview(SurfaceHolder holder, boolean bindDisplay) {
        try {
            if (mCamera != null) {
                if (bindDisplay) {
                    mCamera.setPreviewDisplay(holder);
                    setDisplayOrientation();
                }
                mCamera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Nulling the field makes later preview and picture calls no-ops until doOpenCamera runs
     * again.
     */
    public void doStopCamera() {
        if (null != mCamera) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Registers only the JPEG callback, with no shutter or raw callback. The preview stops after
     * capture, so doStartPreview is needed to resume it.
     */
    public void doTakePicture(Camera.PictureCallback callback) {
        if (null != mCamera) {
            mCamera.takePicture(null, null, callback);
        }
    }
}
