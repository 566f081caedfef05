/*
 * Runs a portrait-locked camera screen that shows a live preview, lets the user cycle flash modes
 * and switch between back and front cameras, and captures one picture. The SurfaceHolder callbacks
 * drive the camera's life: surfaceCreated opens the back camera and sets sizes, surfaceChanged
 * (re)starts the preview, and surfaceDestroyed releases the camera. An orientation listener keeps
 * the device rotation in 90-degree steps, which onPictureTaken combines with the display rotation
 * to rotate the captured bytes before passing them to ResultActivity. A gallery pick instead
 * forwards the image URI and its orientation to ResultActivity.
 */
package com.solvator.petmatchapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.solvator.services.api.types.SearchSource;
import com.solvator.services.utils.ImageUtils;

import java.io.IOException;
import java.util.List;

public class TakePhotoActivity extends AbstractNavigationActivity  implements SurfaceHolder.Callback, Camera.PictureCallback  {

    private static final String TAG = "take-photo-activity";
    SurfaceView cameraSurface;
    SurfaceHolder surfaceHolder;
    Camera camera;
    /**
     * True only between a successful startPreview in surfaceChanged and the next stop;
     * takePhotoButtonClicked refuses to capture while it is false.
     */
    boolean previewing = false;
    /**
     * Device rotation bucketed to 0, 90, 180 or 270 degrees by the orientation listener, read when
     * a picture arrives.
     */
    int orientation = 0;
    /**
     * Starts at 0 and changes only in onConfigurationChanged; onPictureTaken adds it as-is into
     * the decode rotation.
     */
    int layoutOrientation = 0;
    /**
     * Holds a CameraInfo facing constant, which is passed straight to Camera.open as the camera
     * id.
     */
    private int currentCameraId;
    Button changeFlashButton;
    Button changeCameraButton;
    boolean isFrontCamera = false;
    OrientationEventListener myOrientationEventListener;
    /**
     * Rotates the preview for the portrait lock and is also part of every decode rotation.
     */
    private static final int DISPLAY_ORIENTATION = 90;
    /**
     * Milliseconds the prompt overlay stays visible.
     */
    private static final int CAMERA_PROMPT_INTERVAL = 5000;

    /**
     * Set on the first capture and never cleared, so repeated taps can't start a second
     * takePicture; the activity finishes once the picture arrives.
     */
    boolean isPhotoAlreadyTaken = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);

        cameraSurface = (SurfaceView) findViewById(R.id.cameraSurface);
        changeFlashButton = (Button) findViewById(R.id.changeFlashButton);
        changeCameraButton = (Button) findViewById(R.id.changeCameraButton);

        changeFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFlash((Button) view);
            }
        });

        changeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeCamera((Button) view);
            }
        });

        // Only registers the surface callbacks; the camera itself is opened later, in
        // surfaceCreated.
        renderCamera(cameraSurface);
        setNavigationButtons();

        // On the first visit the prompt waits until the tutorial screens report back through the
        // callback.
        if (Application.isFirstTime("takePhoto")) {
            showTutorialScreens(new int[] { R.layout.activity_takephoto_tutorial },
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            renderCameraPromptImage();
                            return false;
                        }
                    });
        } else {
            renderCameraPromptImage();
        }

        myOrientationEventListener = new OrientationEventListener(
                this, SensorManager.SENSOR_DELAY_NORMAL)
        {

            @Override
            public void onOrientationChanged(int degrees)
            {
                // Buckets are centred on the right angles, e.g. 30 gives 0, 100 gives 90, 200
                // gives 180, 300 gives 270 and 330 gives 0; ORIENTATION_UNKNOWN (-1) also falls to
                // 0.
                if (degrees <= 315 && degrees > 45) {
                    if (degrees > 45 && degrees <= 135) {
                        orientation = 90;
                    } else if (degrees <= 225 && degrees > 135) {
                        orientation = 180;
                    } else if (degrees > 225 && degrees <= 315) {
                        orientation = 270;
                    }
                } else {
                    orientation = 0;
                }

            }
        };

        // Paired with disable in onDestroy.
        myOrientationEventListener.enable();
    }

    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        layoutOrientation = newConfig.orientation;
    }

    @Override
    void galleryButtonClicked() {
        startActivity(new Intent(this, GalleryActivity.class));
        finish();
    }

    @Override
    void takePhotoButtonClicked() {
        // Both checks stop a capture before the preview runs and a second capture while one is
        // pending.
        if (previewing && !isPhotoAlreadyTaken) {
            isPhotoAlreadyTaken = true;
            // Only the third (JPEG) callback is supplied, so onPictureTaken receives the
            // compressed bytes.
            camera.takePicture(null, null, this);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

        Intent intent = new Intent(this, ResultActivity.class);

        try {
            // Example: device at 90 with layoutOrientation 0 gives (90 + 90 + 0) % 360 = 180.
            int decodeRotation = (orientation + DISPLAY_ORIENTATION + layoutOrientation) % 360;

            if (this.isFrontCamera) {
                // Mirrors the angle for the front camera: 180 stays 180, 90 becomes 270, and 0
                // stays 0 thanks to the final % 360.
                decodeRotation = (360 - decodeRotation) % 360;
            }

            intent.putExtra(
                    "imageByteArray",
                    ImageUtils.decodeAndRotateImageData(
                            data,
                            decodeRotation,
                            true));
            // The camera path is labelled with the same source value as the gallery path.
            intent.putExtra("imageSource", SearchSource.ALBUM.toString());
            startActivity(intent);
        } catch(Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    @Override
    void selectPhotoButtonClicked(String imageUri, int orientation) {

        // Unlike the camera path, this passes the URI and orientation and leaves decoding to
        // ResultActivity.
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("imageUri", imageUri);
        intent.putExtra(
                "imageSource",
                SearchSource.ALBUM.toString());
        intent.putExtra(
                "imageOrientation",
                orientation);
        startActivity(intent);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myOrientationEventListener.disable();
    }

    private void changeCamera(Button button) {

        int cameras = Camera.getNumberOfCameras();

        // With a single camera the tap does nothing; otherwise it toggles between the two facing
        // ids.
        if (cameras > 1) {

            if (this.currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                changeCameraButton.setText(R.string.camera_front);
                isFrontCamera = true;
            }
            else {
                currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                changeCameraButton.setText(R.string.camera_back);
                isFrontCamera = false;
            }

            // The current camera is released before another is opened, because Camera.open fails
            // while the device is held.
            camera.stopPreview();
            camera.release();

            try {
                camera = Camera.open(currentCameraId);
                // The sizes are set before the preview starts, since a running preview can't change them.
                updateCameraDisplay();
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            }
            catch(IOException ioe) {
                // A failed preview attachment closes the screen rather than leaving it without a
                // camera.
                finish();
            }
        }
    }

    /**
     * Cycles off to auto to on and back to off; any other mode, or none, leaves the parameters and
     * label unchanged.
     */
    private void changeFlash(Button button) {

        Camera.Parameters cp = camera.getParameters();

        // flash mode is null when the camera has no flash
        if (Camera.Parameters.FLASH_MODE_AUTO.equals(cp.getFlashMode())) {
            cp.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            changeFlashButton.setText(R.string.camera_flash_on);
        } else if (Camera.Parameters.FLASH_MODE_ON.equals(cp.getFlashMode())) {
            cp.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            changeFlashButton.setText(R.string.camera_flash_off);
        } else if (Camera.Parameters.FLASH_MODE_OFF.equals(cp.getFlashMode())) {
            cp.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            changeFlashButton.setText(R.string.camera_flash_auto);
        }

        try {
            // setParameters can throw when the device rejects the mode; the failure is only
            // logged.
            camera.setParameters(cp);
        }
        catch (Exception e) {
            Log.e(TAG, "flash is not supported");
        }
    }

    private void renderCameraPromptImage() {

        // show camera prompt image
        final RelativeLayout cameraPromptImage = (RelativeLayout) findViewById(R.id.cameraPromptImage);
        cameraPromptImage.setVisibility(View.VISIBLE);

        // hide camera prompt image after 5 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraPromptImage.setVisibility(View.GONE);
            }
        }, CAMERA_PROMPT_INTERVAL);
    }

    private void renderCamera(SurfaceView cameraSurface) {
        // With portrait locked, the surface width is its short side, which getOptimalSize relies
        // on.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFormat(PixelFormat.UNKNOWN);
        surfaceHolder = cameraSurface.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Every new surface starts again on the back camera with flash off, whatever was chosen
        // before.
        currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        isFrontCamera = false;
        camera = Camera.open(currentCameraId);
        changeCameraButton.setText(R.string.camera_back);

        Camera.Parameters cp = camera.getParameters();
        cp.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        changeFlashButton.setText(R.string.camera_flash_off);
        camera.setParameters(cp);

        // The preview is not started here; surfaceChanged, which follows creation, starts it.
        updateCameraDisplay();
    }

    private void updateCameraDisplay() {

        Camera.Parameters cp = camera.getParameters();

        List<Camera.Size> mSupportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        List<Camera.Size> mSupportedPictureSizes = camera.getParameters().getSupportedPictureSizes();

        // Preview and picture sizes are both chosen to match the on-screen surface, not the
        // sensor's largest size.
        Camera.Size prevCamSize = getOptimalSize(
                mSupportedPreviewSizes,
                cameraSurface.getWidth(),
                cameraSurface.getHeight());

        Camera.Size picCamSize = getOptimalSize(
                mSupportedPictureSizes,
                cameraSurface.getWidth(),
                cameraSurface.getHeight());

        cp.setPreviewSize(prevCamSize.width, prevCamSize.height);
        cp.setPictureSize(picCamSize.width, picCamSize.height);
        camera.setParameters(cp);

        // Rotates only what is shown; the captured bytes are rotated separately in onPictureTaken.
        camera.setDisplayOrientation(DISPLAY_ORIENTATION);
    }

    /**
     * Camera sizes are landscape while the surface is portrait, so the target ratio is h / w
     * compared with width / height. Example: a 1080x1920 surface targets 1.78; 1920x1080 passes
     * and 640x480 (1.33) is skipped. Among sizes within 0.1, the one whose height is nearest 1080
     * wins, and the first wins a tie. If none pass, the second loop ignores ratio; an empty list
     * returns null.
     */
    private Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h) {

        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) h / w;

        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // The landscape size's height lies along the portrait surface's width.
        int targetHeight = w;

        for (Camera.Size size : sizes) {

            double ratio = (double) size.width / size.height;

            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) {

            minDiff = Double.MAX_VALUE;

            for (Camera.Size size : sizes) {

                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // Stopping first lets the preview be reattached to the changed surface.
        if(previewing) {

            camera.stopPreview();
            previewing = false;
        }

        // The camera can be null after surfaceDestroyed, so no preview is started then.
        if (camera != null){
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                previewing = true;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here frees the device while the screen is hidden; surfaceCreated opens it
        // again.
        camera.stopPreview();
        camera.release();
        camera = null;
        previewing = false;
    }

    /**
     * A plain mutable width/height pair, separate from Camera.Size.
     */
    private class Size {

        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
