/*
 * Base for scanning screens. createScanView builds a ZXing camera view that uses FinderView as its
 * viewfinder, attaches it to a container, loads the beep sound and asks for camera permission.
 * onResume and onPause start and stop the camera, and each decoded code goes to the subclass's
 * onScanResult and is followed by a beep. Subclasses must call createScanView before the first
 * onResume, because onResume, onPause, startScan and stopScan use the scanner view without a null
 * check.
 */
package com.gardazo.ksherpospay.activity.base;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.dialog.Dialogs;
import com.gardazo.ksherpospay.tools.scan.FinderView;
import com.gardazo.ksherpospay.tools.scan.SoundUtils;
import com.gardazo.ksherpospay.utils.Util;
import com.google.zxing.Result;
import com.solviro.ksherboss.R;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public abstract class ScanViewActivity extends BasePayActivity implements ZXingScannerView.ResultHandler {

    /**
     * This request code is passed to requestPermissions and matched in onRequestPermissionsResult;
     * other codes go to the superclass.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 2000;

    private ZXingScannerView mScannerView;

    private SoundUtils mSoundUtils;

    private boolean mVibrate = false;

    private static final long VIBRATE_DURATION = 200L;

    protected void createScanView(ViewGroup rootContainer) {
        // The anonymous subclass overrides createViewFinderView so the library draws FinderView
        // instead of its own viewfinder.
        mScannerView = new ZXingScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new FinderView(context);
            }
        };
        rootContainer.addView(mScannerView);
        mScannerView.setAutoFocus(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setTouchscreenBlocksFocus exists only from Lollipop on, hence the version check.
            mScannerView.setTouchscreenBlocksFocus(true);
        }
        initBeepSound();
        // When camera permission is already granted this does nothing further.
        requestPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before the camera starts, so the first decoded frame already has a
        // receiver.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera stops whenever the screen leaves the foreground, and onResume starts it
        // again.
        mScannerView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        // The beep's sound pool goes with the screen.
        if (mSoundUtils != null) {
            mSoundUtils.release();
        }
        super.onDestroy();
    }

    protected abstract void onScanResult(Result result);

    private void requestPermission() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Only an explicit denial opens the dialog; an empty grantResults array does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Dialogs.showCameraPermissionDialog(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Errors from opening the settings screen are caught and printed,
                                // so the dialog click cannot crash the activity.
                                try {
                                    Util.showSetting(ScanViewActivity.this);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void handleResult(final Result rawResult) {
        // The subclass gets the result before the beep plays.
        onScanResult(rawResult);
        playBeepSoundAndVibrate();
    }

    private void initBeepSound() {
        // The null check keeps a second createScanView call from building another SoundUtils; it
        // uses the application context and registers R.raw.beep under id 0, which
        // playBeepSoundAndVibrate plays.
        if (mSoundUtils == null) {
            mSoundUtils = new SoundUtils(Application.getInstance(), 2);
            mSoundUtils.putSound(0, R.raw.beep);
        }
    }

    public void playBeepSoundAndVibrate() {
        if (mSoundUtils != null) {
            mSoundUtils.playSound(0, 0);
        }
        // The device vibrates for VIBRATE_DURATION, 200 ms, only when mVibrate is true.
        if (mVibrate) {
            Vibrator vibrator = (Vibrator) Application.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }


    /**
     * stopScan and startScan let subclasses stop and restart the camera outside the onPause and
     * onResume calls.
     */
    protected void stopScan() {
        mScannerView.stopCamera();
    }

    protected void startScan() {
        mScannerView.startCamera();
    }
}
