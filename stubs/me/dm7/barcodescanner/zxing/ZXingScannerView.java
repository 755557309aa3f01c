/*
 * Stand-in for ZXingScannerView of the camera barcode scanner library
 * (me.dm7.barcodescanner:zxing), because no package registry serves that library. It holds only
 * the members the app calls: it shows the camera preview with the app's viewfinder on top, decodes
 * preview frames with zxing core and hands each decoded code to the ResultHandler on the main
 * thread. Without a camera (as under Robolectric) it shows the viewfinder only, and a scan reaches
 * the activity's handleResult(Result) from whoever plays the camera's part.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

import me.dm7.barcodescanner.core.IViewFinder;

/**
 * Camera preview with a viewfinder on top. While the camera runs, every decoded frame is handed
 * to the ResultHandler, so callers stop the camera themselves when one code is enough.
 */
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = "ZXingScannerView";

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final SurfaceView mPreview;
    private final IViewFinder mViewFinderView;
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Camera mCamera;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    /**
     * Degrees the preview is turned to match the screen. At 90 and 270 the frames are turned the
     * same way before decoding.
     */
    private int mDisplayOrientation;
    private boolean mSurfaceReady = false;
    private boolean mAutoFocus = true;
    private ResultHandler mResultHandler;

    public ZXingScannerView(Context context) {
        super(context);
        mPreview = new SurfaceView(context);
        mPreview.getHolder().addCallback(this);
        addView(mPreview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewFinderView = createViewFinderView(context);
        if (mViewFinderView != null) {
            addView((View) mViewFinderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The view drawn over the preview. With none, the whole frame is decoded.
     */
    protected IViewFinder createViewFinderView(Context context) {
        return null;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void setAutoFocus(boolean state) {
        mAutoFocus = state;
        if (mCamera != null) {
            applyFocusMode();
        }
    }

    /**
     * Opens the back camera (or the first one) and starts the preview once the surface is ready.
     * Does nothing when the camera is already open, when there is none, or when it cannot be
     * opened (in use, or no camera permission yet).
     */
    public void startCamera() {
        if (mCamera != null || Camera.getNumberOfCameras() == 0) {
            return;
        }
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
            }
        }
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.w(TAG, "Camera " + cameraId + " cannot be opened", e);
            return;
        }
        Camera.getCameraInfo(cameraId, info);
        mDisplayOrientation = displayOrientation(info);
        mCamera.setDisplayOrientation(mDisplayOrientation);
        applyFocusMode();

        mDecodeThread = new HandlerThread(TAG);
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());
        if (mSurfaceReady) {
            startPreview();
        }
    }

    public void stopCamera() {
        if (mCamera == null) {
            return;
        }
        mCamera.setOneShotPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        mDecodeThread.quit();
        mDecodeThread = null;
        mDecodeHandler = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
        }
    }

    /**
     * Runs on the main thread (the camera was opened there). The frame is decoded on the decode
     * thread, and the next frame is asked for once this one is handled.
     */
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        if (camera != mCamera || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        final boolean rotate = mDisplayOrientation == 90 || mDisplayOrientation == 270;
        final int width = rotate ? size.height : size.width;
        final int height = rotate ? size.width : size.height;
        final Rect frame = framingRectInPreview(width, height);
        final int sensorWidth = size.width;
        final int sensorHeight = size.height;
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] yuv = rotate ? rotate(data, sensorWidth, sensorHeight) : data;
                final Result result = decode(yuv, width, height, frame);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The camera may have been stopped while the frame was decoded.
                        if (camera != mCamera) {
                            return;
                        }
                        if (result != null && mResultHandler != null) {
                            mResultHandler.handleResult(result);
                        }
                        // The handler may have stopped the camera.
                        if (camera == mCamera) {
                            camera.setOneShotPreviewCallback(ZXingScannerView.this);
                        }
                    }
                });
            }
        });
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mPreview.getHolder());
            mCamera.startPreview();
            mCamera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Camera preview cannot start", e);
        }
    }

    /**
     * Continuous focus when auto focus is on, plain auto mode (no focus runs) when off, each only
     * if the camera supports it.
     */
    private void applyFocusMode() {
        String mode = mAutoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                : Camera.Parameters.FOCUS_MODE_AUTO;
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes != null && modes.contains(mode)) {
                parameters.setFocusMode(mode);
                mCamera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Focus mode " + mode + " cannot be set", e);
        }
    }

    private int displayOrientation(Camera.CameraInfo info) {
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The viewfinder's framing rect scaled from the view to a preview frame of the given size
     * (the preview fills this view). The whole frame when there is no usable rect.
     */
    private Rect framingRectInPreview(int previewWidth, int previewHeight) {
        Rect rect = mViewFinderView == null ? null : mViewFinderView.getFramingRect();
        int viewWidth = mViewFinderView == null ? 0 : mViewFinderView.getWidth();
        int viewHeight = mViewFinderView == null ? 0 : mViewFinderView.getHeight();
        if (rect == null || rect.isEmpty() || viewWidth == 0 || viewHeight == 0) {
            return new Rect(0, 0, previewWidth, previewHeight);
        }
        Rect scaled = new Rect(rect.left * previewWidth / viewWidth, rect.top * previewHeight / viewHeight,
                rect.right * previewWidth / viewWidth, rect.bottom * previewHeight / viewHeight);
        if (!scaled.intersect(0, 0, previewWidth, previewHeight) || scaled.isEmpty()) {
            return new Rect(0, 0, previewWidth, previewHeight);
        }
        return scaled;
    }

    /**
     * Turns the luminance plane of an NV21 frame 90 degrees clockwise.
     */
    private static byte[] rotate(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        return rotated;
    }

    /**
     * Runs on the decode thread only, which is the one user of mReader.
     */
    private Result decode(byte[] yuv, int width, int height, Rect frame) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height,
                frame.left, frame.top, frame.width(), frame.height(), false);
        try {
            return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            mReader.reset();
        }
    }
}
