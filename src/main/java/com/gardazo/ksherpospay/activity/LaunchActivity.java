/*
 * Decides where the app goes after launch. onCreate initialises LoginManager, asks Firebase for
 * the instance ID token and requests any missing storage and camera permissions, all at once. When
 * the token arrives it is saved under "google_push_id" and a delayed MSG_LOGIN is posted; if
 * fetching the token fails, MSG_LOGIN is posted without saving. MSG_LOGIN re-posts itself every
 * two seconds until the permission dialog has answered. It then opens the login screen or one of
 * two main screens and finishes.
 */
package com.gardazo.ksherpospay.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.base.BaseActivity;
import com.gardazo.ksherpospay.log.Logger;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solviro.ksherboss.R;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class LaunchActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private static final int RC_ALL_PERMISSIONS = 2000;
    private static final String EXTRA_CONTENT = "content";
    private static final long DELAY_TIME = 2000;
    private final static int MSG_LOGIN = 100;
    private static final int MSG_BIND = 101;
    private static final int MSG_DEVICE_INIT = 102;
    /**
     * Set by whichever branch of the token listener runs, so that only one route toward login is
     * started.
     */
    private boolean mIsPush = false;

    /**
     * Permissions still awaiting an answer; set when the request is sent and reduced by each
     * result, and MSG_LOGIN will not leave this screen while it is above zero.
     */
    private int waitPermissionCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        LoginManager.getInstance().init();

        initPush();
        requestPermission();
    }

    /**
     * EasyPermissions calls this again once every requested permission is granted; by then the
     * list is empty and nothing more is requested.
     */
    @AfterPermissionGranted(RC_ALL_PERMISSIONS)
    private void requestPermission() {
        List<String> needPermissions = new ArrayList<>();
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            needPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            needPermissions.add(Manifest.permission.CAMERA);
        }

        int size = needPermissions.size();
        if (size > 0) {
            EasyPermissions.requestPermissions(this, "", RC_ALL_PERMISSIONS,
                    needPermissions.toArray(new String[size]));
            // Example: with read and write storage missing and camera already granted, the count
            // becomes 2, and login waits for a result covering both.
            waitPermissionCount = size;
        }
    }

    private void initPush() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    String TAG = "FirebaseInstanceId";
                    // Get new Instance ID token
                    if (task.isSuccessful()) {
                        String token = task.getResult().getToken();
                        Logger.d(TAG, "token -> " + token);
                        if (!mIsPush) {
                            mIsPush = true;
                            Message msg = new Message();
                            msg.what = MSG_DEVICE_INIT;
                            Bundle data = new Bundle();
                            data.putString(EXTRA_CONTENT, token);
                            msg.setData(data);
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        Logger.d(TAG, "fail -> " + task.getException());
                        if (!mIsPush) {
                            mIsPush = true;
                            gotoLogin();
                        }
                    }
                });
    }

    /**
     * Posting with DELAY_TIME keeps the launch screen up for at least two seconds.
     */
    private void gotoLogin() {
        mHandler.sendEmptyMessageDelayed(MSG_LOGIN, DELAY_TIME);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGIN:
                    // The permission dialog is still open, so check again after another delay
                    // instead of navigating.
                    if (waitPermissionCount > 0) {
                        gotoLogin();
                        break;
                    }

                    // An expired session goes to login; otherwise DeviceInitResult picks between
                    // the coupon package's MainActivity and the one in this package.
                    if (Constants.isSessionExpired()) {
                        LoginActivity.show(LaunchActivity.this);
                    } else if (DeviceInitResult.isNewUI()) {
                        startActivity(new Intent(LaunchActivity.this,
                                com.gardazo.ksherpospay.coupon.activity.MainActivity.class));
                    } else {
                        startActivity(new Intent(LaunchActivity.this, MainActivity.class));
                    }

                    finish();
                    break;
                case MSG_BIND:
                    startActivity(new Intent(LaunchActivity.this, DeviceBindActivity.class));
                    finish();
                    break;
                case MSG_DEVICE_INIT:
                    String pushId = msg.getData().getString(EXTRA_CONTENT);
                    // Saved for LoginActivity, which sends it with the login and device-init
                    // requests.
                    Pref.putString(LaunchActivity.this, "google_push_id", pushId);

                    gotoLogin();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        // Results are counted whether granted or denied, so a denial still lets MSG_LOGIN go on.
        int count = permissions.length;
        waitPermissionCount -= count;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a denied storage write permission is reported to the user; a denied camera or read
        // permission passes without a message.
        if (RC_ALL_PERMISSIONS == requestCode && perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, getString(R.string.storage_permission_denied), Toast.LENGTH_SHORT).show();
        }
    }
}
