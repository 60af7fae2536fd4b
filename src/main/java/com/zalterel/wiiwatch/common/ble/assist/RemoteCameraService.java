package com.zalterel.wiiwatch.common.ble.assist;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Carries out the watch's camera commands (RemoteCameraData's numbers) on the camera screen:
 * start preview opens it, capture takes a picture there, exit closes it. Other numbers, and
 * capture or exit with no screen open, do nothing.
 */
public class RemoteCameraService {
    private static final String TAG = "RemoteCameraService";
    private static RemoteCameraService mInstance;
    private Context mContext;
    RemoteCameraActivity mCameraActivity;

    public static RemoteCameraService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RemoteCameraService(context);
        }
        return mInstance;
    }

    private RemoteCameraService(Context context) {
        mContext = context;
    }

    public void notifyRemoteCameraEvent(int command) {
        Log.d(TAG, "notifyRemoteCameraEvent " + command);
        switch (command) {
            case RemoteCameraData.COMMAND_START_PREVIEW:
                if (mCameraActivity == null) {
                    Intent intent = new Intent(mContext, RemoteCameraActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
                break;
            case RemoteCameraData.COMMAND_CAPTURE:
                if (mCameraActivity != null) {
                    mCameraActivity.capture();
                }
                break;
            case RemoteCameraData.COMMAND_EXIT:
                if (mCameraActivity != null) {
                    mCameraActivity.finish();
                }
                break;
            default:
                break;
        }
    }
}
