/*
 * Shows a camera preview on a SurfaceView and saves a picture when the watch asks. init registers
 * the activity with RemoteCameraService so the service can call capture and finish on it. The
 * camera is opened in surfaceCreated and released in surfaceDestroyed, and onDestroy unregisters
 * and releases again. capture does nothing until the preview has opened the camera.
 */
package com.zalterel.wiiwatch.common.ble.assist;

import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalterel.wiiwatch.R;
import com.zalterel.wiiwatch.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera screen the watch drives: the back camera's preview; each capture is saved as a JPEG
 * in the public Pictures folder.
 */
public class RemoteCameraActivity extends BaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = "RemoteCameraActivity";
    private SurfaceView camera_preview;
    private Camera mCamera;

    @Override
    protected int setLayout() {
        return R.layout.activity_remote_camera;
    }

    @Override
    protected void findViews() {
        camera_preview = (SurfaceView) findViewById(R.id.camera_preview);
    }

    @Override
    protected void init() {
        // With the field set, a further start preview command opens no second screen.
        RemoteCameraService.getInstance(this).mCameraActivity = this;
        camera_preview.getHolder().addCallback(this);
    }

    @Override
    protected void initEvent() {
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open throws RuntimeException when the camera is in use or absent, so that is
            // caught together with the IOException.
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "camera preview failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    void capture() {
        if (mCamera == null) {
            return;
        }
        // takePicture stops the preview; the callback restarts it once the file is written.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                dir.mkdirs();
                // Millisecond timestamps keep the names of successive captures distinct.
                File file = new File(dir, "WiiWatch_" + System.currentTimeMillis() + ".jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "saving the picture failed", e);
                }
                camera.startPreview();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RemoteCameraService.getInstance(this).mCameraActivity = null;
        // surfaceDestroyed ignores its holder, and its null check makes a second release do
        // nothing.
        surfaceDestroyed(null);
    }
}
