/*
 * Shows a QR code for binding this terminal: the bind URL from Constants with the device serial
 * number appended is drawn as a 350 by 350 image. The serial is also shown as text, and
 * Constants.clearCache() runs once the screen is built.
 */
package com.gardazo.ksherpospay.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.log.Logger;
import com.gardazo.ksherpospay.utils.DeviceIDUtils;
import com.gardazo.ksherpospay.utils.QrCodeUtils;
import com.solviro.ksherboss.R;

public class DeviceBindActivity extends ViewHeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binddevice);
        setCenterTitle(getString(R.string.app_name));

        String sn = DeviceIDUtils.getSN();
        String url = Constants.URL_DEVICE_BIND() + sn;
        Logger.d("DeviceBindActivity", url);

        ImageView ivQr = (ImageView) findViewById(R.id.iv_qrcode);
        Bitmap bm = QrCodeUtils.createImage(url, 350, 350);
        ivQr.setImageBitmap(bm);

        TextView tvSN = (TextView) findViewById(R.id.tv_sn);
        tvSN.setText(String.format("SN: %s", sn));

        Constants.clearCache();
    }
}
