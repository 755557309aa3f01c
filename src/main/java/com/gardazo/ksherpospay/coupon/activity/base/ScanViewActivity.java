/*
 * Abstract base for payment screens that read barcodes with the camera. A subclass calls
 * createScanView with a container. That adds a ZXingScannerView drawn with the app's FinderView,
 * loads the beep sound and asks for camera permission if it is missing. onResume sets this
 * activity as the result handler and starts the camera, and onPause stops it, so createScanView
 * must run before the first onResume, normally from onCreate. Each decoded result goes first to
 * the subclass's onScanResult, then the beep and optional vibration play.
 */
package com.gardazo.ksherpospay.coupon.activity.base;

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

    private ZXingScannerView mScannerView;
    private boolean mVibrate = false;
    protected abstract void onScanResult(final Result rawResult);

    protected void createScanView(ViewGroup parent){
        mScannerView = new ZXingScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new FinderView(context);
            }
        };
        parent.addView(mScannerView);
        mScannerView.setAutoFocus(true);
        // setTouchscreenBlocksFocus exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScannerView.setTouchscreenBlocksFocus(true);
        }
        initBeepSound();

        requestPermission();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The result handler is set again on every resume, before the camera starts.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    private void requestPermission(){
        // When the permission is already granted nothing is requested; otherwise the answer comes
        // back in onRequestPermissionsResult under REQUEST_CODE_ASK_PERMISSIONS.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this ,new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty grant array, as when the request is interrupted, shows no dialog; only
                // an explicit denial does.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Dialogs.showCameraPermissionDialog(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            // Only the positive button opens the app settings; a failure to open
                            // them is printed and the screen stays as it is.
                            if(which== DialogInterface.BUTTON_POSITIVE) {
                                try{
                                    Util.showSetting(ScanViewActivity.this);
                                }catch (Throwable e){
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

    /**
     * Lets subclasses pause the camera, for example while a result is processed, and restart it
     * with startScan.
     */
    protected void stopScan(){
        mScannerView.stopCamera();
    }

    protected void startScan(){
        mScannerView.startCamera();
    }

    /**
     * Matched in onRequestPermissionsResult; any other request code goes to the superclass.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 2000;

    @Override
    public void handleResult(final Result rawResult) {
        // The subclass handles the result before the sound plays.
        onScanResult(rawResult);
        playBeepSoundAndVibrate();
    }


    private static final long VIBRATE_DURATION = 200L;
    private SoundUtils mSoundUtils;

    /**
     * Created once per activity instance; slot 0 holds the beep that playBeepSoundAndVibrate
     * plays.
     */
    private void initBeepSound() {
        if (null == mSoundUtils) {
            mSoundUtils = new SoundUtils(Application.getInstance(), 2); // 最多支持的音效个数。
            mSoundUtils.putSound(0, R.raw.beep);
        }
    }

    public void playBeepSoundAndVibrate() {
        if (null != mSoundUtils) {
            mSoundUtils.playSound(0, 0);

        }

        // The VIBRATE_DURATION vibration of 200 ms happens only while mVibrate is true.
        if (mVibrate) {
            ((Vibrator) Application.getInstance().getSystemService(Context.VIBRATOR_SERVICE))
                    .vibrate(VIBRATE_DURATION);

        }
    }
}
