/*
 * Receiver that, on any broadcast it gets, creates a WeChat OpenSDK API object and registers the
 * app id with it.
 */
package com.solviro.ksherboss.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String WXAPI = "YOUR_WECHAT_APP_ID";
        // No app id is given at creation; registerApp on the next line supplies it.
        final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null, false);
        msgApi.registerApp(WXAPI);
    }
}
